/*
 * Message dialog whose constructors either use the default message layout, through setMessage, or
 * use a caller-supplied layout. Optional primary and secondary buttons reveal a shared button row
 * and pass their view id to the caller's listener without dismissing. dismissAfter schedules an
 * automatic close.
 */
package com.zalrolix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zalrolix.config.AppResources;

public class MessageDialog extends Dialog {

	public MessageDialog(final Context context, final String message) {
		super(context);
		setMessage(message);
	}

	public MessageDialog(final Context context, final int resId) {
		super(context);
		setMessage(context.getString(resId));
	}

	/**
	 * The icon is set after setMessage because the layout holding the icon view is inflated inside
	 * setMessage.
	 */
	public MessageDialog(final Context context, final int icon, final int resId) {
		super(context);
		setMessage(context.getString(resId));
		((ImageView) findViewById(AppResources.Ids.icon)).setImageResource(icon);
	}

	/**
	 * The given layout must contain the message view; because its decor then exists, later
	 * setMessage calls only change the text.
	 */
	public MessageDialog(final Context context, final int layoutId, final String message) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		setCanceledOnTouchOutside(true);

		((TextView) findViewById(AppResources.Ids.message)).setText(message);
	}

	/**
	 * A delayed dismiss may run after the window has gone, which makes dismiss throw; the error is
	 * only printed.
	 */
	private void dismissSafely() {
		try {
			dismiss();
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void onPrimaryClicked(@Nullable final OnClickListener listener, final View view) {
		notifyListener(view.getId(), listener);
	}

	private void onSecondaryClicked(@Nullable final OnClickListener listener, final View view) {
		notifyListener(view.getId(), listener);
	}

	/**
	 * The view id is passed as the "which" argument, and a null listener is ignored.
	 */
	private void notifyListener(final int id, @Nullable final OnClickListener listener) {
		if (listener != null) {
			listener.onClick(this, id);
		}
	}

	public void setMessage(final String message) {
		// The first call, from a constructor, sets the message layout. The window feature can only
		// be requested before content is set, so a later call only changes the text.
		if (getWindow().peekDecorView() == null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(AppResources.Layouts.dialogMessage);
			setCanceledOnTouchOutside(true);
		}

		((TextView) findViewById(AppResources.Ids.message)).setText(message);
	}

	/**
	 * The duration is in milliseconds and is posted on the message view's handler; the dialog is
	 * returned so the call can be chained with show.
	 */
	public MessageDialog dismissAfter(final long duration) {
		findViewById(AppResources.Ids.message).postDelayed(
			() -> dismissSafely(),
			duration
		);
		return this;
	}

	/**
	 * Showing either button also makes the whole button row visible.
	 */
	public void setPrimaryButton(@StringRes final int resId, final OnClickListener listener) {
		final Button btnPrimary = findViewById(AppResources.Ids.buttonPrimary);
		final View layoutButtons = findViewById(AppResources.Ids.buttonLayout);

		btnPrimary.setText(resId);
		btnPrimary.setOnClickListener(view -> onPrimaryClicked(listener, view));
		layoutButtons.setVisibility(View.VISIBLE);
	}

	public void setSecondaryButton(@StringRes final int resId, final OnClickListener listener) {
		final Button btnSecondary = findViewById(AppResources.Ids.buttonSecondary);
		final View layoutButtons = findViewById(AppResources.Ids.buttonLayout);

		btnSecondary.setText(resId);
		btnSecondary.setOnClickListener(view -> onSecondaryClicked(listener, view));
		layoutButtons.setVisibility(View.VISIBLE);
	}
}
