/*
 * Builds its layout in code, a vertical LinearLayout holding a title TextView and a horizontal
 * ProgressBar, and shows it without a window title; callers move the bar with setProgress.
 */
package com.taldaro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dialog with a title line above a horizontal progress bar that runs from 0 to max.
 */
public class ProgressDialog extends Dialog {

    private final ProgressBar progressBar;

    public ProgressDialog(Context context, String title, int max) {
        super(context);
        // This has to come before setContentView, since Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This is 24 dp in pixels: at density 2.0 it is 48 px, and the gap above the bar is half
        // of that, 24 px.
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        layout.addView(titleView);

        // Passing progressBarStyleHorizontal as the style attribute gives a determinate bar
        // instead of the default spinner.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(max);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding / 2;
        layout.addView(progressBar, params);

        setContentView(layout);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
