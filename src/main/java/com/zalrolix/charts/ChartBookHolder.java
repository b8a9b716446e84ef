/*
 * Book cell used inside chart rows, built on BookViewHolder. It binds a book together with an
 * expiry flag, names ChartActivity as its parent and sizes its cover from ChartRow cell metrics. A
 * long press opens the delete dialog for certain statuses.
 */
package com.zalrolix.charts;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrolix.charts.grid.ChartRow;
import com.zalrolix.bookshelf.item.BookViewHolder;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.util.DeleteBookDialog;

public class ChartBookHolder extends BookViewHolder implements View.OnClickListener {

    public ChartBookHolder(Context context, View view) {
        super(context, view);
    }

    @Override
    public boolean onLongClick(View view) {
        // Only statuses 4, 5 and 6 open the delete dialog, but the long press is consumed in every
        // case.
        if (book != null
                && (book.status == 4
                || book.status == 5
                || book.status == 6)) {
            new DeleteBookDialog(context, book, false).show();
        }
        return true;
    }

    public void bindBook(Book item) {
        // The book counts as expired when expire_time is earlier than the current time in
        // milliseconds.
        super.bind(item, item.expire_time < System.currentTimeMillis());
        setParentName(ChartActivity.class.getName());
    }

    public String getBookId() {
        // Reads the inherited book field, so bindBook has to run first.
        return book.bid;
    }

    public void applyCoverSize(ChartRow.CellMetrics metrics) {
        // The cover takes its exact width and height from the row's cell metrics.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)cover.getLayoutParams();
        params.width = metrics.cellWidth;
        params.height = metrics.cellHeight;
        cover.setLayoutParams(params);
    }

}
