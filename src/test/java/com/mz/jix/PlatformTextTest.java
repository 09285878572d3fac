package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PlatformTextTest {
    private static final PlatformText.ShadowOptions kNoShadow = new PlatformText.ShadowOptions(false, 0, 0, 0, 0, 0, 0, 0);
    private static final int[] kNone = new int[0];

    /** Calls a private generator as the engine does through JNI. */
    private static Object invoke(String name, Object... args) throws Exception {
        for (Method method : PlatformText.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static int[] texture(String generator, String text, int fixedWidth) throws Exception {
        // The engine's GL context answers the texture size query on a device.
        EngineLog.setStatic(PlatformText.class, "maxTextureSize", 2048);
        PlatformText.TextOptions options = new PlatformText.TextOptions("", false, false, false, 20, 0, 0, 0, 0,
                1f, 1f, 1f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0);
        Object data = invoke(generator, text, fixedWidth, 0, options, kNoShadow, kNone, kNone, kNone, kNone, kNone, kNone);
        if (data == null) {
            return null;
        }
        int[] result = new int[3];
        String[] names = {"width", "height", "pixels"};
        for (int i = 0; i < 3; ++i) {
            Field field = data.getClass().getDeclaredField(names[i]);
            field.setAccessible(true);
            result[i] = i < 2 ? field.getInt(data) : ((int[]) field.get(data)).length;
        }
        return result;
    }

    private static String finalString(String text, int ellipsize, int fixedWidth, int caseStyle) throws Exception {
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        return invoke("getAttributedFinalString", text, 20, 0f, ellipsize, fixedWidth, caseStyle, paint).toString();
    }

    @Test
    public void boxesAndTexturesGrowWithTheTextAndKeepAFixedWidth() throws Exception {
        PointF small = PlatformText.calculateTextBoxSize("hi", "", 0, false, false, 20, 0, 0f, 0, 0, 1f);
        PointF large = PlatformText.calculateTextBoxSize("hello world", "", 0, false, false, 20, 0, 0f, 0, 0, 1f);
        PointF fixed = PlatformText.calculateTextBoxSize("hello world hello world", "", 10, false, false, 20, 0, 0f, 0, 0, 1f);
        assertTrue(large.x > small.x && small.y > 0);
        assertEquals(10f, fixed.x, 0f);

        int[] shortTexture = texture("generateTextureToBuffer", "hi", 0);
        int[] longTexture = texture("generateTextureToBuffer", "hello world", 0);
        assertTrue(longTexture[0] > shortTexture[0]);
        assertEquals(longTexture[0] * longTexture[1], longTexture[2]);
        assertEquals(64, texture("generateTextureRepresentation", "hello world", 64)[0]);
        assertNull(texture("generateTextureRepresentation", "hello world", 0));
    }

    @Test
    public void caseStyleAndEllipsisShapeTheDrawnString() throws Exception {
        assertEquals("HELLO WORLD", finalString("hello World", 0, 0, 1));
        assertEquals("hello world", finalString("hello World", 0, 0, 2));
        assertEquals("Hello World X2Y", finalString("hELLO wORLD x2y", 0, 0, 3));
        assertEquals("hello\nworld", finalString("hello\nworld", 3, 0, 0));
        String ended = finalString("hello\nworld hello world", 3, 10, 0);
        assertTrue(ended, ended.startsWith("hello w") && ended.length() <= 10);
    }
}
