/* Stand-in for the Facebook SDK (stubs/, see README): called members only; no user is signed in and nothing is sent. */
package com.facebook;

public final class FacebookSdk {
    public static String getSdkVersion() {
        return "stand-in";
    }
}
