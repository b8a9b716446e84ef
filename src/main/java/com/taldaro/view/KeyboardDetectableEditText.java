/*
 * An edit field that tells a listener when the back key is released, before the input method
 * handles that key; the listener is set with setOnKeyboardDismissListener.
 */
package com.taldaro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that reports when the back key closes the soft keyboard.
 */
public class KeyboardDetectableEditText extends AppCompatEditText {

    public interface OnKeyboardDismissListener {
        void onKeyboardDismissed();
    }

    /**
     * Null until set; with no listener the key passes through unchanged.
     */
    private OnKeyboardDismissListener keyboardDismissListener;

    public KeyboardDetectableEditText(Context context) {
        super(context);
    }

    public KeyboardDetectableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardDetectableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyboardDismissListener(OnKeyboardDismissListener listener) {
        keyboardDismissListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The IME still handles the key and hides itself; the listener is only told about it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && keyboardDismissListener != null) {
            keyboardDismissListener.onKeyboardDismissed();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
