/*
 * Sets up its whole window in the constructor, so callers only need to show and dismiss it.
 */
package com.zalrolix.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Title-less dialog that shows only a spinning progress indicator on a transparent window.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        // Must come before setContentView, because Android refuses window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        // Touches outside do not close it. The back key still can, since the dialog stays
        // cancelable.
        setCanceledOnTouchOutside(false);
        // Colour 0 is fully transparent, so only the spinner is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
}
