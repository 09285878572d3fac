/*
 * Lets one optional listener see each key before the input method does. If the listener returns
 * true, the key stops there; otherwise, or with no listener set, the normal EditText handling
 * runs.
 */
package com.mz.jix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that lets a listener see keys, such as back, before the input method does.
 */
public class CustomEditText extends EditText {
    interface IKeyPreImeListener {
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    private IKeyPreImeListener _keyPreImeListener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setKeyPreImeListener(IKeyPreImeListener listener) {
        _keyPreImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // A true result claims the key, so neither the input method nor the default handling sees
        // it.
        if (_keyPreImeListener != null && _keyPreImeListener.onKeyPreIme(keyCode, event))
            return true;
        return super.onKeyPreIme(keyCode, event);
    }
}
