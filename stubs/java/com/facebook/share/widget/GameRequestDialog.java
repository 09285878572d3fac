/* Stand-in for the Facebook SDK (stubs/, see README): called members only; no user is signed in and nothing is sent. */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {
    static final int kGameRequestCode = 0xface + 1;

    public static final class Result {
        private final List<String> _requestRecipients;

        public Result(List<String> requestRecipients) {
            _requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() { return _requestRecipients; }
    }

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(kGameRequestCode, FacebookActivity.handler(callback));
    }

    /**
     * Ignores the content and shows no dialog, so the callback ends in onCancel, unlike the
     * Facebook SDK, which shows the request dialog.
     */
    public void show(Activity activity, GameRequestContent content) {
        FacebookActivity.startForResult(activity, kGameRequestCode);
    }
}
