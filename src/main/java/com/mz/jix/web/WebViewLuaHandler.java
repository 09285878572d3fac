package com.mz.jix.web;

import android.webkit.JavascriptInterface;

import java.util.HashMap;

/**
 * The object page scripts reach as WebViewLuaInterface: a message from the page goes to the
 * engine as a note under the view's id.
 */
public class WebViewLuaHandler {
    static final String kMessageNote = "webviewcontroller.message";

    private final WebViewClientImpl _webViewClientImpl;

    public WebViewLuaHandler(WebViewClientImpl webViewClientImpl) {
        _webViewClientImpl = webViewClientImpl;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("message", message);
        _webViewClientImpl.postNote(kMessageNote, data);
    }
}
