/* Stand-in for the Facebook SDK (stubs/, see README): called members only; no user is signed in and nothing is sent. */
package com.facebook;

import java.util.Set;

/**
 * No user ever signs in here, so there is never a current token.
 */
public final class AccessToken {
    private final String _token;
    private final String _userId;
    private final Set<String> _permissions;

    public AccessToken(String token, String userId, Set<String> permissions) {
        _token = token;
        _userId = userId;
        _permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public static void refreshCurrentAccessTokenAsync() {
    }

    public String getToken() { return _token; }
    public String getUserId() { return _userId; }
    public Set<String> getPermissions() { return _permissions; }
}
