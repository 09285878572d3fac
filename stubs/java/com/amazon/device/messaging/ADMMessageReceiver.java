/* Stand-in for Amazon Device Messaging (stubs/, see README): called members only; sends nothing. */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's handler service with each ADM intent it receives.
 */
public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> _handler;

    public ADMMessageReceiver(Class<?> handler) {
        _handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, _handler));
    }
}
