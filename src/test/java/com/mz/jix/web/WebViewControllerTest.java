/*
 * Checks WebViewController, which puts a WebView into MainActivity's content view and drives it
 * for the engine. Methods are called reflectively as JNI would call them. The first test covers
 * layout, loading, JavaScript, navigation, visibility, the texture and version-info notes, and
 * that after removeWebView further calls neither load anything nor log. The second test covers
 * page start, finish and JavaScript messages becoming notes tagged with the view id 7. It also
 * checks that a file URL for the bad-install page is rewritten to an appassets URL and served by
 * the client's request interceptor.
 */
package com.mz.jix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.FrameLayout;

import com.mz.jix.EngineLog;
import com.mz.jix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {
    /** Calls a controller method as the engine does through JNI, whatever its access. */
    private static void call(WebViewController controller, String name, Object... args) throws Exception {
        // Picks the first declared method with a matching name and argument count, private or not,
        // and invokes it on the given controller.
        for (Method method : WebViewController.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(controller, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static WebView webViewIn(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Returns null when no WebView is attached, which is how the removal is checked.
        for (int i = 0; i < content.getChildCount(); ++i) {
            if (content.getChildAt(i) instanceof WebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void engineDrivesTheWebViewUntilItIsRemoved() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Constructing the controller attaches its view to the activity, with 7 as the id carried
        // in its notes.
        WebViewController controller = new WebViewController(new WebView.Settings(), 7);
        WebView view = webViewIn(activity);
        ShadowWebView shadow = shadowOf(view);

        call(controller, "setWebViewPosition", new PointF(10, 20), new PointF(300, 200));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Position 10,20 becomes the left and top margins, and the 300x200 size becomes the layout
        // width and height.
        assertEquals("10,20,300,200", params.leftMargin + "," + params.topMargin + "," + params.width + "," + params.height);
        controller.loadUrl("https://example.test/a");
        assertEquals("https://example.test/a", shadow.getLastLoadedUrl());
        controller.loadHTMLString("<p>hi</p>");
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
        call(controller, "executeJS", "go()");
        assertEquals("go()", shadow.getLastEvaluatedJavascript());
        // Two history entries give goBack and goForward somewhere to go.
        shadow.pushEntryToHistory("https://example.test/a");
        shadow.pushEntryToHistory("https://example.test/b");
        call(controller, "goBack");
        call(controller, "goForward");
        call(controller, "reload");
        call(controller, "stopLoading");
        // Back, forward and reload are each expected once; stopLoading is not counted.
        assertEquals(counts(1, 1, 1), counts(shadow.getGoBackInvocations(), shadow.getGoForwardInvocations(), shadow.getReloadInvocations()));
        call(controller, "hide");
        assertEquals(View.INVISIBLE, view.getVisibility());
        call(controller, "show");
        assertEquals(View.VISIBLE, view.getVisibility());
        call(controller, "setWebViewRtt", true);
        // After the widget size is set to 150x100, a texture update is expected to report that
        // size to the engine once the main looper runs.
        call(controller, "setWebViewWidgetSize", new PointF(150, 100));
        call(controller, "updateWebViewTexture");
        call(controller, "asyncGetWebViewVersionInfo");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineLog.lines().toString(), EngineLog.lines().contains("WebView.nativeOnTextureUpdated 150x100"));
        assertTrue(EngineLog.lines().stream().anyMatch(line -> line.startsWith("note webviewcontroller.getversioninfo {webviewVersion=")));

        controller.removeWebView();
        assertTrue(shadow.wasDestroyCalled());
        assertEquals(null, webViewIn(activity));
        // The log size is captured so the calls after removal can be shown to add no lines.
        int lines = EngineLog.lines().size();
        controller.loadUrl("https://example.test/c");
        call(controller, "show");
        call(controller, "asyncGetWebViewVersionInfo");
        controller.removeWebView();
        // The URL stays at the last one loaded before removal, so the later load did not reach the
        // view.
        assertEquals("https://example.test/a", shadow.getLastLoadedUrl());
        assertEquals(lines, EngineLog.lines().size());
    }

    private static String counts(int a, int b, int c) {
        // Joining the counts lets one assertion show all three on failure.
        return a + "," + b + "," + c;
    }

    @Test
    public void pageLoadsAndPageMessagesReachTheEngineWithTheViewId() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewController controller = new WebViewController(new WebView.Settings(), 7);
        WebView view = webViewIn(activity);
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        controller.loadUrl("file://badinstall_android.html");
        // The file URL is expected to be rewritten to this appassets address for the same page.
        String url = "https://appassets.androidplatform.net/assets/badinstall_android.html";
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        ((WebViewLuaHandler) shadowOf(view).getJavascriptInterface("WebViewLuaInterface")).postMessage("ready");
        assertTrue(EngineLog.lines().toString(), EngineLog.lines().containsAll(java.util.List.of(
                "note webviewcontroller.pagestarted {id=7, url=" + url + "}",
                "note webviewcontroller.pagefinished {id=7, url=" + url + "}",
                "note webviewcontroller.message {id=7, message=ready}")));

        // A main-frame GET for the rewritten URL, as the WebView would issue it.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The interceptor serves the bundled page for that URL, so its text can be read back.
        InputStream page = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request).getData();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        page.transferTo(bytes);
        // The bytes decode as UTF-8 and contain the damaged-installation message.
        assertTrue(bytes.toString("UTF-8").contains("Installation is damaged"));
    }
}
