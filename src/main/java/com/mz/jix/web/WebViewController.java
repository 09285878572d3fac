/*
 * Creates one web view laid over the current activity and drives it by posting every view
 * operation to the UI thread through Core.runOnUiThread. The constructor schedules init, which
 * builds the client, the view and its JavaScript bridge, then adds the view to the activity at
 * zero size until a position and size are applied. All shared state is the _webView field: it is
 * null before init runs and after removeWebView, and each posted task checks it and does nothing
 * when it is null. Version info is not returned but posted back later as an EventManager note.
 */
package com.mz.jix.web;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.mz.jix.Core;
import com.mz.jix.EventManager;

import java.util.HashMap;

public class WebViewController{
    /**
     * Event name under which the user agent string is posted, keyed as "webviewVersion".
     */
    private static final String kJavaWebEventGetVersionResponse = "webviewcontroller.getversioninfo";

    /**
     * Written only on the UI thread, set by init and cleared by removeWebView.
     */
    private WebView _webView = null;
    /**
     * Acts as the view's WebViewClient and is also wrapped by the JavaScript handler, so both see
     * the same webViewId.
     */
    private WebViewClientImpl _webViewClientImpl = null;



    /**
     * The view does not exist yet when this returns; init runs later on the UI thread, and calls
     * whose tasks run before it are skipped by their null checks.
     */
    public WebViewController(final WebView.Settings webViewSettings, final int webViewId) {
        Core.logd("WebViewController: WebViewController()");
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init(webViewSettings, webViewId);
            }
        });
    }

     /**
      * Reads the user agent on the UI thread and posts it as an event, because the result cannot
      * be handed back synchronously to the caller.
      */
     private void asyncGetWebViewVersionInfo(){
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                HashMap<String,String> params = new HashMap<>();
                String versionInfo = _webView.getSettings().getUserAgentString();
                params.put("webviewVersion", versionInfo);
                EventManager.instance().postIxNote(WebViewController.kJavaWebEventGetVersionResponse, params);
            }
        });
    }

    /**
     * The renderer priority API exists only from API 26; passing true lets the priority be waived
     * while the view is not visible.
     */
    private void setRendererPriorityPolicy(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (_webView != null) {
                _webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
            }
        }
    }

    /**
     * Must run on the UI thread. The client is built first because addJavaScriptInterface wires it
     * in, and the bridge is attached before the view is added to the activity.
     */
    private void init(WebView.Settings webViewSettings, int webViewId) {
        Core.logd("WebViewController: init: (ui thread)");
        Activity currentActivity = Core.getActivity();
        _webViewClientImpl = new WebViewClientImpl(webViewId, this);
        _webView = new WebView(currentActivity, webViewSettings);
        // Starts at 0x0. Adding the view to the content frame converts these into
        // FrameLayout.LayoutParams, which setWebViewPosition relies on when it casts.
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(0, 0));
        _webView.setLayoutParams(mlp);

        WebSettings webSettings = _webView.getSettings();
        // With no cache, each load fetches content again instead of reusing stored responses.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setMediaPlaybackRequiresUserGesture(false);


        // A transparent background lets whatever is drawn beneath show through where the page
        // itself is transparent.
        _webView.setBackgroundColor(Color.TRANSPARENT);
        //set webview rendering priority
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setRendererPriorityPolicy();
        }
        addJavaScriptInterface(_webViewClientImpl);
        currentActivity.addContentView(_webView, mlp);
    }

    private void addJavaScriptInterface(WebViewClientImpl webViewClientImpl){
        _webView.setWebViewClient(webViewClientImpl);
        WebViewLuaHandler webViewLuaHandler = new WebViewLuaHandler(webViewClientImpl);
        // Page scripts reach the handler under the global name WebViewLuaInterface.
        _webView.addJavascriptInterface(webViewLuaHandler, "WebViewLuaInterface");
    }

    /**
     * Coordinates are truncated toward zero: pos (10.7, 20.2) with size (300.9, 200) gives left
     * and top margins of 10 and 20 and a 300x200 view.
     */
    private void setWebViewPosition(final PointF pos, final PointF size) {
        Core.logd(String.format(Core.getCurrentLocale(), "WebViewController: setWebViewPosition: pos= (%f %f) , size=(%f %f) ", pos.x,pos.y,size.x,size.y));

        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                Core.logd(String.format(Core.getCurrentLocale(), "WebViewController: setWebViewPosition: ui thread : pos= (%f %f) , size=(%f %f)", pos.x,pos.y,size.x,size.y));
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _webView.getLayoutParams();
                // Gravity 0 makes the frame place the view from its top-left corner, offset only
                // by the margins.
                params.gravity = 0;
                params.setMargins((int) pos.x, (int) pos.y, 0, 0);
                params.width = (int) size.x;
                params.height = (int) size.y;
                _webView.setLayoutParams(params);
                // The view is told its new size directly, because the layout pass that applies the
                // params happens later.
                _webView.sizeUpdated(params.width, params.height);
                _webView.invalidate();
            }
        });
    }

    /**
     * Passes a truncated size to the view's own setWidgetSize, apart from the layout size set in
     * setWebViewPosition.
     */
    private void setWebViewWidgetSize(final PointF size) {
        Core.logd(String.format(Core.getCurrentLocale(), "WebViewController: setWebViewWidgetSize: size=(%d %d)", (int)size.x,(int)size.y));

        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.setWidgetSize((int) size.x, (int) size.y);
            }
        });

    }

    /**
     * Forwards the flag on the UI thread and drops it when the view is absent.
     */
    private void setWebViewRtt(final boolean value) {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.setRtt(value);
            }
        });

    }

    /**
     * WebView takes the scale as an integer percentage, so 150.9 becomes 150 percent; 0 selects
     * the default scale.
     */
    private void setWebViewInitialScale(final float value) {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.setInitialScale((int) value);
            }
        });

    }

    private void ignoreNativeTouch(final boolean value) {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.ignoreNativeTouch(value);
            }
        });

    }

    /**
     * One flag drives both settings: a wide viewport honours the page's viewport meta tag, and
     * overview mode zooms out to fit the content width.
     */
    private void setUseWideViewport(final boolean value) {
        Core.logd(String.format(Core.getCurrentLocale(), "WebViewController: setUseWideViewport: value = %d", value ? 1:0));

        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                Core.logd(String.format(Core.getCurrentLocale(), "WebViewController: setUseWideViewport: ui thread : value = %d", value ? 1:0));
                WebSettings webSettings = _webView.getSettings();
                webSettings.setLoadWithOverviewMode(value);
                webSettings.setUseWideViewPort(value);
                _webView.invalidate();
            }
        });
    }


    //region  Loaders
    public void loadHTMLString(final String htmlString) {
        // A null base URL makes WebView use about:blank as the base, so relative links in the HTML
        // do not resolve to any site.
        Core.logd("WebViewController.loadHTMLString");
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
                _webView.invalidate();
            }
        });
    }

    public void loadUrl(String url) {
        String assetsPrefix = "file://";
        String assetsPrefixOnline = "https://appassets.androidplatform.net/assets/";



        boolean isAssetsUrl = url.startsWith(assetsPrefix);
        final String finalURL;
        if (isAssetsUrl) {
            String[] split = url.split(assetsPrefix);
            finalURL = assetsPrefixOnline + split[1];
        } else {
            finalURL = url;
        }

        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.loadUrl(finalURL);
                _webView.invalidate();
            }
        });
    }
    //endregion
    //region  JS
    private void executeJS(final String code) {
        // The full script text is logged, and because the callback is null the script's result is
        // discarded.
        Core.logd("WebViewController: executeJS: code = '" + code + "'");
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.evaluateJavascript(code, null);
            }
        });
    }
    //endregion

    private void updateWebViewTexture() {
        // Asks the view to refresh its texture on the UI thread.
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.updateTexture();
            }
        });
    }
    //region Reload
    private void reload() {
        // Re-requests the current page; invalidate asks for a redraw of the view.
        Core.logd("WebViewController: reload");
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.reload();
                _webView.invalidate();
            }
        });
    }
    //endregion
    //region stop loading
    private void stopLoading() {
        // Halts any load in progress without clearing the page already shown.
        Core.logd("WebViewController: stopLoading");
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.stopLoading();
                _webView.invalidate();
            }
        });
    }
    //endregion


    //region Visibility
    private void show() {
        // Visibility is handled by the view's own show and hide methods.
        Core.logd("WebViewController: show");

        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Core.logd("WebViewController: show dialog - ui thread ");
                if (_webView == null) return;
                _webView.show();
            }
        });
    }

    private void hide() {
        Core.logd("WebViewController: hide");
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.hide();
            }
        });
    }
    //endregion


    public void removeWebView() {
        // The view is detached before destroy, because a destroyed WebView must no longer sit in a
        // hierarchy. Nulling the field turns every later task, including a second removeWebView,
        // into a no-op.
        Core.logd("WebViewController: removeWebView");
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                removeFromHierarchy();
                // Passing true also deletes the disk cache files, not only the in-memory cache.
                _webView.clearCache(true);
                _webView.clearHistory();
                _webView.destroy();
                _webView = null;
            }
        });

    }

    /**
     * Checks only the direct children of the content root, which is where init added the view, and
     * reports whether it was found and removed.
     */
    private boolean removeFromHierarchy(){
        Activity currentActivity = Core.getActivity();
        ViewGroup root = (ViewGroup) currentActivity.findViewById(android.R.id.content);
        for(int i=0; i< root.getChildCount();++i){
            if(root.getChildAt(i) == _webView ){
                root.removeViewAt(i);
                return true;
            }
        }
        return false;
    }

    //region back-forward nav
    private void goBack() {
        // Does nothing when the view has no earlier history entry.
        Core.logd("WebViewController: goBack");
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.goBack();
                _webView.invalidate();
            }
        });
    }

    private void goForward() {
        // Does nothing when the view has no later history entry.
        Core.logd("WebViewController: goForward");
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.goForward();
                _webView.invalidate();
            }
        });
    }
    //endregion


    public void setScrollEnabled(final boolean enabled) {
        // Turns off both scroll bars and the view's own scrolling flag, so disabling hides the
        // indicators as well as stopping the scroll.
        Core.logd(String.format(Core.getCurrentLocale(), "WebViewController: setScrollEnabled(%b)",enabled));

        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) return;
                _webView.setHorizontalScrollBarEnabled(enabled);
                _webView.setVerticalScrollBarEnabled(enabled);
                _webView.setScrollEnabled(enabled);
            }
        });
    }

}
