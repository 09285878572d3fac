/* Stand-in for the Facebook SDK (stubs/, see README): called members only; no user is signed in and nothing is sent. */
package com.facebook;

public final class FacebookRequestError {
    private final String _errorMessage;

    public FacebookRequestError(String errorMessage) {
        _errorMessage = errorMessage;
    }

    public String getErrorMessage() { return _errorMessage; }
}
