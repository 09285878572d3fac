/*
 * Drives KeyboardManager through its keyboard fragment on MainActivity and reads the engine calls
 * back through EngineLog. beginInput builds a new activity, sets return key type 9 and the active
 * text view with its text, length limit and single-line flag, opens the keyboard, idles the looper
 * so the fragment is added and returns the fragment's CustomEditText. Tests cover typing, Done,
 * back, the clipboard, the length and line filters and the emoji toolbar.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardManagerTest {
    /**
     * Static so each test can reach the activity of its latest beginInput.
     */
    private static MainActivity activity;

    private static EditText beginInput(String text, int maxChars, boolean singleLine) {
        return beginInput(text, maxChars, singleLine, false);
    }

    private static EditText beginInput(String text, int maxChars, boolean singleLine, boolean emojiBar) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 9 comes back as the last field of the result note once Done is pressed.
        KeyboardManager.setReturnKeyType(9);
        KeyboardManager.setActiveTextView(100, 400, text, maxChars, singleLine, false, false, false, emojiBar);
        KeyboardManager.setActiveTextViewPosition(0, 0, 100, 400);
        KeyboardManager.beginKeyboardInput(text);
        // The fragment transaction commits only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("km_keyboard_tag");
        return fragment.getView().findViewById(R.id.CustomEditText);
    }

    @Test
    public void typingReturnBackAndDismissReachTheEngine() {
        EditText editText = beginInput("hi", 0, true);
        // The multi-line flag is masked out, so only plain text without suggestions must remain.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                editText.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertEquals("hi", editText.getText().toString());
        assertEquals("hi", KeyboardManager.getActiveTextViewText());

        editText.append(" \uD83D\uDC68\u200D\uD83D\uDC69");
        assertTrue(EngineLog.lines().contains("KeyboardManager.nativeTextDidChange hi \uD83D\uDC68\u200D\uD83D\uDC69 4"));

        // Done sends the final text with return key type 9, removes the fragment and resets the
        // active text to empty.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineLog.lines().contains("KeyboardManager.nativeSetKeyboardResult hi \uD83D\uDC68\u200D\uD83D\uDC69 9"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("km_keyboard_tag"));
        assertEquals("", KeyboardManager.getActiveTextViewText());

        editText = beginInput("back", 0, true);
        // Back and hideActiveTextView both end this input, yet the result for "back" is sent
        // exactly once.
        editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        KeyboardManager.hideActiveTextView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, EngineLog.lines().stream().filter(line -> line.equals("KeyboardManager.nativeSetKeyboardResult back 0")).count());

        // clipboardPaste puts its text on the system clipboard as the primary clip.
        KeyboardManager.clipboardPaste("copied");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void filtersKeepMaxLengthAndASingleLine() {
        EditText editText = beginInput("", 5, true);
        // With a limit of 5 on a single line, the newline is dropped and the rest cut:
        // "ab\ncdefgh" becomes "abcdefgh", then "abcde".
        editText.append("ab\ncdefgh");
        assertEquals("abcde", editText.getText().toString());

        editText = beginInput("", 0, false);
        editText.append("ab\ncd");
        // On multi-line input with limit 0 the newline stays and nothing is cut.
        assertEquals("ab\ncd", editText.getText().toString());
    }

    @Test
    public void emojiCodesFromTheEngineBecomeToolbarEmojisThatReplaceTheWord() {
        EditText editText = beginInput("", 0, true, true);
        // Codes written as U+ hex, in either case and joined by ___, become the toolbar's emojis
        // in order; the first button shows the joined sequence, the second the smiley and the
        // third stays empty.
        editText.append("say U+1F468___U+200D___U+1F469 u+1f600");
        ViewGroup toolbar = activity.getSupportFragmentManager().findFragmentByTag("km_keyboard_tag").getView().findViewById(R.id.emojiToolbar);
        Button first = (Button) toolbar.getChildAt(0);
        assertEquals("\uD83D\uDC68\u200D\uD83D\uDC69", first.getText().toString());
        assertEquals("\uD83D\uDE00", ((Button) toolbar.getChildAt(1)).getText().toString());
        assertEquals("", ((Button) toolbar.getChildAt(2)).getText().toString());

        // Clicking the second button replaces the last word "u+1f600" with its emoji and a space,
        // leaves the earlier word as typed and logs the code, emoji and new text.
        toolbar.getChildAt(1).performClick();
        assertEquals("say U+1F468___U+200D___U+1F469 \uD83D\uDE00 ", editText.getText().toString());
        assertTrue(EngineLog.lines().contains("KeyboardManager.nativeLogEmojiWords u+1f600 \uD83D\uDE00 u+1f600 say U+1F468___U+200D___U+1F469 \uD83D\uDE00 "));

        // A second keyboard leaves the first one's layout listener behind on no view.
        KeyboardManager.hideActiveTextView();
        shadowOf(Looper.getMainLooper()).idle();
        KeyboardManager.beginKeyboardInput("");
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ViewTreeObserver decor = activity.getWindow().getDecorView().getViewTreeObserver();
        decor.dispatchOnGlobalLayout();
        List<String> before = EngineLog.lines();
        // The log after one layout pass must equal the log after a second one, so further passes
        // reach the engine no more.
        decor.dispatchOnGlobalLayout();
        assertEquals(before, EngineLog.lines());
    }
}
