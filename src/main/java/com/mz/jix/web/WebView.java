package com.mz.jix.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * The app's web view: an Android WebView made with the engine's settings. Shown over the game or,
 * in render-to-texture mode, drawn into a bitmap of the widget's size for the engine.
 */
public class WebView extends android.webkit.WebView {

    /**
     * The engine's settings for a new web view; the view reads none of them.
     */
    public static class Settings {
    }

    private boolean _rtt = false;
    private boolean _ignoreNativeTouch = false;
    private boolean _scrollEnabled = true;
    private int _width = 0;
    private int _height = 0;
    private int _widgetWidth = 0;
    private int _widgetHeight = 0;

    public WebView(Activity activity, Settings settings) {
        super(activity);
        // Page scripts talk to the game through the WebViewLuaInterface bridge.
        getSettings().setJavaScriptEnabled(true);
    }

    void show() {
        setVisibility(View.VISIBLE);
    }

    void hide() {
        setVisibility(View.INVISIBLE);
    }

    void setRtt(boolean rtt) {
        _rtt = rtt;
    }

    /**
     * The size of the engine's texture; until it is set the view's own size is used.
     */
    void setWidgetSize(int width, int height) {
        _widgetWidth = width;
        _widgetHeight = height;
    }

    /**
     * The frame the controller gave the view, which the page is drawn at.
     */
    void sizeUpdated(int width, int height) {
        _width = width;
        _height = height;
    }

    /**
     * In render-to-texture mode draws the page, scaled to the widget size, and hands it to the
     * engine.
     */
    void updateTexture() {
        if (!_rtt || _width <= 0 || _height <= 0) {
            return;
        }
        int width = _widgetWidth > 0 ? _widgetWidth : _width;
        int height = _widgetHeight > 0 ? _widgetHeight : _height;
        Bitmap texture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(texture);
        canvas.scale((float) width / _width, (float) height / _height);
        draw(canvas);
        nativeOnTextureUpdated(texture);
    }

    /**
     * While set, touches pass through the page to the game below.
     */
    void ignoreNativeTouch(boolean ignore) {
        _ignoreNativeTouch = ignore;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !_ignoreNativeTouch && super.onTouchEvent(event);
    }

    void setScrollEnabled(boolean enabled) {
        _scrollEnabled = enabled;
    }

    @Override
    public void scrollTo(int x, int y) {
        if (_scrollEnabled) {
            super.scrollTo(x, y);
        }
    }

    private native void nativeOnTextureUpdated(Bitmap texture);
}
