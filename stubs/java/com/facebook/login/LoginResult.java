/* Stand-in for the Facebook SDK (stubs/, see README): called members only; no user is signed in and nothing is sent. */
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken _accessToken;

    public LoginResult(AccessToken accessToken) {
        _accessToken = accessToken;
    }

    public AccessToken getAccessToken() { return _accessToken; }
}
