/*
 * Shows a list of books in a RecyclerView and keeps two lists: allBooks, the full set, and
 * filteredBooks, the rows on screen. The constructor with books, setBookLists and restoreState
 * point both fields at one list, while filterBooks and the sorting helpers replace filteredBooks
 * with a new list taken from it. Download and marker events update the Book object and, when it is
 * on screen, send the event as a payload so that the partial onBindViewHolder passes it to the
 * BookViewHolder. Events for books that are off screen only update the entry in allBooks, with no
 * notification.
 */
package com.zalrolix.bookshelf.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.common.util.AppUtils;
import com.taldaro.event.download.state.DownloadProgressEvent;
import com.taldaro.event.download.state.DownloadStatusEvent;
import com.taldaro.zalrolix.R;
import com.zalrolix.bookshelf.BookListHelper;
import com.zalrolix.bookshelf.item.BookCoverView;
import com.zalrolix.bookshelf.item.BookInfoView;
import com.zalrolix.bookshelf.item.BookViewHolder;
import com.zalrolix.bookshelf.item.GridBookViewHolder;
import com.zalrolix.payload.BookModels;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Series;
import com.zalrolix.rest.response.dao.User;

import java.util.ArrayList;
import java.util.List;

public class BookshelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Book> allBooks;
    private ArrayList<Book> filteredBooks;
    private ArrayList<Book> seriesBooks;

    private Context context;
    private LayoutInflater inflater;
    private int viewType;
    private int sortMode;
    private boolean allLocked;

    private Book getBookAt(int position) {
        return filteredBooks.get(position);
    }

    /**
     * Matches ids exactly and returns the first match, or -1 when the list is null, the id is null
     * or no book matches.
     */
    private int indexInAllBooks(String aBookId) {
        if (allBooks != null) {
            int len = allBooks.size();
            for (int i = 0; i < len; i++) {
                if (aBookId != null && aBookId.equals(allBooks.get(i).bid)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Sends status 7, the state in which the row shows only the cloud icon and a tap starts a
     * download, through the same path as a real status event.
     */
    public void markBookStatus(String aBookId) {
        int idx = indexOfBook(aBookId);

        if (idx >= 0) {
            Book book = getBookAt(idx);

            if (book != null) {
                onStatusChanged(new DownloadStatusEvent(aBookId, 7));
            }
        }
    }

    /**
     * Takes the book out of the visible list, then out of the full list when a text filter has
     * made that a separate list.
     */
    public void removeBook(String aBookId) {
        int index = indexOfBook(aBookId);
        if (index >= 0) {
            filteredBooks.remove(index);
            notifyItemRemoved(index);
        }

        // When both fields point at the same list, the removal above has already taken the book
        // out, so this lookup only finds another entry with the same id. No notification is needed
        // because allBooks has no rows of its own.
        int idx = indexInAllBooks(aBookId);
        if (idx >= 0) {
            allBooks.remove(idx);
        }
    }

    public Book getBook(int position) {
        if (filteredBooks != null && filteredBooks.size() > position) {
            return filteredBooks.get(position);
        }

        return null;
    }

    /**
     * Unlike indexOfBook and indexInAllBooks, this ignores case, and it searches the full list, so
     * it also finds books a filter hides.
     */
    public Book findBookById(String aBookId) {
        if (allBooks != null && allBooks.size() > 0 && aBookId != null) {
            for (int i = 0; i < allBooks.size(); i++) {
                if (aBookId.equalsIgnoreCase(allBooks.get(i).bid)) {
                    return allBooks.get(i);
                }
            }
        }

        return null;
    }

    public ArrayList<Book> getAllBooks() {
        return allBooks;
    }

    @Override
    public int getItemCount() {
        return filteredBooks == null ? 0 : filteredBooks.size();
    }

    @Override
    public int getItemViewType(int aPosition) {
        // Every position gets the one type set for the adapter, so switching layouts means calling
        // setViewType and rebinding.
        return viewType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder aHolder, int aPosition,
            @NonNull List<Object> aPayloads) {
        // An empty payload list means a full rebind. Otherwise each payload is handled in order,
        // and payload types or holders that do not match are ignored.
        if (aPayloads.size() == 0) {
            onBindViewHolder(aHolder, aPosition);
            return;
        }

        for (Object aPayload : aPayloads) {
            if (aPayload instanceof DownloadStatusEvent && aHolder instanceof BookViewHolder) {
                BookViewHolder bvh = (BookViewHolder) aHolder;
                bvh.onStatusChanged((DownloadStatusEvent) aPayload);
            } else if (aPayload instanceof DownloadProgressEvent
                    && aHolder instanceof BookViewHolder) {
                BookViewHolder bvh = (BookViewHolder) aHolder;
                bvh.onDownloadProgress((DownloadProgressEvent) aPayload);
            } else if (aPayload instanceof MarkerUpdate && aHolder instanceof BookViewHolder) {
                BookViewHolder bvh = (BookViewHolder) aHolder;
                bvh.onMarkerChanged((MarkerUpdate) aPayload);
            }
        }
    }

    /**
     * Returns "" when there are no books. Because the comparison is strict, the earliest book wins
     * a tie: with times 5, 9, 9, the second book's id is returned.
     */
    public String getLatestBookId() {
        String res = "";

        if (allBooks != null && allBooks.size() > 0) {
            long biggest = allBooks.get(0).latest_time;
            res = allBooks.get(0).bid;

            for (int i = 0; i < allBooks.size(); i++) {
                long value = allBooks.get(i).latest_time;

                if (value > biggest) {
                    biggest = value;
                    res = allBooks.get(i).bid;
                }
            }
        }

        return res;
    }

    public int indexOfBook(String aBookId) {
        if (filteredBooks != null) {
            int len = filteredBooks.size();
            for (int i = 0; i < len; i++) {
                if (aBookId != null && aBookId.equals(filteredBooks.get(i).bid)) {
                    return i;
                }
            }
        }

        return -1;
    }

    public ArrayList<Series> getSeries() {
        return BookListHelper.buildSeriesList(allBooks, seriesBooks);
    }

    /**
     * Slides the view back to its resting offset over 200 ms and makes it visible as the animation
     * starts. When animation is skipped, neither the translation nor the visibility is changed
     * here.
     */
    public void animateIn(final Context aCtx, final View aView) {
        if (!AppUtils.shouldSkipAnimation(aCtx)) {
            aView.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator aAnimator) {
                    aView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public boolean isEmpty() {
        return (filteredBooks == null || filteredBooks.size() == 0);
    }

    public void moveToTop(String aBookId) {
        int idx = indexOfBook(aBookId);

        if (idx >= 0) {
            // The book is removed and reinserted at index 0 in the shown list only. allBooks is
            // reordered only when it is the same list.
            filteredBooks.add(0, filteredBooks.remove(idx));
            notifyDataSetChanged();
        }
    }

    public void showBookInfo(String aBookId) {
        BookListHelper.applyCachedInfoById(context, filteredBooks, aBookId);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder aHolder, int aPosition) {
        // A row is bound as locked when the whole shelf is locked or that book has expired.
        if (aHolder instanceof BookInfoView) {
            ((BookInfoView) aHolder).bind(getBook(aPosition), allLocked || getBook(aPosition).expired);
        } else if (aHolder instanceof GridBookViewHolder) {
            ((GridBookViewHolder) aHolder).bind(getBook(aPosition), allLocked || getBook(aPosition).expired);
        } else if (aHolder instanceof BookCoverView) {
            ((BookCoverView) aHolder).bind(getBook(aPosition), allLocked || getBook(aPosition).expired);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup aParent, int aViewType) {
        // view type 2 is the sized grid, 3 the plain grid item, anything else the list row
        if (aViewType == 2) {
            // Both grid types inflate the same layout. Only this holder resizes its item to the
            // shared 5:6 grid size.
            return new GridBookViewHolder(context,
                    inflater.inflate(R.layout.bookshelf_grid_item, aParent, false));
        } else if (aViewType == 3) {
            return new BookCoverView(context,
                    inflater.inflate(R.layout.bookshelf_grid_item, aParent, false));
        }

        return new BookInfoView(context,
                inflater.inflate(R.layout.bookshelf_list_item, aParent, false));
    }

    /**
     * The lists stay null until setBookLists or restoreState, so until then getItemCount returns 0
     * and isEmpty returns true.
     */
    public BookshelfAdapter(Context aCtx, int aViewType) {
        context = aCtx;
        inflater = LayoutInflater.from(aCtx);
        viewType = aViewType;
    }

    public BookshelfAdapter(Context aCtx, ArrayList<Book> aBooks, int aViewType) {
        context = aCtx;
        inflater = LayoutInflater.from(aCtx);
        filteredBooks = aBooks;
        allBooks = aBooks;
        viewType = aViewType;
        allLocked = false;
    }

    /**
     * Always builds a new list, which separates filteredBooks from allBooks while keeping the same
     * Book objects. A book matches when its title, series title or lev_title contains the filter,
     * ignoring case: "cat" matches "The Cat". This method does not notify the RecyclerView itself.
     */
    public void filterBooks(String aFilter) {
        filteredBooks = new ArrayList<>();

        if (allBooks != null) {
            aFilter = aFilter.toLowerCase();

            for (Book book : allBooks) {
                if ((book.title != null && book.title.toLowerCase().contains(aFilter)) ||
                        (book.ser_title != null &&
                                book.ser_title.toLowerCase().contains(aFilter)) ||
                        (book.lev_title != null &&
                                book.lev_title.toLowerCase().contains(aFilter))) {
                    filteredBooks.add(book);
                }
            }
        }
    }

    /**
     * Both the shown and the full list become aFiltered, which drops any earlier text filter.
     * aSeries is kept only for getSeries.
     */
    public void setBookLists(ArrayList<Book> aFiltered, ArrayList<Book> aSeries) {
        filteredBooks = aFiltered;
        allBooks = aFiltered;
        seriesBooks = aSeries;
    }

    /**
     * Works on the current shown list rather than allBooks, so it narrows any filter already
     * applied. It uses the sortMode set beforehand by setSortMode or restoreState.
     */
    public void sortBooks(int aFilter, int aFilterTerm, int aFilterSeries) {
        filteredBooks = BookListHelper.filterBooks(
                filteredBooks,
                sortMode,
                aFilter,
                aFilterTerm,
                aFilterSeries);
    }

    public void setSortMode(int aMode) {
        sortMode = aMode;
    }

    /**
     * Rebuilds the shown list from allBooks by status, which discards any text filter, then sorts
     * it in place using the current user.
     */
    public void applySortOrder(int aSortOrder) {
        if (filteredBooks != null) {
            filteredBooks = BookListHelper.filterByStatus(allBooks, aSortOrder);
            BookListHelper.sortBooks(filteredBooks, User.get(context));
        }
    }

    public void setLatestTime(String aBookId, long aTime) {
        int idx = indexOfBook(aBookId);

        // Only visible books are found. Books from a text filter are the same objects held in
        // allBooks, so getLatestBookId sees the new time too.
        if (idx >= 0) {
            filteredBooks.get(idx).latest_time = aTime;
        }
    }

    /**
     * The fields are assigned first because applySortOrder reads allBooks and sortBooks reads
     * sortMode. The status filter runs before sortBooks, which then narrows its result.
     */
    public void restoreState(BookModels.LibraryState aState) {
        filteredBooks = aState.books;
        allBooks = aState.books;
        seriesBooks = aState.recentBooks;
        sortMode = aState.limit;
        viewType = aState.total;
        allLocked = false;

        applySortOrder(aState.page);
        sortBooks(aState.version, aState.progress, aState.status);
    }

    public void setViewType(int aViewType) {
        viewType = aViewType;
    }

    /**
     * A visible book gets its progress and a payload, so only the wheel is redrawn. A hidden book
     * is updated in allBooks so that the right value appears once a filter shows it again.
     */
    public void onDownloadProgress(DownloadProgressEvent aEvent) {
        int index = indexOfBook(aEvent.bookId);
        if (index >= 0) {
            Book book = getBook(index);

            if (book != null) {
                book.downloaded = aEvent.downloaded;
                notifyItemChanged(index, aEvent);
            }
        } else {
            int idx = indexInAllBooks(aEvent.bookId);

            if (idx >= 0 && allBooks.get(idx) != null) {
                allBooks.get(idx).downloaded = aEvent.downloaded;
            }
        }
    }

    /**
     * Uses the same two-step lookup as onDownloadProgress: a payload rebind for visible rows, and
     * a silent update in allBooks for hidden ones.
     */
    public void onStatusChanged(DownloadStatusEvent aEvent) {
        int index = indexOfBook(aEvent.bookId);
        if (index >= 0) {
            Book book = getBook(index);

            if (book != null) {
                book.status = aEvent.status;
                notifyItemChanged(index, aEvent);
            }
        } else {
            int idx = indexInAllBooks(aEvent.bookId);

            if (idx >= 0 && allBooks.get(idx) != null) {
                allBooks.get(idx).status = aEvent.status;
            }
        }
    }

    /**
     * Only books on screen are updated. A stage id outside 1 to 5 sets no flag but still sends the
     * payload.
     */
    public void updateMarker(String aBookId, int aStageTypeId) {
        int index = indexOfBook(aBookId);
        if (index >= 0) {
            Book book = getBook(index);
            if (book != null) {
                // stages 1 to 5 map onto the completion flags s1c to s5c
                switch (aStageTypeId) {
                    case 1:
                        book.s1c = 1;
                        break;
                    case 2:
                        book.s2c = 1;
                        break;
                    case 3:
                        book.s3c = 1;
                        break;
                    case 4:
                        book.s4c = 1;
                        break;
                    case 5:
                        book.s5c = 1;
                        break;
                }

                notifyItemChanged(index, new MarkerUpdate(aBookId, aStageTypeId));
            }
        }
    }

    /**
     * Payload passed to BookViewHolder.onMarkerChanged, which sets the same stage flag and redraws
     * the badges.
     */
    public static class MarkerUpdate {
        public String bookId;
        public int marker;

        public MarkerUpdate(String aBookId, int aStageTypeId) {
            bookId = aBookId;
            marker = aStageTypeId;
        }
    }
}
