/* Stand-in for the Amazon in-app purchasing SDK (stubs/, see README): called members only; no store, no user. */
package com.amazon.device.iap.model;

public final class UserData {
    private final String _userId;

    public UserData(String userId) { _userId = userId; }

    public String getUserId() { return _userId; }
}
