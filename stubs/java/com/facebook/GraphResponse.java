/* Stand-in for the Facebook SDK (stubs/, see README): called members only; no user is signed in and nothing is sent. */
package com.facebook;

public final class GraphResponse {
    private final FacebookRequestError _error;

    public GraphResponse(FacebookRequestError error) {
        _error = error;
    }

    public FacebookRequestError getError() { return _error; }
}
