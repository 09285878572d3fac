/* Stand-in for Firebase instance ids (stubs/, see README): called members only; the token is made here and sent nowhere. */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * One id for this app instance, with its token, until it is deleted.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId _instance = new FirebaseInstanceId();
    private String _id;

    public static FirebaseInstanceId getInstance() {
        return _instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (_id == null) {
            _id = UUID.randomUUID().toString();
        }
        final String id = _id;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() { return id; }

            @Override
            public String getToken() { return "fcm:" + id; }
        });
    }

    public synchronized void deleteInstanceId() {
        _id = null;
    }
}
