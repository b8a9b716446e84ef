/*
 * Lays out chart rows in a RecyclerView as 2n+1 items for n rows: a start item, then each row
 * followed by a connector, with the final even position used as the end item. Rows are found by
 * position/2, and books are found by id through ChartRow.containsBook. Partial updates call
 * notifyItemChanged with a payload, which is a download status, a download progress or a
 * MarkerUpdate. The payload overload of onBindViewHolder forwards each payload to the ChartRow
 * already bound to that holder instead of rebuilding its cells.
 */
package com.zalrolix.charts;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.common.util.AppUtils;
import com.taldaro.event.download.state.DownloadProgressEvent;
import com.taldaro.event.download.state.DownloadStatusEvent;
import com.taldaro.zalrolix.R;
import com.zalrolix.bookshelf.BookListHelper;
import com.zalrolix.bookshelf.adapter.BookshelfAdapter.MarkerUpdate;
import com.zalrolix.charts.grid.ChartRow;
import com.zalrolix.rest.delivery.MdrDTO;
import com.zalrolix.rest.response.dao.Book;

import java.util.ArrayList;
import java.util.List;

public class ChartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_START = 0;
    private static final int TYPE_ROW = 1;
    private static final int TYPE_CONNECT = 2;
    private static final int TYPE_END = 3;

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ChartRow> rows;

    public ChartAdapter(Context context, ArrayList<ChartRow> rows) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.rows = rows;
    }

    /**
     * True for position 2n, the end item when there are n rows.
     */
    private boolean isLastPosition(int position) {
        return position+1 == getItemCount();
    }

    /**
     * Odd positions are rows; position 0 and the last position are tested before this in
     * getItemViewType.
     */
    private boolean isRowPosition(int position) {
        return position % 2 == 1;
    }

    private boolean isStartPosition(int position) {
        return position == 0;
    }

    /**
     * Finds the row with containsBook, then matches bid ignoring case; returns null when no row
     * holds the id.
     */
    private Book findBook(String bookId) {
        if (rows != null && rows.size() > 0) {
            for (int idx = 0; idx < rows.size(); idx++) {
                if (rows.get(idx).containsBook(bookId)) {
                    for (Book book: rows.get(idx).books) {
                        if (book.bid.equalsIgnoreCase(bookId))
                            return book;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps a row position to its row, e.g. position 5 to the row at index 2; returns null past the
     * end.
     */
    private ChartRow rowForPosition(int position) {
        if (rows != null && rows.size() > (position / 2)) {
            return rows.get(position / 2);
        }
        else {
            return null;
        }
    }

    /**
     * Returns 2*index+1 for the first row holding the id, or -1 when none does.
     */
    private int positionOf(String bookId) {
        if (rows != null && rows.size() > 0) {
            for (int idx = 0; idx < rows.size(); idx++) {
                if (rows.get(idx).containsBook(bookId))
                    return idx*2+1;
            }
        }
        return -1;
    }

    /**
     * Hands the matching Book to applyCachedInfo; no redraw is requested here.
     */
    public void openBook(String bookId) {
        Book book = findBook(bookId);
        if (book != null) {
            BookListHelper.applyCachedInfo(context, book);
        }
    }

    @Override
    public int getItemCount() {
        // With n rows the list holds the start item, n rows, n-1 connectors and the end item; an
        // empty list still shows the start item, which then displays the empty message.
        return rows != null? rows.size()*2+1 : 0;
    }

    // Position 0 is the start item, odd positions are chart rows, the even ones between them
    // are connectors and the last position is the end item.
    @Override
    public int getItemViewType(int position) {
        if (isStartPosition(position))
            return TYPE_START;
        else if (isLastPosition(position))
            return TYPE_END;
        else if (isRowPosition(position))
            return TYPE_ROW;
        else
            return TYPE_CONNECT;
    }

    public void notifyStageChanged(MdrDTO.StageComplete complete) {
        int position = positionOf(complete.bid);
        // A found row always has an odd position, so position > 0 filters out only the -1
        // not-found result.
        if (position > 0) {
            notifyItemChanged(position, new MarkerUpdate(complete.bid, complete.stage));
        }
    }

    /**
     * Swaps the list reference without requesting a redraw.
     */
    public void setRows(ArrayList<ChartRow> rows) {
        this.rows = rows;
    }

    public void notifyProgress(DownloadProgressEvent item) {
        int position = positionOf(item.bookId);
        if (position > 0)
            notifyItemChanged(position, item);
    }

    public void notifyStatusChanged(String bookId, int newStatus) {
        int position = positionOf(bookId);
        if (position > 0)
        notifyItemChanged(position, new DownloadStatusEvent(bookId, newStatus));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The view type and the holder class both have to match, so a holder of another class for
        // that position is left unchanged.
        if (getItemViewType(position) == TYPE_ROW && holder instanceof ChartRowHolder) {
            ChartRow row = rowForPosition(position);
            ((ChartRowHolder)holder).bind(context, inflater, row);
        }
        else if (getItemViewType(position) == TYPE_START && holder instanceof ChartStartHolder) {
            ((ChartStartHolder)holder).bindState(context, rows);
        }
        else if (getItemViewType(position) == TYPE_CONNECT && holder instanceof ChartMessageHolder) {
            ((ChartMessageHolder)holder).showMessage(context, position);
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The end item reuses ChartMessageHolder with isLastUnit true, so it shows no message; any
        // unknown type falls back to a row holder.
        switch (viewType) {
            case TYPE_START:
                return new ChartStartHolder(inflater.inflate(R.layout.reading_chart_item_start, parent, false));
            case TYPE_CONNECT:
                return new ChartMessageHolder(inflater.inflate(R.layout.reading_chart_item_connect, parent, false), false);
            case TYPE_END:
                return new ChartMessageHolder(inflater.inflate(R.layout.reading_chart_item_end, parent, false), true);
            case TYPE_ROW:
            default:
                return new ChartRowHolder(inflater.inflate(R.layout.reading_chart_item_row, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With no payload this does a full bind; otherwise only a ChartRowHolder reacts, sending
        // each queued payload by its type to the row it last bound, so its cells are updated
        // without being recreated.
        if (payloads.size() == 0) {
            onBindViewHolder(holder, position);
        }
        else {
            if (holder instanceof  ChartRowHolder) {
                for (Object payload: payloads) {
                    if (payload instanceof DownloadStatusEvent)
                        ((ChartRowHolder)holder).onStatus((DownloadStatusEvent) payload);
                    else if (payload instanceof DownloadProgressEvent)
                        ((ChartRowHolder)holder).onProgress((DownloadProgressEvent) payload);
                    else if (payload instanceof MarkerUpdate)
                        ((ChartRowHolder)holder).onStage((MarkerUpdate) payload);
                }
            }
        }
    }

    private static class ChartRowHolder extends RecyclerView.ViewHolder {
        /**
         * The row last bound; it is null until bind runs, and the event methods do nothing before
         * that.
         */
        private ChartRow row;
        private ViewGroup rowContainer;

        public ChartRowHolder(View itemView) {
            super(itemView);
            rowContainer = itemView.findViewById(R.id.reading_chart_row);
        }

        public void bind(Context context, LayoutInflater inflater, ChartRow item) {
            if (rowContainer != null) {
                // Holders are recycled, so the previous row's cells are removed before
                // populateCells adds the new row's cells.
                rowContainer.removeAllViews();

                row = item;
                row.populateCells(context, inflater, rowContainer);
            }
        }

        public void onProgress(DownloadProgressEvent event) {
            if (row != null) {
                row.dispatchProgress(event);
            }
        }

        public void onStatus(DownloadStatusEvent event) {
            if (row != null) {
                row.dispatchStatus(event);
            }
        }

        public void onStage(MarkerUpdate update) {
            if (row != null) {
                row.dispatchShelfChange(update);
            }
        }
    }

    private static class ChartStartHolder extends RecyclerView.ViewHolder {
        private TextView emptyView;
        private LinearLayout layout;
        private ImageView line;

        public ChartStartHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.chart_start_layout);
            line = itemView.findViewById(R.id.chart_start_line);
            emptyView = itemView.findViewById(R.id.chart_empty);
        }

        /**
         * Only whether rows is null or empty is read here.
         */
        public void bindState(Context context, ArrayList rows) {
            if (rows == null || rows.isEmpty()) {
                ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
                // For an empty chart, the start item is stretched to the screen height minus the
                // status bar, the navigation bar and the header, so the empty message fills the
                // visible area.
                layoutParams.height = AppUtils.getScreenHeight(context) - AppUtils.getStatusBarHeight(context) - AppUtils.getNavigationBarHeight(context) - (int)context.getResources().getDimension(R.dimen.common_header_height);
                layout.setLayoutParams(layoutParams);

                line.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // The message is parsed as HTML, and LinkMovementMethod makes its links clickable.
                emptyView.setText(Html.fromHtml(context.getString(R.string.reading_charts_empty)));
                emptyView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                // A start item bound empty before keeps its stretched height until it is reset.
                layout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layout.setLayoutParams(layout.getLayoutParams());
                line.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private static class ChartMessageHolder extends RecyclerView.ViewHolder {
        private TextView messageView;

        public ChartMessageHolder(View itemView, boolean isLastUnit) {
            super(itemView);
            // End items skip the lookup and leave messageView null, so showMessage does nothing
            // for them.
            if (!isLastUnit)
                messageView = itemView.findViewById(R.id.reading_charts_message);
        }

        public void showMessage(Context context, int position) {
            if (messageView != null) {
                String[] messageArray = context.getResources().getStringArray(R.array.reading_charts_text);
                // Messages cycle by (position/2) modulo the array length; with 3 messages, the
                // first connector at position 2 shows index 1, and index 0 first appears at
                // position 6.
                int index = (position/2) % messageArray.length;
                messageView.setText(messageArray[index]);
            }
        }
    }
}
