/*
 * Static helpers that check whether a text value is non-empty or is one of three fixed client IDs,
 * and show the non-empty result on an EditText by swapping its background drawable and error text.
 * The validate methods check a value once and return the result. The watcher methods attach a
 * TextWatcher that runs the same check after every edit. Every check goes through isNotEmpty, so
 * changing MIN_LENGTH changes all of them.
 */
package com.zalrolix.auth;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

import com.taldaro.zalrolix.R;
import com.zalrolix.util2.ClientUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class InputValidator {
    private static final int MIN_LENGTH = 1;
    private static final int MAX_LENGTH = 20;
    /**
     * Built once at class load from the three ClientUtils fields, so it holds whatever those
     * fields contain at that moment; lookups are exact, case-sensitive string matches.
     */
    private static final Set<String> ALLOWED_VALUES = new HashSet<>(
            Arrays.asList(ClientUtils.cdiClientId,
                    ClientUtils.polyClientId,
                    ClientUtils.ipfClientId));

    /**
     * Null counts as length 0, so with MIN_LENGTH 1 both null and "" return false, while " "
     * returns true because whitespace is not trimmed.
     */
    public static boolean isNotEmpty(String text) {
        return ((text == null) ? 0 : text.length()) >= MIN_LENGTH;
    }

    /**
     * The value checked is passed in separately, so it need not match the field's current text. A
     * valid value clears any earlier error and restores the normal background, and an empty one
     * sets both the message and the error background.
     */
    public static boolean validateField(Context context, EditText input, String value) {
        boolean valid = isNotEmpty(value);
        if (valid) {
            input.setError(null);
            input.setBackgroundResource(R.drawable.common_input_bg);
        } else {
            input.setError(context.getString(R.string.auth_empty));
            input.setBackgroundResource(R.drawable.common_input_error_bg);
        }
        return valid;
    }

    /**
     * Returns false for any value that is not exactly one of the three IDs.
     */
    public static boolean isAllowedValue(String value) {
        return ALLOWED_VALUES.contains(value);
    }

    /**
     * Same check, view updates and return value as validateField.
     */
    public static boolean validateFieldInput(Context context, EditText input, String value) {
        boolean valid = isNotEmpty(value);
        if (valid) {
            input.setError(null);
            input.setBackgroundResource(R.drawable.common_input_bg);
        } else {
            input.setError(context.getString(R.string.auth_empty));
            input.setBackgroundResource(R.drawable.common_input_error_bg);
        }
        return valid;
    }

    /**
     * Same check, view updates and return value as validateField.
     */
    public static boolean validateFieldText(Context context, EditText input, String value) {
        boolean valid = isNotEmpty(value);
        if (valid) {
            input.setError(null);
            input.setBackgroundResource(R.drawable.common_input_bg);
        } else {
            input.setError(context.getString(R.string.auth_empty));
            input.setBackgroundResource(R.drawable.common_input_error_bg);
        }
        return valid;
    }

    /**
     * Unlike validateField, this watcher never sets an error message on empty text; it only swaps
     * the background. Once text is typed back in, it clears an error that a validate call set
     * earlier.
     */
    public static void addNotEmptyWatcher(final EditText field) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isNotEmpty(editable.toString())) {
                    field.setError(null);
                    field.setBackgroundResource(R.drawable.common_input_bg);
                } else {
                    field.setBackgroundResource(R.drawable.common_input_error_bg);
                }
            }
        });
    }

    /**
     * Behaves the same as addNotEmptyWatcher.
     */
    public static void addRequiredWatcher(final EditText field) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isNotEmpty(editable.toString())) {
                    field.setError(null);
                    field.setBackgroundResource(R.drawable.common_input_bg);
                } else {
                    field.setBackgroundResource(R.drawable.common_input_error_bg);
                }
            }
        });
    }

    /**
     * Sets the typeface once, when the watcher is attached, then adds the same empty-text watcher
     * as addRequiredWatcher.
     */
    public static void addFontAndRequiredWatcher(final EditText field, Context context) {
        field.setTypeface(ResourcesCompat.getFont(context, R.font.notokr_demilight));
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isNotEmpty(editable.toString())) {
                    field.setError(null);
                    field.setBackgroundResource(R.drawable.common_input_bg);
                } else {
                    field.setBackgroundResource(R.drawable.common_input_error_bg);
                }
            }
        });
    }
}
