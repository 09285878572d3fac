/* Stand-in for the Facebook SDK (stubs/, see README): called members only; no user is signed in and nothing is sent. */
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    static final int kLoginRequestCode = 0xface;
    private static final LoginManager _instance = new LoginManager();

    public static LoginManager getInstance() {
        return _instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(kLoginRequestCode, FacebookActivity.handler(callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookActivity.startForResult(activity, kLoginRequestCode);
    }

    public void logOut() {
    }
}
