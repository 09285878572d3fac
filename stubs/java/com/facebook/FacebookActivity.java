/* Stand-in for the Facebook SDK (stubs/, see README): called members only; no user is signed in and nothing is sent. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen that login and dialogs are started in. No one can sign in here: it closes at once as
 * canceled. Its results go through CallbackManager: canceled means cancel, anything else an error.
 */
public class FacebookActivity extends Activity {
    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), requestCode);
    }

    public static <RESULT> CallbackManager.ResultHandler handler(FacebookCallback<RESULT> callback) {
        return (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("No Facebook user is signed in"));
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
