/*
 * Shows a reading chart. Books from two cached lists are grouped into chart rows by their target
 * group and row, the rows and the books inside them are sorted, and a ChartAdapter lays them out
 * in a RecyclerView. Building and sorting happen once in onCreate. sortRows also records the
 * adapter position of the row that holds the book id passed in the intent, and the list opens
 * scrolled to that row. Otto @Subscribe handlers then pass deletion, download progress, download
 * status and stage-completion events to the adapter, which updates only the affected row.
 */
package com.zalrolix.charts;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import com.taldaro.event.download.state.DownloadProgressEvent;
import com.taldaro.event.download.state.DownloadStatusEvent;
import com.taldaro.zalrolix.R;
import com.zalrolix.BaseActivity;
import com.zalrolix.bookshelf.BookListHelper;
import com.zalrolix.charts.grid.ChartRow;
import com.zalrolix.payload.BookModels.BookItem;
import com.zalrolix.payload.Markers.Marker;
import com.zalrolix.rest.delivery.MdrDTO;
import com.zalrolix.rest.response.dao.Book;

import java.util.ArrayList;
import java.util.Collections;

public class ChartActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A target_row with this value keeps the book off the chart.
     */
    private static final int NO_POSITION = -1;
    /**
     * Adapter position 0 is the start item, used when the requested book is in no row.
     */
    private static final int INITIAL_POSITION = 0;

    private TextView titleView;
    private RecyclerView recyclerView;

    private ChartAdapter adapter;
    private ArrayList<ChartRow> rows;

    @Override
    protected String getScreenName() {
        return "ReadingChart";
    }

    /**
     * Adapter position to open at; sortRows sets it, so sorting has to happen before the scroll in
     * onCreate.
     */
    private int scrollPosition;
    /**
     * Read from the bid extra; when it is absent no book matches, and the list opens at the start
     * item.
     */
    private String bookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charts);

        findViewById(R.id.header_back).setOnClickListener(this);

        bookId = getIntent().getStringExtra("bid");
        titleView = findViewById(R.id.reading_chart_title);

        // Books are loaded, grouped and sorted before the adapter is built, because the adapter
        // reads rows by index and sorting also sets scrollPosition.
        rows = buildRows(loadBooks());
        rows = sortRows(rows);
        adapter = new ChartAdapter(this, rows);

        recyclerView = findViewById(R.id.reading_charts);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Puts the requested row 180 pixels below the top of the list.
        manager.scrollToPositionWithOffset(scrollPosition, 180);
    }

    private ArrayList<ChartRow> buildRows(ArrayList<Book> books) {
        ArrayList<ChartRow> rows = new ArrayList<>();

        for (Book book: books) {
            // Only books with a nonzero target_group and a target_row other than NO_POSITION are
            // placed, grouped by that pair.
            if (book.target_group != 0 && book.target_row != NO_POSITION) {
                int idx = 0;
                // Linear search for a row with the same pair; when no row matches, the loop leaves
                // idx equal to rows.size(), which is exactly the index of the row appended next,
                // so addBook lands in the new row.
                for (idx = 0; idx < rows.size(); idx++) {
                    if (rows.get(idx).matchesKey(book.target_group, book.target_row)) {
                        break;
                    }
                }
                if (idx >= rows.size()) {
                    rows.add(new ChartRow(this, book.target_group, book.target_row));
                }
                rows.get(idx).addBook(book);
            }
        }
        return rows;
    }

    private ArrayList<Book> loadBooks() {
        ArrayList<Book> books = new ArrayList<>();
        // Combines the cache read with false and the cache read with true, each passed through
        // prepareBooks first.
        books.addAll(BookListHelper.prepareBooks(this, Book.cache(this, false)));
        books.addAll(BookListHelper.prepareBooks(this, Book.cache(this, true)));
        return books;
    }

    private ArrayList<ChartRow> sortRows(ArrayList<ChartRow> rows) {
        // Reset first, so that a book that is not found leaves the list at the start item.
        scrollPosition = INITIAL_POSITION;
        // Rows go in ascending key order, and rows with equal keys compare as equal.
        Collections.sort(rows, (c1, c2) -> {
            if (c1.key==c2.key)
                return 0;
            else
                return c1.key > c2.key? 1 : -1;
        });

        for (ChartRow row: rows) {
            // Within a row, books go by ascending difficult, then by title.
            Collections.sort(row.books, (b1, b2) -> {
                if (b1.difficult == b2.difficult)
                    return b1.title.compareTo(b2.title);
                else
                    return b1.difficult < b2.difficult? -1 : 1;
            });
            for (int idx = 0; idx < row.books.size(); idx++ ) {
                if (row.books.get(idx).bid.equals(bookId)) {
                    // The row at sorted index i sits at adapter position 2i+1, after the start
                    // item and one connector per earlier row; e.g. index 2 is position 5. If the
                    // book is in several rows, the last one found wins.
                    scrollPosition = rows.indexOf(row)*2 + 1;
                }
            }
        }
        return rows;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.step_in, R.anim.slide_out);
    }

    // Events
    @Subscribe
    public void onBookDeleted(final BookItem event) {
        if (adapter != null) {
            // Passes status 7 for the deleted book; ids that are in no row are ignored by the
            // adapter.
            adapter.notifyStatusChanged(event.book.bid, 7);
        }
    }

    @Subscribe
    public void onChartOptionDismiss(Marker event) {
        titleView.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                finish();
                break;
        }
    }

    @Subscribe
    public void onDownloadProgressUpdated(final DownloadProgressEvent event) {
        adapter.notifyProgress(event);
    }

    @Subscribe
    public void onDownloadStatusChanged(final DownloadStatusEvent event) {
        // The book's cached info is applied before the status payload redraws its row.
        adapter.openBook(event.bookId);
        adapter.notifyStatusChanged(event.bookId, event.status);
    }

    @Subscribe
    public void onMdrStageComplete(final MdrDTO.StageComplete event) {
        if (adapter != null && event.success) {
            adapter.notifyStageChanged(event);
        }
    }
}
