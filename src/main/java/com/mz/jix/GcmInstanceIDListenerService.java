/*
 * Restarts push registration through PushManager whenever the GCM instance ID token is refreshed.
 */
package com.mz.jix;

import com.google.android.gms.iid.InstanceIDListenerService;

public final class GcmInstanceIDListenerService extends InstanceIDListenerService {
    @Override public void onTokenRefresh() {
        PushManager.instance().registerForPush(this);
    }
}
