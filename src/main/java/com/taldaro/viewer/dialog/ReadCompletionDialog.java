/*
 * Builds a titleless rating dialog whose confirm button sends the star count through
 * BookApi.markScored, closes the dialog and posts a Codes.Pending event on the bus.
 */
package com.taldaro.viewer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.RatingBar;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.R;
import com.zalrolix.api.auth.BookApi;
import com.zalrolix.payload.Codes;

/**
 * Shown to a poly user who has read the book through and reached its last open page: asks for a
 * star rating (1 to 5). Confirming stores the rating as the book's score (BookApi.markScored,
 * which also lets the stage pass) and closes the reader.
 */
public class ReadCompletionDialog extends Dialog {

    public ReadCompletionDialog(Context context, final String bid) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_read_completion);
        // A touch outside does not close the dialog, but back still can, since the dialog stays
        // cancelable.
        setCanceledOnTouchOutside(false);
        // A color of 0 is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        final RatingBar rating = findViewById(R.id.read_completion_rating);
        findViewById(R.id.read_completion_confirm).setOnClickListener(view -> {
            // Rounding and then raising to 1 means 2.5 stars becomes 3, and a rating of 0 becomes
            // 1.
            int stars = Math.max(1, Math.round(rating.getRating()));
            BookApi.markScored(getContext(), bid, stars);
            dismiss();
            EventBus.post(new Codes.Pending());
        });
    }
}
