/*
 * Amazon Device Messaging backend for PushManager. The constructor checks by reflection whether
 * the ADM class can be loaded and creates an ADM client only in that case. Every later method
 * checks _admAvailable before touching _adm, so the class still works on devices without ADM. The
 * registration id is cached in _regId: getRegId and registerForPush fill it, and unregisterForPush
 * clears it.
 */
package com.mz.jix;

import android.content.Context;

import com.amazon.device.messaging.ADM;

public class PushManagerADM extends PushManager {

    private ADM _adm = null;
    private boolean _admAvailable = false;
    private String _regId;

    public PushManagerADM()
    {
        Core.logr("PushManagerAmazon: creating instance");

        // ADM may not be present at runtime; probe for it before touching it
        try {
            // When the ADM library is absent this throws, and the early return leaves _adm null
            // and _admAvailable false.
            Class.forName("com.amazon.device.messaging.ADM");
            _admAvailable = true;
        }
        catch (ClassNotFoundException e) {
            Core.loge("PushManagerAmazon: Class not found exception");
            return;
        }
        if (_admAvailable) {
            Core.logr("PushManagerAmazon: Initializing ADM");
            _adm = new ADM(Core.getApp());
        }
    }

    @Override
    public String getAppId()
    {
        // ADM uses no app id here, so callers get null rather than an empty string.
        return null;
    }

    @Override
    public String getRegId()
    {
        // A cached non-empty id is returned without asking ADM. A null or empty cache triggers a
        // fresh lookup, whose result may itself be null.
        if (_regId != null && _regId.length() != 0) {
            return _regId;
        }
        if (!_admAvailable) {
            return "";
        }
        _regId = _adm.getRegistrationId();
        return _regId;
    }

    @Override
    public void registerForPush(Context appContext)
    {
        Core.getApp();
        Core.logr("PushManagerAmazon: Registering for Push.");
        if (!_admAvailable) {
            Core.loge("PushManagerAmazon: registerForPush, ADM UNAVAILABLE");
            return;
        }
        _regId = _adm.getRegistrationId();
        Core.logr("PushManagerAmazon: registerForPush existing regId = " + _regId);
        // A null id means the device is not registered yet, so asynchronous registration is
        // started. Otherwise the existing id goes straight to the same onRegistered handler that
        // AmazonMessagingService uses.
        if (_regId == null) {
            Core.logr("PushManagerAmazon: registerForPush requesting startRegister()");
            _adm.startRegister();
        } else {
            Core.logr("PushmanagerAmazon: registerForPush already registered");
            final AmazonMessagingService ams = new AmazonMessagingService();
            ams.onRegistered(_regId);
        }
    }

    @Override
    public void unregisterForPush(Context appContext)
    {
        // The cache is cleared before the availability check, so getRegId stops returning the old
        // id even when ADM is missing.
        _regId = null;
        if (!_admAvailable) {
            Core.loge("PushManagerAmazon: unregisterForPush, ADM UNAVAILABLE");
            return;
        }
        Core.logr("PushManagerAmazon: unregisterForPush requesting startUnregister()");
        _adm.startUnregister();
    }
}
