/*
 * GCM backend for PushManager. registerForPush reads the sender id from the app's gcm_app_id
 * string resource and clears the cached registration id. It then starts an AsyncTask that calls
 * GoogleCloudMessaging.register off the main thread. When that finishes, onPostExecute stores the
 * result in _gcmRegId and passes it to PushManager.postRegistration, so getRegId returns the empty
 * string until registration completes. Unregistering also runs on a background task. One
 * GoogleCloudMessaging client is created lazily and shared through a static field.
 */
package com.mz.jix;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class PushManagerGCM extends PushManager {

    public static final String kPushServiceName = "gcm";

    /**
     * Static, so every PushManagerGCM instance shares the same client. It is created on first use
     * by getGcmInstance.
     */
    private static GoogleCloudMessaging _gcm = null;

    private String _gcmAppId = "";

    private String _gcmRegId = "";

    @Override
    public String getAppId()
    {
        return _gcmAppId;
    }

    @Override
    public String getRegId()
    {
        return _gcmRegId;
    }

    @Override
    public void registerForPush(Context ctx)
    {
        Application app = Core.getApp();

        _gcmAppId = app.getString(Core.resId(app, "gcm_app_id", "string"));
        // Reset so that a stale id is not reported while the new registration is still running.
        _gcmRegId = "";

        Core.logd("GCM: registerForPush sender id=" + _gcmAppId);
        try {
            Core.logd("GCM: Calling registerInBackground()");
            registerInBackground(_gcmAppId);
        }
        catch (Exception ex) {
            Core.loge("GCM: Register device exception" + ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void unregisterForPush(Context cxt)
    {
        Core.logd("GCM: Calling registerInBackground()");
        unregisterInBackground();
    }

    /**
     * Builds the client from the application context on the first call and reuses it afterwards.
     */
    static private GoogleCloudMessaging getGcmInstance()
    {
        if (_gcm == null) {
            _gcm = GoogleCloudMessaging.getInstance(Core.getApp());
        }
        return _gcm;
    }

    // register
    private void registerInBackground(String... appIds) {

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... appIds) {
                String msg = "";

                try {
                    // Each sender id is registered in turn, and only the id returned by the last
                    // call is kept. An IOException ends the loop, so the task returns the last id
                    // obtained, or "" if there is none.
                    for (String appId : appIds) {
                        Core.logd("GCM: registerInBackground(), will register app id:" + appId);
                        String regid = getGcmInstance().register(appId); // gets regId from Google Cloud
                        msg = regid;
                    }
                } catch (IOException ex) {
                    Core.loge("UNABLE TO REGISTER FOR PUSH NOTIFICATIONS VIA GCM");
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String registrationInfo) {
                Core.logd("PushManagerGCM:onPostExecute() called with registrationId = " + registrationInfo);
                // onPostExecute runs on the main thread, so the field is written there. A failed
                // registration still reaches postRegistration, with an empty string.
                _gcmRegId = registrationInfo;
                PushManager.postRegistration(registrationInfo, "gcm");
            }
        }.execute(appIds);
    }

    private void unregisterInBackground(Void... voids){

        new AsyncTask() {
            protected Void doInBackground(Object... params) {
                Core.logd("unregisterInBackground() : Void version called");
                try {
                    Core.logd("Will unregister app");
                    getGcmInstance().unregister();
                }
                catch (IOException ex) {
                    Core.loge("UNABLE TO UNREGISTER FOR PUSH NOTIFICATIONS VIA GCM");
                }
                return null;
            }

            protected void onPostExecute() {
                Core.logd("PushManagerGCM:unregisterInBackground() called");
            }
        }.execute(null, null, null);
    }
}
