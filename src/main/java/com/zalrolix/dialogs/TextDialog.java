/*
 * Titleless dialog for a text message that closes on an outside touch, built from its own text
 * layout. The setters return the dialog for chaining, and the launcher creates, fills and shows
 * one in a single call.
 */
package com.zalrolix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.zalrolix.config.AppResources;

public class TextDialog extends Dialog {

	public TextDialog(final Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.Layouts.dialogText);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Takes a string resource id, whereas setMessage takes literal text.
	 */
	public TextDialog setMessageRes(final int messageRes) {
		final TextView textView = (TextView) this.findViewById(AppResources.Ids.message);
		textView.setText(messageRes);
		return this;
	}

	public TextDialog setMessage(final String message) {
		final TextView textView = (TextView) this.findViewById(AppResources.Ids.message);
		textView.setText(message);
		return this;
	}

	/**
	 * Each call creates a new dialog that nothing else references, so only the user can close it.
	 */
	public static class TextDialogLauncher {
		public static void showMessageRes(final Context context, final int messageRes) {
			new TextDialog(context)
				.setMessageRes(messageRes)
				.show();
		}

		public static void showMessage(final Context context, final String message) {
			new TextDialog(context)
				.setMessage(message)
				.show();
		}
	}
}
