/*
 * Shows an action prompt over a blurred cover image, set up by a type code and an optional mode.
 * setup chooses the layout, sends close, cancel and cover clicks to dismiss, fills in the texts
 * for type 2 (audio) or type 4 (storage), and loads the cover file into the blurred background.
 * Callers can attach listeners for the first button and the cover, and each listener is handed the
 * clicked view id. Every dismissal, by any route, posts a Codes.Range event carrying the type and
 * mode.
 */
package com.zalrolix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.taldaro.event.EventBus;
import com.taldaro.common.util.AppUtils;
import com.taldaro.wrapper.Baskia;
import com.zalrolix.config.AppResources;
import com.zalrolix.payload.Codes;
import com.zalrolix.rest.response.dao.Book;

import java.io.File;

public class BookActionDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

	private Book book;
	private int dialogType;
	private int mode;
	private ImageView coverView;

	/**
	 * Leaves book null and mode 0; type 2 reads a field of book, so type 2 needs the other
	 * constructor.
	 */
	public BookActionDialog(final Context context, final int type, final String cover) {
		super(context, AppResources.Styles.bookActionDialog);

		setup(context, type, cover);
	}

	public BookActionDialog(final Context context, final int type, final Book book, final String cover, final int mode) {
		super(context, AppResources.Styles.bookActionDialog);

		this.book = book;
		this.mode = mode;

		// book and mode must be assigned before setup, because setup reads mode to pick the layout
		// and reads book for type 2.
		setup(context, type, cover);
	}

	private void setup(final Context context, final int type, final String cover) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The large layout is used only on a large screen when mode is nonzero.
		setContentView((AppUtils.isLargeScreen(context) && mode != 0) ? AppResources.Layouts.dialogBookActionLarge : AppResources.Layouts.dialogBookAction);
		setCanceledOnTouchOutside(false);
		// Colour 0 is fully transparent, so only the layout's own background shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		final ImageView blurredCover = (ImageView) findViewById(AppResources.Ids.blurredCover);
		final View actionButtonLayout = findViewById(AppResources.Ids.actionButtonLayout);

		coverView = (ImageView) findViewById(AppResources.Ids.actionCover);
		final TextView textDescription = (TextView) findViewById(AppResources.Ids.actionDescription);
		final TextView textActionName = (TextView) findViewById(AppResources.Ids.actionName);
		final TextView textActionCaption = (TextView) findViewById(AppResources.Ids.actionCaption);

		coverView.setVisibility(AppUtils.isLargeScreen(context) ? View.VISIBLE : View.GONE);
		// Until setCoverListener replaces it, a cover click dismisses the dialog.
		coverView.setOnClickListener(this);

		findViewById(AppResources.Ids.actionCover).setOnClickListener(this);
		findViewById(AppResources.Ids.actionClose).setOnClickListener(this);
		findViewById(AppResources.Ids.actionCancel).setOnClickListener(this);

		this.setOnDismissListener(this);

		// Any type other than 2 or 4 keeps the texts as the layout inflates them.
		switch (type) {
			case 2: {
				textDescription.setText(AppResources.Strings.audioDescription);
				textActionName.setText(AppResources.Strings.audioAction);
				textActionName.setTypeface(ResourcesCompat.getFont(context, AppResources.FontIds.primary));
				// The runtime is divided by 60 before formatting, so 3600 becomes 60.
				textActionCaption.setText(context.getString(AppResources.Strings.audioRuntime, book.s2_audio_runtime / 60));

				// A nonzero mode shows the action buttons and hides close; mode 0 does the
				// reverse.
				if (mode != 0) {
					actionButtonLayout.setVisibility(View.VISIBLE);
					findViewById(AppResources.Ids.actionClose).setVisibility(View.GONE);
				} else {
					actionButtonLayout.setVisibility(View.GONE);
					findViewById(AppResources.Ids.actionClose).setVisibility(View.VISIBLE);
				}
				break;
			}
			case 4: {
				textDescription.setText(AppResources.Strings.storageDescription);
				textActionName.setText(AppResources.Strings.storageAction);
				textActionName.setTypeface(ResourcesCompat.getFont(context, (AppUtils.isLargeScreen(context)) ? AppResources.FontIds.primary : AppResources.FontIds.secondary));
				// INVISIBLE rather than GONE keeps the caption's space in the layout.
				textActionCaption.setVisibility(View.INVISIBLE);
				break;
			}
		}

		// Kept for the event posted in onDismiss.
		dialogType = type;
		// Passing a null cover path to File throws NullPointerException.
		Baskia.loadImage(context, blurredCover, new File(cover));
	}

	private void onFirstClicked(@Nullable final OnClickListener listener, final View view) {
		notifyListener(view.getId(), listener);
	}

	private void onCoverClicked(@Nullable final OnClickListener listener, final View view) {
		notifyListener(view.getId(), listener);
	}

	/**
	 * The first button has no listener until this is called, and clicking it does not dismiss the
	 * dialog by itself.
	 */
	public void setFirstListener(final OnClickListener listener) {
		((Button) findViewById(AppResources.Ids.actionFirst)).setOnClickListener(
			view -> onFirstClicked(listener, view)
		);
	}

	public void notifyListener(final int id, @Nullable final OnClickListener listener) {
		if (listener != null) {
			listener.onClick(this, id);
		}
	}

	public void setCoverListener(final OnClickListener listener) {
		// Replaces the dismiss-on-click listener, so the cover then only notifies the listener.
		coverView.setOnClickListener(view -> onCoverClicked(listener, view));
	}

	@Override
	public void onClick(final View v) {
		dismiss();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// Runs after any dismissal, including ones triggered from code, so one event is posted per
		// dismissal.
		EventBus.post(new Codes.Range(dialogType, mode));
	}
}
