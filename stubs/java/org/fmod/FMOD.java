/* Stand-in for FMOD's Java side (stubs/, see README); libfmod.so is an empty library built beside the engine stand-in. */
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context _context;

    public static void init(Context context) { _context = context; }

    public static void close() { _context = null; }
}
