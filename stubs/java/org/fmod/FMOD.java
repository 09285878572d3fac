/* Stand-in for FMOD's Java side (stubs/, see README): plays no sound; libfmod.so is an empty library built beside the engine stand-in. */
package org.fmod;

import android.content.Context;

public class FMOD {
    public static void init(Context context) { }

    public static void close() { }
}
