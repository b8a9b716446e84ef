/*
 * Two-button choice dialog with a title and a message, which neither the back key nor an outside
 * touch can close. Each button passes its view id to the caller's listener and does not dismiss
 * the dialog, so the listener, which receives the dialog, has to close it. The buttons do nothing
 * until setPositiveButton or setNegativeButton is called.
 */
package com.zalrolix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zalrolix.config.AppResources;

public class ChoiceDialog extends Dialog {

	public ChoiceDialog(final Context context, final int title, final int message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.Layouts.dialogChoice);

		setCanceledOnTouchOutside(false);
		setCancelable(false);
		// Colour 0 is transparent, so the layout supplies the visible frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		((TextView) findViewById(AppResources.Ids.choiceTitle)).setText(title);
		((TextView) findViewById(AppResources.Ids.choiceMessage)).setText(message);
	}

	private void onPositiveClicked(@Nullable final OnClickListener listener, final View view) {
		notifyClick(view.getId(), listener);
	}

	private void onNegativeClicked(@Nullable final OnClickListener listener, final View view) {
		notifyClick(view.getId(), listener);
	}

	/**
	 * The clicked view id stands in for the "which" argument, and a null listener makes the click
	 * a no-op.
	 */
	private void notifyClick(final int id, @Nullable final OnClickListener listener) {
		if (listener != null) {
			listener.onClick(this, id);
		}
	}

	public void setPositiveButton(@StringRes final int resId, final OnClickListener listener) {
		final Button button = (Button) this.findViewById(AppResources.Ids.buttonPrimary);
		button.setText(resId);
		button.setOnClickListener(view -> onPositiveClicked(listener, view));
	}

	/**
	 * Calling this again replaces both the label and the earlier listener.
	 */
	public void setNegativeButton(@StringRes final int resId, final OnClickListener listener) {
		final Button button = (Button) this.findViewById(AppResources.Ids.buttonSecondary);
		button.setText(resId);
		button.setOnClickListener(view -> onNegativeClicked(listener, view));
	}
}
