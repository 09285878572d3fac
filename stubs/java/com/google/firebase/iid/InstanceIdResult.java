/* Stand-in for Firebase instance ids (stubs/, see README): called members only; the token is made here and sent nowhere. */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
