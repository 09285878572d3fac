/*
 * Checks text measurement and rasterization in PlatformText by calling its private static
 * generators through reflection, the way native code reaches them. texture() first writes the
 * static maxTextureSize that a GL query would supply. It then builds TextOptions at font size 20
 * with an optional letter spacing, runs a generator and reads width, height and the count of
 * non-zero pixels from the returned object. finalString covers case style and ellipsis handling,
 * and box covers calculateTextBoxSize. Because maxTextureSize is static, every texture() call sets
 * it again.
 */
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
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlatformTextTest {
    /**
     * Shadow switched off, with every numeric setting zero.
     */
    private static final PlatformText.ShadowOptions kNoShadow = new PlatformText.ShadowOptions(false, 0, 0, 0, 0, 0, 0, 0);
    /**
     * Empty arrays stand in for the six int[] arguments each generator takes.
     */
    private static final int[] kNone = new int[0];

    /** Calls a private generator as the engine does through JNI. */
    private static Object invoke(String name, Object... args) throws Exception {
        // Takes the first declared method with a matching name and argument count, so two
        // overloads of equal arity would be ambiguous; invoking on null works because the
        // generators are static.
        for (Method method : PlatformText.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Returns the texture's width, height and number of drawn (non-zero) pixels, or null. */
    private static int[] texture(String generator, String text, int fixedWidth) throws Exception {
        // Defaults to no letter spacing and a largest texture of 2048.
        return texture(generator, text, fixedWidth, 0f, 2048);
    }

    private static int[] texture(String generator, String text, int fixedWidth, float letterSpacing, int maxTextureSize) throws Exception {
        // The engine's GL context answers the texture size query on a device.
        EngineLog.setStatic(PlatformText.class, "maxTextureSize", maxTextureSize);
        PlatformText.TextOptions options = new PlatformText.TextOptions("", false, false, false, 20, 0, 0, 0, 0,
                1f, 1f, 1f, 1f, letterSpacing, 1f, 0f, 0f, 0f, 0f, 0f, 0);
        // A null result means no texture was produced; the caller passes it on as null.
        Object data = invoke(generator, text, fixedWidth, 0, options, kNoShadow, kNone, kNone, kNone, kNone, kNone, kNone);
        if (data == null) {
            return null;
        }
        int[] pixels = (int[]) field(data, "pixels");
        // A pixel counts as drawn when its int value is non-zero; a fully transparent black pixel
        // counts as undrawn.
        return new int[] {(int) field(data, "width"), (int) field(data, "height"),
                (int) Arrays.stream(pixels).filter(pixel -> pixel != 0).count()};
    }

    private static Object field(Object data, String name) throws Exception {
        // Reads a private field of the generator's result, throwing NoSuchFieldException if it is
        // absent.
        Field field = data.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(data);
    }

    private static String finalString(String text, int ellipsize, int fixedWidth, int caseStyle) throws Exception {
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        // Arguments are text, font size 20, no letter spacing, ellipsize mode, fixed width, case
        // style and the paint; the result is a CharSequence, hence toString.
        return invoke("getAttributedFinalString", text, 20, 0f, ellipsize, fixedWidth, caseStyle, paint).toString();
    }

    private static PointF box(String text, int fixedWidth, int fontSize) {
        // Only text, fixed width and font size vary; the other measurement arguments stay at
        // neutral values.
        return PlatformText.calculateTextBoxSize(text, "", fixedWidth, false, false, fontSize, 0, 0f, 0, 0, 1f);
    }

    @Test
    public void boxesGrowWithTheFontAndWrapInAFixedWidthAndTexturesAreDrawn() throws Exception {
        PointF small = box("hello world", 0, 20);
        PointF large = box("hello world", 0, 40);
        PointF wrapped = box("hello world hello world hello world", 100, 20);
        assertTrue(large.x > small.x && large.y > small.y);
        // With a fixed width of 100, the box width is exactly 100 while its height grows with the
        // wrapped lines.
        assertEquals(100f, wrapped.x, 0f);
        assertTrue(wrapped.y > small.y);

        int[] drawn = texture("generateTextureToBuffer", "hello world", 0);
        // Some pixels are drawn but not all of them, so the glyphs rendered without filling the
        // whole texture.
        assertTrue(drawn[0] * drawn[1] > drawn[2] && drawn[2] > 0);
        // A fixed width of 64 gives a texture exactly 64 wide.
        assertEquals(64, texture("generateTextureRepresentation", "hello world", 64)[0]);
        // The measured width takes the letter spacing's spans, so the line does not wrap.
        int[] spaced = texture("generateTextureToBuffer", "hello world", 0, 10f, 2048);
        assertTrue(spaced[0] > drawn[0]);
        assertEquals(drawn[1], spaced[1]);
        // Narrowed to the largest texture, the text wraps and the texture grows to its lines.
        int[] narrowed = texture("generateTextureToBuffer", "hello world", 0, 0f, 64);
        // The width is capped at the 64-pixel limit.
        assertEquals(64, narrowed[0]);
        assertTrue(narrowed[1] > drawn[1]);
        // Without a fixed width, this generator is expected to return nothing.
        assertNull(texture("generateTextureRepresentation", "hello world", 0));
    }

    @Test
    public void caseStyleAndEllipsisShapeTheDrawnString() throws Exception {
        // Case style 1 upper-cases, 2 lower-cases and 3 capitalizes each word, so "hELLO wORLD
        // x2y" becomes "Hello World X2Y".
        assertEquals("HELLO WORLD", finalString("hello World", 0, 0, 1));
        assertEquals("hello world", finalString("hello World", 0, 0, 2));
        assertEquals("Hello World X2Y", finalString("hELLO wORLD x2y", 0, 0, 3));
        // Ellipsize mode 3 with no fixed width leaves the text and its line break as they were.
        assertEquals("hello\nworld", finalString("hello\nworld", 3, 0, 0));
        String ended = finalString("hello\nworld hello world", 3, 100, 0);
        // In 100 pixels the result begins "hello w", so the first line break no longer appears
        // there, and it ends in the ellipsis character U+2026.
        assertTrue(ended, ended.startsWith("hello w") && ended.endsWith("\u2026"));
    }
}
