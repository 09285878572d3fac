/*
 * Builds a plain-text share request from a title, subject and body, all trimmed at construction,
 * and shows it in the system chooser. send() only logs when the body is empty. Otherwise it
 * prepares the intent on the calling thread and starts the chooser on the UI thread through Core,
 * using whatever activity Core holds at that moment.
 */
package com.mz.jix;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public class DataSharing {

    private String _title;
    private String _subject;
    private String _body;

    /**
     * Every argument must be non-null, because trim() is called on all three; strings of only
     * whitespace end up empty.
     */
    public DataSharing(String title, String subject, String body) {
        // title - The title of the share sheet.
        // subject - The subject for a message; used when sharing via outgoing email.
        // body - If not empty, may be used to send message for outgoing message.
        _title = title.trim();
        _subject = subject.trim();
        _body = body.trim();
    }

    public void send() {
        Core.logd("java: DataSharing::send(): enter");

        if (!_body.isEmpty()) {
            final Intent sendMessageIntent = new Intent();
            if (_subject != null && !_subject.isEmpty()) {
                sendMessageIntent.putExtra(Intent.EXTRA_SUBJECT, _subject);
            }
            sendMessageIntent.setAction(Intent.ACTION_SEND);
            sendMessageIntent.putExtra(Intent.EXTRA_TEXT, _body);
            sendMessageIntent.setType("text/plain");

            // The chooser starts later on the UI thread, so send() returns before it appears, and
            // the activity is looked up only then.
            Core.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = Core.getActivity();
                    if (activity != null) {
                        activity.startActivity(Intent.createChooser(sendMessageIntent, _title));
                    } else {
                        Core.loge("java: DataSharing::send(): unexpected null FragmentActivity!");
                    }
                }
            });
        } else {
            Core.logd("java: DataSharing::send(): empty message body, no message sent!");
        }

        Core.logd("java: DataSharing::send(): exit");

    }

}
