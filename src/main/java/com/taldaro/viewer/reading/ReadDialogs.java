/*
 * Static helpers for gating reading. One checks whether a page lies past the book's readable end.
 * Three others build dialogs whose buttons post an event on the bus and then dismiss. For Poly
 * users, the subscribe and upgrade dialogs use the confirm label on the left button and hide the
 * notice view.
 */
package com.taldaro.viewer.reading;

import android.content.Context;
import android.view.View;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookActivity;
import com.taldaro.viewer.ResourceIds;
import com.taldaro.viewer.model.ViewerModels;
import com.taldaro.viewer.page.ViewState;
import com.zalrolix.dialogs.BookActionDialog;
import com.zalrolix.dialogs.ChoiceDialog;
import com.zalrolix.payload.Codes;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.util2.ClientUtils;

public class ReadDialogs {
	public static boolean isPageLocked(Context context, int page, int endPage) {
		ViewState viewState = ViewState.getInstance(context);
		// Reads as (single page and endPage < page) or (spread and endPage <
		// getRightPage(page+1)). Example, single page with endPage 20: page 21 is locked, page 20
		// is not.
		return viewState.isSinglePage() && endPage < page || !viewState.isSinglePage() && endPage < viewState.getRightPage(page+1);
	}

	public static void showListeningDialog(Context context, int type, Book book, String cover, int mode) {
		BookActionDialog dlg = new BookActionDialog(context, type, book, cover, mode);
		dlg.setFirstListener((dialog, which) -> {
			EventBus.post(new ViewerModels.Span(0, -1));
			dialog.dismiss();
		});
		// The cover button casts context to BookActivity, so any other Context throws
		// ClassCastException.
		dlg.setCoverListener((dialog, which) -> ((BookActivity) context).finish());
		dlg.show();
	}

	public static void showSubscribeDialog(Context context) {
		boolean subscribe = ClientUtils.isPolyUser(User.get(context));
		int coverMsg = ResourceIds.StringIds.subscribe_title;
		int finishMsg = ResourceIds.StringIds.subscribe_message;
		int leftText = subscribe ? ResourceIds.StringIds.confirm : ResourceIds.StringIds.subscribe_action;
		int rightText = ResourceIds.StringIds.subscribe_dismiss;

		ChoiceDialog dlg = new ChoiceDialog(context, coverMsg, finishMsg);
		// The left (negative) button posts Codes.Pending and the right (positive) button posts
		// Codes.Nothing.
		dlg.setNegativeButton(leftText, (dialog, which) -> {
			EventBus.post(new Codes.Pending());
			dialog.dismiss();
		});
		dlg.setPositiveButton(rightText, (dialog, which) -> {
			EventBus.post(new Codes.Nothing());
			dialog.dismiss();
		});
		if (subscribe) {
			// Poly users do not see the notice view.
			dlg.findViewById(ResourceIds.ViewIds.dialog_notice).setVisibility(View.GONE);
		}
		dlg.show();
	}

	public static void showUpgradePrompt(Context context, boolean fromTeacher) {
		boolean subscribe = ClientUtils.isPolyUser(User.get(context));
		int coverMsg = ResourceIds.StringIds.upgrade_title;
		// ReadAnalyzer passes true in blind mode. On its Poly-user path it passes the current
		// blind flag, which that path only reaches when the flag is false.
		int finishMsg = fromTeacher ? ResourceIds.StringIds.upgrade_message_blind : ResourceIds.StringIds.upgrade_message;
		int leftText = subscribe ? ResourceIds.StringIds.confirm : ResourceIds.StringIds.upgrade_action;
		int rightText = ResourceIds.StringIds.upgrade_dismiss;

		ChoiceDialog dlg = new ChoiceDialog(context, coverMsg, finishMsg);
		dlg.setNegativeButton(leftText, (dialog, which) -> {
			EventBus.post(new Codes.Pending());
			dialog.dismiss();
		});
		dlg.setPositiveButton(rightText, (dialog, which) -> {
				// The positive button posts the same Span(0, -1) as the listening dialog's first
				// button.
				EventBus.post(new ViewerModels.Span(0, -1));
			dialog.dismiss();
		});
		if (subscribe) {
			dlg.findViewById(ResourceIds.ViewIds.dialog_notice).setVisibility(View.GONE);
		}
		dlg.show();
	}
}
