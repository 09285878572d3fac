/*
 * Connects a text field drawn by the native engine to the Android soft keyboard through a
 * full-screen translucent DialogFragment that holds a CustomEditText. The static setters replace
 * _configuration with a new KeyboardConfiguration built from the old one plus one changed part.
 * They then post queueKeyboardUpdate, which applies that configuration to the resumed fragment
 * through updateConfiguration. beginKeyboardInput swaps in a fresh tagged fragment, and
 * dismissKeyboard removes it. Edits flow back to native code through an input filter
 * (updateKeyboardInput, whose result keeps or drops each edit) and a TextWatcher (textDidChange);
 * a global layout listener works out the keyboard height. enable must supply a FragmentManager
 * first, because every UI-thread runnable returns early while it is null.
 */
package com.mz.jix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mz.jix.report.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All keyboard state lives in static fields, so there is a single keyboard session per process.
 * The fragment reads _configuration, _text, _status and the emoji flags directly rather than
 * receiving them as arguments.
 */
@SuppressWarnings("unused")
class KeyboardManager {
    /**
     * Each beginKeyboardInput creates a new instance, and later calls find it again through
     * kKeyboardFragmentTag. As the pre-IME key listener of its edit field, it consumes the release
     * of the Back key and ends input with result 0.
     */
    public static final class KeyboardFragment extends DialogFragment
            implements CustomEditText.IKeyPreImeListener {
        /**
         * This is the last configuration that updateConfiguration applied. It is null after view
         * creation, which makes the next call apply every part. Incoming configurations are
         * compared to it by reference first, then part by part.
         */
        private KeyboardConfiguration                       _currentConfiguration;
        private CustomEditText                              _editText;
        private LinearLayout                                _emojiToolbar;
        /**
         * These two listener fields are kept so that onPause and onDestroyView can remove the same
         * instances they added.
         */
        private ViewTreeObserver.OnPreDrawListener          _preDrawListener;
        private ViewTreeObserver.OnGlobalLayoutListener     _globalLayoutListener;
        /**
         * After every change it forwards the whole current text, not just the changed range.
         */
        private final TextWatcher                           _updatedTextWatcher = new TextWatcher () {

            @Override
            public void afterTextChanged(Editable s) {
                final String    val = s.toString();
                onTextDidChange(val);
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                                                    int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before,
                                                int count) {}
        };
        /**
         * Scratch buffer for getLocationOnScreen, reused by the pre-draw listener and by
         * positionEditText.
         */
        private final int[]                                 _screenLocation = new int[2];
        /**
         * Holds the last screen location that positionEditText saw. updateConfiguration sets both
         * entries to Integer.MIN_VALUE when the box moves, so the next comparison always counts as
         * a change.
         */
        private final int[]                                 _screenLocationLast = new int[2];
        /**
         * Always installed as the last filter. Android runs filters in order, each on the output
         * of the previous one, so this filter sees text the single-line and length filters have
         * already trimmed. Returning null keeps that text and returning "" drops the edit. For
         * example, typing "a" at the end of "hi" calls updateKeyboardInput("a", "hi", 2, 2).
         */
        private static final InputFilter                    _externalFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest,
                                       int destStart, int destEnd) {
                // An empty insertion into an empty range changes nothing. Answering "" keeps it a
                // no-op without calling into native code.
                if (sourceStart == 0 && sourceEnd == 0 && destStart == destEnd)
                    return "";

                String  val = source.subSequence(sourceStart, sourceEnd).toString();
                if (KeyboardManager.updateKeyboardInput(val, dest.toString(), destStart, destEnd))
                    return null;
                return "";
            }
        };

        private boolean                                     _requestLayoutPosted = false;

        /**
         * Caps the field's total length at _max chars, where 0 means no limit. It counts UTF-16
         * chars, not the code points that UTF8Length counts.
         */
        private static final class CustomLengthFilter implements InputFilter {
            private int _max = 0;

            public CustomLengthFilter(int max) {
                _max = max;
            }

            public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest,
                                       int destStart, int destEnd) {
                if (sourceStart == 0 && sourceEnd == 0 && destStart == destEnd)
                    return "";

                if (_max == 0) {    // no limit
                    return null;
                }

                // Room left is the maximum minus the length the text keeps once the replaced range
                // is gone. With _max 10, a text of 8 and 2 chars replaced, len = 10 - 6 = 4.
                // Pasting "abcdef" then keeps "abcd", pasting "abc" is taken whole, and a full
                // field drops the insertion.
                int len = _max - (dest.length() - (destEnd - destStart));
                if (len <= 0)
                    return "";
                else if (len >= (sourceEnd - sourceStart))
                    return null;
                else
                    return source.subSequence(sourceStart, sourceStart + len);
            }
        }

        /**
         * Strips every newline from the inserted text. This keeps single-line fields on one line
         * even when multi-line text is pasted.
         */
        private static final InputFilter                    _singleLineFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                if (start == 0 && end == 0 && dstart == dend)
                    return "";

                // The spans of a styled source are copied onto the builder, so styling on pasted
                // text (such as emoji font spans) survives the filter.
                SpannableStringBuilder  builder = new SpannableStringBuilder(source.subSequence(start, end));
                if (source instanceof Spanned) {
                    Spanned spanned = (Spanned)source;
                    TextUtils.copySpansFrom(spanned,
                            start, end, null, builder, 0);
                }

                String                  text = builder.toString();
                // Deletes one '\n' per pass and rebuilds the string each time, because every
                // deletion shifts the later indices. For example, "a\nb\n" becomes "ab" after two
                // passes.
                while (true) {
                    int     index = text.indexOf('\n');
                    if (index == -1)
                        break;
                    builder.delete(index, index + 1);
                    text = builder.toString();
                }
                return builder;
            }
        };

        /**
         * Converts the touched view's screen position into coordinates relative to the activity's
         * decor view and hands the event to InputDispatcher. This lets touches on the full-screen
         * dialog reach the engine underneath.
         */
        private static final View.OnTouchListener           _touchListener = new View.OnTouchListener(){
            public boolean onTouch (View view, MotionEvent event) {
                int[]                   coords = new int[]{0, 0};
                view.getLocationOnScreen(coords);

                int[]                   coordsActivity = new int[]{0, 0};
                Core.getActivity().getWindow().getDecorView().getLocationOnScreen(coordsActivity);

                boolean                 consumed;
				consumed = InputDispatcher.instance().processTouchEvent(event,
                        new PointF(coords[0] - coordsActivity[0], coords[1] - coordsActivity[1]));
                // A consumed ACTION_UP is also reported as a click, keeping the usual click
                // contract for views that handle touches themselves.
                if (consumed && (event.getAction() == MotionEvent.ACTION_UP))
                    view.performClick();
                return consumed;
            }
        };

        /**
         * Applies only the parts that differ from _currentConfiguration: the font, then the box
         * size, then the keys and input type, then line limits and filters. It then records
         * config. It needs _editText, so it can only run once the fragment's view exists.
         */
        public void updateConfiguration(KeyboardConfiguration config)
                throws NullPointerException {
            if (config == null)
                throw new NullPointerException();
            if (config == _currentConfiguration)
                return;

            boolean                 initial = (_currentConfiguration == null);
            KeyboardConfiguration.Font  font = config.getFont();
            if (initial || !font.equals(_currentConfiguration.getFont())) {
                _editText.setTextColor(font.getARGB());
                _editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getSize());
                String  fontName = font.getName();
                // An empty font name means the default text font. Its typeface is cached in the
                // static fixupTypeface the first time it is non-null; while it is still null, the
                // field keeps its current typeface.
                if (fontName.isEmpty()) {
                    // save the font
                    if (fixupTypeface == null)
                        fixupTypeface = PlatformText.LazyFontInitialization.font;
                    if (fixupTypeface != null)
                        _editText.setTypeface(fixupTypeface);
                } else {
                    // Bold is selected by name: "Sans" becomes "Sans-Bold", while a name that
                    // already contains "-Bold" is left as is.
                    boolean isBold = (font.isBold() && !fontName.contains("-Bold"));
                    if (isBold)
                        fontName = fontName + "-Bold";
                    Typeface    face = PlatformText.LazyFontInitialization.getCustomFont(fontName);
                    _editText.setTypeface(face);
                }
            }

            KeyboardConfiguration.BoxPosition   boxPosition = config.getBoxPosition();
            if (initial || !boxPosition.equals(_currentConfiguration.getBoxPosition())) {
                // Resetting the cached location makes positionEditText treat the next measured
                // position as new after the box moves.
                _screenLocationLast[0] = _screenLocationLast[1] = Integer.MIN_VALUE;
                updateEditTextLayout(boxPosition);
            }

            KeyboardConfiguration.Input input = config.getInput();
            // Computed once because it decides both the keyboard layout update and the filter
            // rebuild below.
            boolean changedInput = initial || !input.equals(_currentConfiguration.getInput());
            KeyboardConfiguration.Keys keys = config.getKeys();
            if (initial || changedInput || !keys.equals(_currentConfiguration.getKeys()))
                updateKeyboardLayout(keys, input);

            // Multiline and too tall? Set max line count.
            if (!input.isSingleLine()) {
                // Integer division gives the whole lines that fit. A 100 px box with 24 px lines
                // allows 4 lines, and a box shorter than one line gives 0.
                int maxLines = boxPosition.getHeight() / _editText.getLineHeight();
                _editText.setMaxLines(maxLines);
                _editText.setVerticalScrollBarEnabled(true);
            } else {
                // Single-line
                _editText.setHorizontallyScrolling(true);
            }

            if (initial || changedInput)
                updateInputFilters(input);

            // Stored only after all updates have run, so any comparison above is against the
            // previous configuration.
            _currentConfiguration = config;
        }

        /**
         * Sets only the field's size; its screen position comes from translation in
         * positionEditText. The caret is moved to the end of the text.
         */
        private void updateEditTextLayout(final KeyboardConfiguration.BoxPosition position) {
            _editText.setWidth(position.getWidth());
            _editText.setHeight(position.getHeight());
            int     len = _editText.length();
            Selection.setSelection(_editText.getText(), len);
        }

        /**
         * The text is replaced only when it differs, so an unchanged value neither moves the caret
         * nor fires the TextWatcher. New text gets the custom emoji font spans before it is shown,
         * and the caret is put at the end.
         */
        public void updateText(String text) {
            String currentText = _editText.getText().toString();
            if (!(currentText.equals(text))) {
                SpannableStringBuilder    editable = new SpannableStringBuilder(text);
                PlatformText.fixCustomEmojiFont(editable);
                _editText.setText(editable, TextView.BufferType.EDITABLE);
                _editText.setSelection(_editText.getText().length());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The no-title, translucent, full-screen theme makes the dialog cover the whole window
            // while the engine's rendering stays visible behind it.
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.keyboarddialog, container);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Setting this to null makes the next updateConfiguration, called from onResume, apply
            // every part to the new views.
            _currentConfiguration = null;   // initialize during onResume()

            _editText = (CustomEditText)view.findViewById(R.id.CustomEditText);
            createEmojiToolBar(view);

            final View  decorView = Core.getActivity().getWindow().getDecorView();
            ViewTreeObserver    observer = decorView.getViewTreeObserver();
            // Removed again in onDestroyView, so each fragment view keeps one listener.
            observer.addOnGlobalLayoutListener(_globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                private Rect    rect = new Rect();

                @Override
                public void onGlobalLayout() {
                    // if we failed to get these views in views creation step, try again
                    if (_editText == null)
                        _editText = (CustomEditText)decorView.findViewById(R.id.CustomEditText);
                    if (_emojiToolbar == null)
                        _emojiToolbar = (LinearLayout)decorView.findViewById(R.id.emojiToolbar);


                    // Height is the real device height minus the bottom of the visible frame,
                    // minus the bottom safe area on devices with unsafe edges. For example, 2400 -
                    // 1500 = 900, and a 50 px safe area leaves 850.
                    decorView.getWindowVisibleDisplayFrame(rect);
                    int height = Device.realDeviceHeight() - rect.bottom;
                    if (Device.hasUnsafeEdges())
                        height -= Device.safeAreaBottom();
                    if (_emojiToolbar != null) {
                        // The toolbar is shown only when the custom emoji font loaded and the
                        // current input enabled the bar. Its height then counts as part of the
                        // keyboard, so 850 plus a 120 px toolbar gives 970.
                        if (PlatformText.LazyFontInitialization.getCustomEmojiFont() != null &&
                            _emojiToolbarVisible) {
                            if (_emojiPaletteVisible) {
                                _emojiPaletteButton.setVisibility(View.VISIBLE);
                            } else {
                                _emojiPaletteButton.setVisibility(View.INVISIBLE);
                            }
                            height += _emojiToolbar.getHeight();
                            // Places the toolbar so its bottom edge meets the bottom of the
                            // visible frame, directly above the keyboard.
                            _emojiToolbar.setY(rect.height() - _emojiToolbar.getHeight());
                            _emojiToolbar.setVisibility(View.VISIBLE);
                        }
                    }

                    // Clamped to 0 or more, then compared. Listeners are notified only when the
                    // stored height differs.
                    if (height < 0)
                        height = 0;
                    if (height != KeyboardManager._status.getHeight()) {
                        // _status is replaced with an updated copy rather than changed, then
                        // updateKeyboard posts the docked or undocked note.
                        _status = KeyboardManager._status.updateHeight(height);
                        KeyboardManager.updateKeyboard();
                    }
                }
            });

            // When positionEditText had to move the field (it returned false), one requestLayout
            // is posted for the next loop cycle. _requestLayoutPosted keeps at most one such
            // runnable pending and is cleared when it runs.
            _editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (!positionEditText(_currentConfiguration.getBoxPosition()) &&
                        !_requestLayoutPosted) {
                        // We attempted to position the field, but do it again, on the next
                        // message loop cycle, otherwise the text may not completely be visible
                        // (e.g., multi-line text).
                        _requestLayoutPosted = true;
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment's views may have been destroyed before the posted
                                // runnable runs, so every view is null-checked here.
                                if (_editText != null)
                                    _editText.requestLayout();
                                if (KeyboardManager._emojiToolbarVisible &&
                                    _emojiToolbar != null)
                                    _emojiToolbar.requestLayout();
                                _requestLayoutPosted = false;
                            }
                        });
                    }
                }
            });
            // This fragment receives key events before the IME does, which is how onKeyPreIme sees
            // Back.
            _editText.setKeyPreImeListener(this);
            // Zero margins and padding, a transparent background and top gravity leave the field
            // with no offset or decoration of its own. The text then starts at the view's top-left
            // corner, which is the point positioned at the box.
            LinearLayout.LayoutParams   params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            _editText.setLayoutParams(params);
            _editText.setBackgroundColor(Color.TRANSPARENT);
            _editText.setGravity(Gravity.TOP);
            _editText.setPadding(0, 0, 0, 0);

            Window  window = getDialog().getWindow();
            // FLAG_NOT_TOUCH_MODAL sends touches outside the dialog window to the windows behind
            // it instead of having the dialog swallow them.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            view.setOnTouchListener(_touchListener);
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // The dialog window is sized to the current window metrics so that it covers the whole
            // app window.
            Rect    sz = WindowManagerUtil.getCurrentWindowMetrics(window.getWindowManager());
            windowParams.height = sz.height();
            windowParams.width = sz.width();
            window.setAttributes(windowParams);

            // onCreateActionMode returns false, which stops the text selection action mode from
            // starting. The field is only invalidated so that it redraws.
            ActionMode.Callback     callback = new ActionMode.Callback() {
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    if (_editText != null)
                        _editText.invalidate();
                    return false;
                }

                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    if (_editText != null)
                        _editText.invalidate();
                    return false;
                }

                public void onDestroyActionMode(ActionMode mode) {
                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            };

            _editText.setCustomSelectionActionModeCallback(callback);
            _editText.setCursorVisible(true);
            _editText.requestFocus();
            // Keeps the soft keyboard shown for as long as the dialog is up, and pans the window
            // rather than resizing it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The configuration and text come from the statics. The watcher is attached only
            // afterwards, so restoring the text does not report a change back to native code.
            updateConfiguration(_configuration);
            updateText(_text);
            _editText.addTextChangedListener(_updatedTextWatcher);

            // Keep the EditText's on-screen position in line with the configured box
            // position before every draw.
            View  rootView = _editText.getRootView();
            // Before every draw, this checks whether the field sits at the configured box X and Y.
            // If it does not, one requestLayout is posted, and the layout change listener can then
            // call positionEditText again.
            _preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (_editText != null) {
                        if (!_requestLayoutPosted) {
                            _editText.getLocationOnScreen(_screenLocation);
                            if (_screenLocation[0] != _currentConfiguration.getBoxPosition().getX() ||
                                _screenLocation[1] != _currentConfiguration.getBoxPosition().getY()) {
                                // We have an incorrect edit text position, queue new layout on next
                                // loop cycle, otherwise the text may not completely be visible (e.g.,
                                // multi-line text).
                                _requestLayoutPosted = true;
                                _editText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_editText != null)
                                            _editText.requestLayout();
                                        _requestLayoutPosted = false;
                                    }
                                });
                            }
                        }
                    }

                    // Returning true lets the current frame draw.
                    return true;
                }
            };

            ViewTreeObserver    observer = rootView.getViewTreeObserver();
            observer.addOnPreDrawListener(_preDrawListener);
        }

        /**
         * Removes what onResume added and saves the field's text into _text, so the next onResume,
         * or another fragment, restores it.
         */
        @Override
        public void onPause() {
            View  rootView = _editText.getRootView();
            ViewTreeObserver    observer = rootView.getViewTreeObserver();
            observer.removeOnPreDrawListener(_preDrawListener);

            _editText.removeTextChangedListener(_updatedTextWatcher);
            _text = _editText.getText().toString();
            super.onPause();
        }

        @Override
        public void onDestroyView() {
            // The decor view belongs to the activity and outlives this fragment, so the listener
            // must be removed here. Otherwise it would keep running with this instance after the
            // view is gone.
            Core.getActivity().getWindow().getDecorView().getViewTreeObserver()
                    .removeOnGlobalLayoutListener(_globalLayoutListener);
            // The views are set to null so that runnables and listeners still pending see that
            // they are gone.
            _editText = null;
            _emojiToolbar = null;
            super.onDestroyView();
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        // CustomEditText.IKeyPreImeListener implementation
        ///////////////////////////////////////////////////////////////////////////////////////
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Only the release of Back is consumed, and it ends input with result 0 through
            // hideActiveTextView. The press and all other keys go on to the IME.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                hideActiveTextView();
                return true;
            }
            return false;
        }

        /**
         * Builds the IME options and input type from the keys and input parts. A single-line field
         * with no return action gets DONE, so its keyboard still offers a way to finish. For
         * example, GO on a single-line field becomes GO | IME_FLAG_NO_EXTRACT_UI.
         */
        private void updateKeyboardLayout(KeyboardConfiguration.Keys keys,
                                          KeyboardConfiguration.Input input) {
            int imeOptions = keys.getReturnKeyType();
            if (input.isSingleLine() && imeOptions == EditorInfo.IME_ACTION_NONE)
                imeOptions = EditorInfo.IME_ACTION_DONE;

            // Never use the extracted (fullscreen) text UI
            imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            _editText.setImeOptions(imeOptions);
            // When the action is NONE, no listener is installed. Otherwise any editor action ends
            // input, and an action of NONE inside the listener counts only for an Enter key press.
            _editText.setOnEditorActionListener((imeOptions & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NONE ?
                                                null :
                    new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_NONE &&
                                (event.getAction() != KeyEvent.ACTION_DOWN ||
                                 event.getKeyCode() != KeyEvent.KEYCODE_ENTER))
                                return false;
                            endKeyboardInput();
                            return true;
                        }
                    });


            // A password always gets the plain text password class, whatever key type was set. A
            // number class gets no extra flags. Other classes get auto-correct or no-suggestions,
            // plus multi-line when the input is not single-line.
            int type = 0;
            if (!input.isPassword()) {
                type = keys.getType();
                if (type != EditorInfo.TYPE_CLASS_NUMBER) {
                    type |= (input.isAutoCorrect() ?
                            InputType.TYPE_TEXT_FLAG_AUTO_CORRECT :
                            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    if (!input.isSingleLine())
                        type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                }
            } else {
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }

            // These static flags are read later by the global layout listener and by
            // textDidChange.
            _emojiToolbarVisible = input.isCustomEmojiBar();
            _emojiPaletteVisible = input.isCustomEmojiPalette();
            _editText.setRawInputType(type);
            _editText.setInputType(type);
        }

        /**
         * Rebuilds the whole filter chain. A password field gets no single-line or length filter;
         * instead it is forced to a single line with a password transformation, so a maximum
         * length is not enforced for passwords.
         */
        private void updateInputFilters(KeyboardConfiguration.Input input) {
            List<InputFilter>   filters = new ArrayList<InputFilter>();
            if (input.isPassword()) {
                // Disable multi-line flag, and allow input in all lines
                _editText.setEllipsize(TextUtils.TruncateAt.END);
                _editText.setSingleLine();
                _editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                if (input.isSingleLine())
                    filters.add(_singleLineFilter);
                if (input.getMaxLength() > 0)
                    filters.add(new CustomLengthFilter(input.getMaxLength()));
            }
            // Added last so that native code only sees text that the earlier filters have already
            // trimmed.
            filters.add(_externalFilter);
            _editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
        }

        /**
         * Static, so the default typeface found once is reused by every later fragment.
         */
        private static Typeface                             fixupTypeface = null;
        /**
         * Moves the field by translation toward the box position. It returns true only when the
         * field is already exactly there, and false when _editText is null or when it just moved
         * the field, in which case the caller posts another layout to check the result.
         */
        private boolean positionEditText(final KeyboardConfiguration.BoxPosition position) {
            if (_editText == null)
                return false;

            // When we reposition the field, we "apply this information", and therefore want to
            // update our last known cached location.
            _editText.getLocationOnScreen(_screenLocation);
            // Keeps _screenLocationLast in step with the last measured position.
            if (!Arrays.equals(_screenLocation, _screenLocationLast))
                System.arraycopy(_screenLocation, 0, _screenLocationLast, 0, _screenLocation.length);


            // diff is the target minus the current screen position. For example, a target of (100,
            // 400) with the field at (100, 380) gives (0, 20). A hidden box uses kOffscreenOffset
            // as the shift instead.
            Point   diff = MathUtil.subtract(position.getPosition(), MathUtil.toPoint(_screenLocation));
            if (!position.isVisible())
                diff = kOffscreenOffset;

            if (diff.x == 0 && diff.y == 0)
                return true;
            // Scale the target Y coordinate by the ratio between the current translation
            // and the current screen position.
            float   xoff = _editText.getTranslationX();
            float   yoff = _editText.getTranslationY();
            // Scale is the current translation Y over the current screen Y, falling back to 1 when
            // the screen Y is 0 or the ratio is not positive. With a translation of 300 at screen
            // Y 600, the scale is 0.5, so a target Y of 400 gives oy = 200.
            float   scale = (_screenLocation[1] != 0) ? (yoff / _screenLocation[1]) : 1;
            if (scale <= 0)
                scale = 1;
            float   ox = xoff + diff.x;
            float   oy = Math.round(position.getY() * scale);
            {
                // ...however, if the field is already close to the target Y, use the original diff...
                int     den = (position.getY() != 0 ? position.getY() : 1);
                // When the field is within 5% of the target Y, it moves by the plain difference
                // instead. For example, 390 / 400 = 0.975, so oy = yoff + 10.
                if ((float)_screenLocation[1] / den < 1.05f && (float)_screenLocation[1] / den > 0.95f)
                    oy = yoff + diff.y;
            }

            // Translation needs to incorporate screen offset difference
            int ixo = Device.realDeviceWidth() - Device.surfaceWidth();
            int iyo = Device.realDeviceHeight() - Device.surfaceHeight();

            _editText.setTranslationX(ox + ixo);
            _editText.setTranslationY(oy + iyo);

            return false;
        }

        private void onTextDidChange(String text) {
            // The line count is stored before native code is told about the text, so
            // getActiveTextViewLineCount already matches the new text.
            _status = _status.updateLineCount(_editText.getLineCount());
            KeyboardManager.textDidChange(text);
        }

        private Button _emojiPaletteButton;
        /**
         * Builds kNumOfCustomEmojis equal-width emoji buttons with ids 0 to n-1, plus a palette
         * button with id n, all sharing one LayoutParams. The static _emojis and _emojiWordMapping
         * are replaced whenever a fragment creates its views.
         */
        private void createEmojiToolBar(View v) {
            if (_emojiToolbar != null)
                return;

            // _emojiToolbar will be null every time keyboard refresh happens since
            // it re-creating the views.
            _emojiToolbar = (LinearLayout)v.findViewById(R.id.emojiToolbar);
            _emojiToolbar.setVisibility(View.INVISIBLE);
            _emojis = new ArrayList<Button>(kNumOfCustomEmojis);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            params.gravity = Gravity.CENTER;
            int i = 0;
            for (; i < kNumOfCustomEmojis; ++i) {
                Button curButton = new Button(getContext());
                curButton.setLayoutParams(params);
                curButton.setGravity(Gravity.CENTER);
                curButton.setId(i);
                curButton.setTypeface(PlatformText.LazyFontInitialization.getCustomEmojiFont());
                curButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, kCustomEmojiFontSize);
                curButton.setBackgroundColor(Color.TRANSPARENT);
                curButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag, set by UpdateEmojiToolbar, decides how many trailing words the
                        // emoji replaces; the loop runs tag + 1 times. With "i love pizza" and tag
                        // 0, from_index becomes 6 and "pizza" is replaced. With tag 1 it becomes 1
                        // and "love pizza" is replaced.
                        int replace_word_count = 0;
                        Button btn = (Button)v;
                        if (btn.getTag() != null)
                            replace_word_count = (int) btn.getTag();

                        String new_word = btn.getText().toString();
                        int last_word_index = _editText.length();
                        int from_index = _editText.length() - 1;
                        String cur_text = _editText.getText().toString();
                        // If the text already ends in a space, or is empty, nothing is replaced
                        // and the emoji is appended. When no earlier space exists, lastIndexOf
                        // gives -1, so the whole text is replaced.
                        if (last_word_index > 0 && _editText.getText().charAt(last_word_index - 1) != ' ') {
                            while (replace_word_count >= 0) {
                                from_index = cur_text.lastIndexOf(' ', from_index - 1);
                                replace_word_count--;
                            }
                        }
                        String last_word = cur_text.substring(from_index + 1);
                        String text = cur_text.substring(0, from_index + 1) + new_word + " ";
                        SpannableStringBuilder   spanned = new SpannableStringBuilder(text);
                        PlatformText.fixCustomEmojiFont(spanned);

                        if (!new_word.isEmpty()) {
                            // The log receives the word that the emoji was suggested for, looked
                            // up by its text in _emojiWordMapping.
                            nativeLogEmojiWords(_emojiWordMapping.get(new_word), new_word, last_word, spanned.toString());
                        }
                        // setText fires the TextWatcher, so the new text reaches native code and
                        // refreshes the suggestions.
                        _editText.setText(spanned);
                        Selection.setSelection(_editText.getText(), _editText.length());
                    }
                });
                _emojiToolbar.addView(curButton);
                _emojis.add(curButton);
            }
            _emojiPaletteButton = new Button(getContext());
            _emojiPaletteButton.setLayoutParams(params);
            _emojiPaletteButton.setGravity(Gravity.CENTER);
            _emojiPaletteButton.setId(i);
            // The palette button takes its text size from the static _configuration, not from the
            // fragment's applied configuration.
            _emojiPaletteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, _configuration.getFont().getSize());
            _emojiPaletteButton.setBackgroundColor(Color.TRANSPARENT);
            _emojiPaletteButton.setTextColor(Color.BLACK);
            _emojiPaletteButton.setText("...");
            _emojiPaletteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nativeShowEmojiPalette(true);
                }
            });
            _emojiToolbar.addView(_emojiPaletteButton);
            _emojiWordMapping = new HashMap<String, String>();
        }
    }

    /**
     * Entries start as an empty emoji and word with zero indexes. They are passed to
     * nativeFetchCustomEmojis, and an entry whose emoji is still empty afterwards marks the end of
     * the results.
     */
    private static class                                CustomEmojiInfo {
        String                                              _word;
        String                                              _emoji;
        int                                                 _start_index;
        int                                                 _end_index;

        CustomEmojiInfo() {
            _emoji = "";
            _word = "";
            _start_index = 0;
            _end_index = 0;
        }

        public String getWord() { return _word; }
        public String getEmoji() { return _emoji; }
        public int    getStartIndex() { return _start_index; }
        public int    getEndIndex() { return _end_index; }
        public void   setWord(String word) { _word = word; }
        public void   setEmoji(String emoji) { _emoji = emoji; }
        public void   setStartIndex(int start_index) { _start_index = start_index; }
        public void   setEndIndex(int end_index) { _end_index = end_index; }
    }

    final private static int                            kCustomEmojiFontSize = 25;
    /**
     * These two counts come from native calls in a static initializer, so the native library must
     * be loaded before this class is first used.
     */
    final private static int                            kNumOfCustomEmojis = nativeNumberOfCustomEmojis();
    final private static int                            kNumOfWordsToFetch = nativeNumberOfWordsToFetch();
    /**
     * UTF8Length counts a code point joined by this character as part of the previous one.
     */
    final private static int                            kZeroWidthJoiner = 0x200D;
    /**
     * Fixed translation shift that positionEditText applies when the box is not visible.
     */
    final private static Point                          kOffscreenOffset = new Point(-1000, -1000);
    final private static String                         kKeyboardFragmentTag = "km_keyboard_tag";
    final private static String                         kKeyboardDockedNote = "keyboard_docked";
    final private static String                         kKeyboardUndockedNote = "keyboard_undocked";
    /**
     * Guards only the read-modify-write in the setters, so concurrent setters cannot lose each
     * other's part. Readers of _configuration take no lock.
     */
    final private static Object                         _configurationWriteLock = new Object();
    private static KeyboardConfiguration                _configuration = new KeyboardConfiguration();

    private static ArrayList<Button>                    _emojis;
    private static Map<String, String>                  _emojiWordMapping;
    private static boolean                              _emojiToolbarVisible = false;
    private static boolean                              _emojiPaletteVisible = false;
    private static FragmentManager                      _fragmentManager = null;
    /**
     * Replaced with updated copies rather than changed; the layout listener updates its height and
     * onTextDidChange its line count.
     */
    private static KeyboardStatus                       _status = KeyboardStatus.DEFAULT;
    /**
     * Set at once on the caller's thread by beginKeyboardInput and dismissKeyboard, before their
     * UI work runs.
     */
    private static boolean                              _visible = false;
    /**
     * The latest text of the field. It is written from several threads and UI callbacks, and read
     * as the result sent to native code.
     */
    private static String                               _text;

    public static void enable(FragmentManager fragmentManager)
    {
        // Every UI-thread runnable below does nothing until this has stored a FragmentManager.
        _fragmentManager = fragmentManager;
    }

    public static void disable()
    {
        // The keyboard fragment is removed at once, rather than in a queued transaction, before
        // the manager is cleared.
        if (_fragmentManager != null) {
            KeyboardFragment fragment = (KeyboardFragment)_fragmentManager.findFragmentByTag(kKeyboardFragmentTag);
            if (fragment != null) {
                _fragmentManager.beginTransaction().remove(fragment).commit();
                _fragmentManager.executePendingTransactions();
            }
            _fragmentManager = null;
        }
    }

    /**
     * Puts text on the system clipboard as plain text, on the UI thread, under a fixed label.
     */
    public static void clipboardPaste(final String text) {
        Core.logd("Bridge.ClipboardPaste");
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager mgr = (ClipboardManager) Core.getActivity().getApplication().getApplicationContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text label", text);
                mgr.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Reports the current _text with the button code to native code, then closes the keyboard.
     */
    private static void sendKeyboardResult(int button) {
        nativeSetKeyboardResult(_text, button);
        dismissKeyboard();
    }

    public static boolean isKeyboardActive() {
        return _visible;
    }

    public static int getKeyboardHeight() {
        return _status.getHeight();
    }

    /**
     * Keeps the current return key type and changes only the key type; the fragment picks the
     * change up through queueKeyboardUpdate.
     */
    public static void setKeyboardType(int value) {
        synchronized (_configurationWriteLock) {
            _configuration = new KeyboardConfiguration(_configuration,
                    new KeyboardConfiguration.Keys(value, _configuration.getKeys().getIxReturnKeyType()));
        }
        queueKeyboardUpdate();
    }

    /**
     * Keeps the current key type and changes only the return key type.
     */
    public static void setReturnKeyType(int value) {
        synchronized (_configurationWriteLock) {
            _configuration = new KeyboardConfiguration(_configuration,
                    new KeyboardConfiguration.Keys(_configuration.getKeys().getIxType(), value));
        }
        queueKeyboardUpdate();
    }

    public static void setActiveTextViewPosition(float x,
                                                 float y,
                                                 float height,
                                                 float width) {
        synchronized (_configurationWriteLock) {
            // Floats are truncated to ints, and a box placed this way is always visible.
            _configuration = new KeyboardConfiguration(_configuration,
                    new KeyboardConfiguration.BoxPosition((int)x, (int)y, (int)height, (int)width, true));
        }
        queueKeyboardUpdate();
    }

    public static void setActiveTextView(float height,
                                         float width,
                                         String text,
                                         int maxChars,
                                         boolean singleLine,
                                         boolean spellCheck,
                                         boolean password,
                                         boolean autoCorrect,
                                         boolean customEmojiBar) {
        synchronized (_configurationWriteLock) {
            // The box starts at 0,0 and hidden until setActiveTextViewPosition places it. The
            // spell check flag is passed only when native code also allows suggestions.
            _configuration =
                new KeyboardConfiguration(_configuration,
                                          new KeyboardConfiguration.BoxPosition(0, 0, (int)height, (int)width, false),
                                          new KeyboardConfiguration.Input(maxChars, singleLine, spellCheck && nativeAllowShowSuggestions(), password, autoCorrect, customEmojiBar));
        }
        // _text is written outside the lock and is read later by the fragment's onResume.
        _text = text;
        queueKeyboardUpdate();
    }

    public static void setActiveTextViewFormat(float red, float green, float blue, float size, int align, boolean bold, String typeface)
    {
        synchronized (_configurationWriteLock) {
            _configuration = new KeyboardConfiguration(_configuration,
                    new KeyboardConfiguration.Font(size, red, green, blue, align, bold, typeface));
        }
        queueKeyboardUpdate();
    }

    /**
     * _text is written at once, and the runnable reads _text when it runs. If several calls queue
     * up, each shows the latest value.
     */
    public static void setActiveTextViewText(final String text) {
        KeyboardManager._text = text;
        Core.runOnUiThread(new Runnable() {
            public void run() {
                Core.logd("KeyboardManager.setActiveTextViewText " + text);

                if (_fragmentManager == null)
                    return;
                KeyboardFragment keyboardFragment =
                        (KeyboardFragment)_fragmentManager.findFragmentByTag(kKeyboardFragmentTag);
                if (keyboardFragment != null && keyboardFragment.isResumed())
                    keyboardFragment.updateText(KeyboardManager._text);
            }
        });
    }

    public static int getActiveTextViewLineCount() {
        return _status.getLineCount();
    }

    /**
     * Returns "" while the keyboard is not active, whatever _text holds.
     */
    public static String getActiveTextViewText()
    { return (!_visible ? "" : _text); }

    /**
     * On the UI thread, it flushes pending transactions, swaps the old tagged fragment for a new
     * one in a single transaction and runs it at once. It then applies the configuration and the
     * passed text directly to the new fragment.
     */
    public static void beginKeyboardInput(final String text) {
        Core.logd("KeyboardManager.beginKeyboardInput");
        _visible = true;
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if (_fragmentManager == null)
                    return;

                Core.logd("KeyboardManager.beginKeyboardInput (UI)");
                _fragmentManager.executePendingTransactions();
                FragmentTransaction transaction = _fragmentManager.beginTransaction();
                Fragment    fragment = _fragmentManager.findFragmentByTag(kKeyboardFragmentTag);
                if (fragment != null)
                    transaction.remove(fragment);
                KeyboardFragment    keyboardFragment = new KeyboardFragment();
                transaction.add(keyboardFragment, kKeyboardFragmentTag);
                transaction.commit();
                _fragmentManager.executePendingTransactions();

                keyboardFragment.updateConfiguration(_configuration);
                keyboardFragment.updateText(text);
            }
        });
    }

    /**
     * _visible drops at once, so isKeyboardActive and getActiveTextViewText change before the
     * fragment is removed.
     */
    public static void dismissKeyboard() {
        Core.logd("KeyboardManager.dismissKeyboard");
        _visible = false;
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if (_fragmentManager == null) {
                    return;
                }

                Core.logd("KeyboardManager.dismissKeyboard (UI)");
                Fragment    fragment =
                        _fragmentManager.findFragmentByTag(kKeyboardFragmentTag);
                if (fragment != null) {
                    _fragmentManager.beginTransaction().remove(fragment).commit();
                    _fragmentManager.executePendingTransactions();
                }
            }
        });
    }

    public static void hideActiveTextView() {
        // Only an active keyboard sends a result, so repeated calls send just one cancel result
        // (0).
        if (isKeyboardActive())
            sendKeyboardResult(0);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // All of the following methods are executed on the UI thread.
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static void endKeyboardInput()
    {
        Core.logd("endKeyboardInput");
        // The button code sent is the return key type stored in the current configuration.
        sendKeyboardResult(_configuration.getKeys().getIxReturnKeyType());
    }

    /**
     * Called by the external input filter with the inserted text, the current text and the
     * replaced range. Native code's boolean decides whether the edit is kept (true) or dropped
     * (false).
     */
    private static boolean updateKeyboardInput(String update, String source, int idxStart, int idxEnd) {
        _text = update;
        return nativeUpdateKeyboardResult(update, source, idxStart, idxEnd);
    }

    /**
     * Fills the emoji buttons from native suggestions for the given words, lower-cased in the
     * current locale. It stops at the first empty result and clears every remaining button.
     */
    private static void UpdateEmojiToolbar(String val) {
        CustomEmojiInfo[] custom_emojis = new CustomEmojiInfo[kNumOfCustomEmojis];
        for(int i = 0; i < kNumOfCustomEmojis; i++)
            custom_emojis[i] = new CustomEmojiInfo();

        //fetch the suggested emoji list
        nativeFetchCustomEmojis(val.toLowerCase(Core.getCurrentLocale()), custom_emojis);
        _emojiWordMapping.clear();
        int i = 0;
        for (; i < kNumOfCustomEmojis; ++i) {
            //If none char was found, break
            String  cur_emojis = custom_emojis[i].getEmoji();
            if (cur_emojis.isEmpty())
                break;

            String emoji_text = "";
            // Groups are separated by spaces and code points by "___". For example,
            // "U+AAAA___U+BBBB" becomes two code points joined into one string, and separate
            // groups are concatenated. A malformed code throws NumberFormatException out of this
            // method.
            String[] characters = cur_emojis.split(" ");
            for (String ch : characters) {
                //hex string looks like "U+1F61F" and the hex string split with "___", if it is a one character emoji, split will return only
                //one word. In order to call Integer.decode() function to get the int value, do the proper parsed
                String[] hex = ch.split("___");
                int length = hex.length;
                for (int j = 0; j < length; ++j) {
                    hex[j] = hex[j].replace("U+", "0x");
                }
                int[] codes = new int[length];
                for (int j = 0; j < length; ++j) {
                    codes[j] = Integer.decode(hex[j]);
                }
                String single_emoji = new String(codes, 0, length);
                emoji_text += single_emoji;
            }

            _emojis.get(i).setText(emoji_text);
            // The map is keyed by emoji text, so two suggestions that give the same emoji keep
            // only the later word.
            _emojiWordMapping.put(emoji_text, custom_emojis[i].getWord());

            int start_index = custom_emojis[i].getStartIndex();
            int end_index = custom_emojis[i].getEndIndex();
            // The index span becomes the button tag, which the click handler uses as its extra
            // word count.
            _emojis.get(i).setTag(end_index - start_index);
        }

        //Set the left emoji floating area(s) to ""
        while (i < kNumOfCustomEmojis) {
            _emojis.get(i).setText("");
            ++i;
        }
    }

    private static void resetEmojiToolbar() {
        for (int i = 0; i < kNumOfCustomEmojis; ++i) {
            _emojis.get(i).setText("");
        }
    }

    /**
     * Counts code points rather than bytes, and does not count a zero-width joiner or the code
     * point right after it. "ab" gives 2, and A + joiner + B gives 1; a surrogate pair counts
     * once.
     */
    private static int UTF8Length(CharSequence string) {
        String  s = (string instanceof String ? (String)string : string.toString());
        boolean skip = false;
        int     count = 0;

        int     length = string.length();
        int     idx = 0;
        while (idx < length) {
            int cp = s.codePointAt(idx);
            if (skip)
                skip = false;
            else if (cp == kZeroWidthJoiner)
                skip = true;
            else
                ++count;

            idx += Character.charCount(cp);
        }
        return count;
    }

    /**
     * Stores the text and reports it to native code with its UTF8Length. When the emoji bar is on,
     * it refreshes the suggestions from the last kNumOfWordsToFetch words; empty text clears the
     * buttons first.
     */
    private static void textDidChange(String text) {
        _text = text;
        nativeTextDidChange(text, UTF8Length(text));

        if (_emojiToolbarVisible) {
            if (text.isEmpty())
                resetEmojiToolbar();
            UpdateEmojiToolbar(nativeGetLastWords(text, kNumOfWordsToFetch));
        }
    }
    private static void updateKeyboard() {
        Core.logd("KeyboardManager.updateKeyboard");
        // Any height above 0 counts as docked, and 0 as undocked.
        if (_status.getHeight() > 0)
            EventManager.instance().postIxNote(kKeyboardDockedNote);
		else
			EventManager.instance().postIxNote(kKeyboardUndockedNote);
        nativeRefreshTextPosition();
    }

    /**
     * The configuration is read when the runnable runs, so several queued updates all apply the
     * newest one. A fragment that is not yet resumed picks it up later in onResume.
     */
    private static void queueKeyboardUpdate() {
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if (_fragmentManager == null)
                    return;

                KeyboardFragment    keyboardFragment =
                        (KeyboardFragment)_fragmentManager.findFragmentByTag(kKeyboardFragmentTag);
                if (keyboardFragment != null && keyboardFragment.isResumed())
                    keyboardFragment.updateConfiguration(_configuration);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Native wrappers
    ///////////////////////////////////////////////////////////////////////////////////////////
    private static native void                          nativeTextDidChange(String text, int length);
    private static native boolean                       nativeUpdateKeyboardResult(String update, String source, int idxStart, int idxEnd);
    private static native boolean                       nativeAllowShowSuggestions();
    private static native void                          nativeSetKeyboardResult(String text, int button);
    private static native void                          nativeRefreshTextPosition();

    private static native int                           nativeNumberOfCustomEmojis();
    private static native int                           nativeNumberOfWordsToFetch();
    private static native String                        nativeGetLastWords(String text, int n);
    /**
     * The caller reads the results back from the array it passes, whose length is
     * kNumOfCustomEmojis.
     */
    private static native void                          nativeFetchCustomEmojis(String text, CustomEmojiInfo[] custom_emojis);
    private static native void                          nativeLogEmojiWords(String word, String new_word, String last_word, String updated_text);
    private static native void                          nativeShowEmojiPalette(boolean show_palette);
}
