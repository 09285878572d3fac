/*
 * Turns one web view's load callbacks into engine notes. Page start and finish each post the URL,
 * and a main-frame error posts the URL, error code and description; postNote adds the view's id to
 * every one of these notes. Each request is first offered to a WebViewAssetLoader, which answers
 * paths under /assets/ from the app's assets and returns null for anything else, so the web view
 * loads those URLs itself.
 */
package com.mz.jix.web;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.mz.jix.Core;
import com.mz.jix.EventManager;

import java.util.HashMap;

/**
 * Reports the page loads of one web view to the engine as notes carrying the view's id, and
 * serves https://appassets.androidplatform.net/assets/ from the app's assets.
 */
public class WebViewClientImpl extends WebViewClient {
    static final String kPageStartedNote = "webviewcontroller.pagestarted";
    static final String kPageFinishedNote = "webviewcontroller.pagefinished";
    static final String kPageErrorNote = "webviewcontroller.pageerror";

    private final int _webViewId;
    private final WebViewAssetLoader _assetLoader;

    public WebViewClientImpl(int webViewId, WebViewController controller) {
        _webViewId = webViewId;
        _assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(Core.getApp()))
                .build();
    }

    /**
     * Posts a note whose data holds the view's id beside the given entries.
     */
    void postNote(String name, HashMap<String, Object> data) {
        // Writes the id into the caller's map and replaces any "id" entry already there, so
        // callers must not use that key for their own data.
        data.put("id", _webViewId);
        EventManager.instance().postIxNote(name, data);
    }

    private void postUrlNote(String name, String url) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("url", url);
        postNote(name, data);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
        return _assetLoader.shouldInterceptRequest(request.getUrl());
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        postUrlNote(kPageStartedNote, url);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        postUrlNote(kPageFinishedNote, url);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
        // Failures of subresources such as images or scripts are dropped; only a failed load of
        // the page itself reaches the engine.
        if (request.isForMainFrame()) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("url", request.getUrl().toString());
            data.put("code", error.getErrorCode());
            // String.valueOf turns a null description into the text "null" instead of failing.
            data.put("description", String.valueOf(error.getDescription()));
            postNote(kPageErrorNote, data);
        }
    }
}
