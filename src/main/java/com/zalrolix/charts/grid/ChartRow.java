/*
 * Holds one row of the reading chart: a list of books, an integer key built from group and index,
 * and cell sizes computed from the screen width. populateCells inflates one cell view per book,
 * binds the book to it and adds the view to the given root. Later, the dispatch methods route
 * download progress, download status and shelf marker events to the first cell whose book id
 * matches the event. cells stays null until populateCells runs, so dispatches made before it do
 * nothing. Adding or removing books afterwards does not change the cells already built.
 */
package com.zalrolix.charts.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.taldaro.event.download.state.DownloadProgressEvent;
import com.taldaro.event.download.state.DownloadStatusEvent;
import com.taldaro.zalrolix.R;
import com.taldaro.common.util.AppUtils;
import com.zalrolix.bookshelf.adapter.BookshelfAdapter;
import com.zalrolix.charts.ChartBookHolder;
import com.zalrolix.rest.response.dao.Book;

import java.util.ArrayList;

public class ChartRow {

	/**
	 * Combines group and index into one key, so group 3 with index 7 gives 30007; keys stay
	 * distinct only while index is between 0 and 9999.
	 */
	public static final int ID_MULTIPLIER = 10000;

	public int group;
	public int index;
	public int key;
	public CellMetrics metrics;
	public ChartBookHolder[] cells;
	public ArrayList<Book> books;

	public ChartRow(final Context context, final int group, final int index) {
		this.group = group;
		this.index = index;
		this.key = this.group * ID_MULTIPLIER + this.index;
		this.books = new ArrayList<>();
		this.metrics = new CellMetrics(context);
	}

	public void addBook(@Nullable final Book book) {
		if (books != null) {
			books.add(book);
		}
	}

	public void populateCells(final Context context, final LayoutInflater inflater, final ViewGroup root) {
		// The array is sized to the books held right now, and a null entry in books is still bound
		// to its own cell.
		cells = new ChartBookHolder[books.size()];

		for (int i = 0; i < books.size(); i++) {
			final View inflatedView = inflater.inflate(R.layout.reading_chart_item_row_cell, root, false);

			cells[i] = new ChartBookHolder(context, inflatedView);
			cells[i].bindBook(books.get(i));
			// Compact rows shrink each cover to the computed cell size, because the default
			// thumbnail does not fit.
			if (metrics.compact) {
				cells[i].applyCoverSize(metrics);
			}

			root.addView(inflatedView);
		}
	}

	public void dispatchProgress(final DownloadProgressEvent event) {
		if (cells != null) {
			for (final ChartBookHolder cell : cells) {
				// Only the first matching cell gets the event, and a book id found in no cell is
				// ignored.
				if (cell != null && cell.getBookId().equals(event.bookId)) {
					cell.onDownloadProgress(event);
					return;
				}
			}
		}
	}

	public void dispatchStatus(final DownloadStatusEvent event) {
		if (cells != null) {
			for (final ChartBookHolder cell : cells) {
				if (cell != null && cell.getBookId().equals(event.bookId)) {
					cell.onStatusChanged(event);
					return;
				}
			}
		}
	}

	public void dispatchShelfChange(final BookshelfAdapter.MarkerUpdate event) {
		if (cells != null) {
			for (final ChartBookHolder cell : cells) {
				if (cell != null && cell.getBookId().equals(event.bookId)) {
					cell.onMarkerChanged(event);
					return;
				}
			}
		}
	}

	public void removeBook(@Nullable final Book book) {
		// Removes only the first equal entry, and a book not in the list leaves it unchanged.
		if (books != null && books.indexOf(book) >= 0) {
			books.remove(book);
		}
	}

	public Book getBook(final int position) {
		// Returns null for a position at or past the end instead of throwing.
		if (books != null && books.size() > position) {
			return books.get(position);
		}
		return null;
	}

	public boolean containsBook(final String bid) {
		if (books != null && books.size() > 0) {
			for (final Book book : books) {
				// Null entries are skipped.
				if (book != null && book.bid.equals(bid)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean matchesKey(final int group, final int index) {
		// Uses the same formula as the constructor, so (3, 7) matches a row built with group 3 and
		// index 7.
		return key == group * ID_MULTIPLIER + index;
	}

	public static class CellMetrics {
		public int screenWidth;
		public int cellWidth;
		public int cellHeight;
		public boolean compact;

		public CellMetrics(final Context context) {
			this.screenWidth = -1;
			this.compact = false;

			final int CELL_GAP_WIDTH = (int) context.getResources().getDimension(R.dimen.reading_chart_cell_gap);
			final int CELL_GAP_SIDE = (int) context.getResources().getDimension(R.dimen.reading_chart_thumbnail_margin_side);
			final int CHART_MARGIN_SIDE = (int) context.getResources().getDimension(R.dimen.reading_chart_margin_side);
			final int CHART_OUTLINE = (int) context.getResources().getDimension(R.dimen.reading_chart_outline);

			// Five cells per row share the width left after gaps, margins and outlines
			this.screenWidth = AppUtils.getScreenWidth(context);
			// Each row has six gaps, two side margins per cell, two chart margins and ten
			// outlines. With a width of 1080, gap 8, side 4, margin 16 and outline 1, that is
			// (1080 - 48 - 40 - 32 - 10) / 5 = 190, and the height is 190 * 4 / 3 = 253.
			this.cellWidth = (this.screenWidth - CELL_GAP_WIDTH * 6 - CELL_GAP_SIDE * 10 - CHART_MARGIN_SIDE * 2 - CHART_OUTLINE * 10) / 5;
			this.cellHeight = this.cellWidth * 4 / 3;

			// With a 200 thumbnail width and the 190 cell above, compact becomes true.
			this.compact = context.getResources().getDimension(R.dimen.reading_chart_thumbnail_width) > this.cellWidth;
		}
	}
}
