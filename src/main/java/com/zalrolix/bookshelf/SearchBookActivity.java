/*
 * Lists the cached books in a single column and narrows the list as the user types a keyword.
 * Every text change goes straight to the adapter's filter, so there is no separate search action.
 * Otto @Subscribe handlers pass book deletions, download progress and status changes, and stage
 * completions to the same adapter so the shown rows stay current.
 */
package com.zalrolix.bookshelf;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import com.taldaro.event.download.state.DownloadProgressEvent;
import com.taldaro.event.download.state.DownloadStatusEvent;
import com.taldaro.zalrolix.R;
import com.taldaro.viewer.reading.ReadAnalyzer;
import com.zalrolix.BaseActivity;
import com.zalrolix.bookshelf.adapter.BookshelfAdapter;
import com.zalrolix.bookshelf.decorator.BookshelfGridDecorator;
import com.zalrolix.payload.BookModels;
import com.zalrolix.rest.delivery.MdrDTO;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.User;

import java.util.ArrayList;

public class SearchBookActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Created in onCreate and shared by the text watcher and all event handlers.
     */
    private BookshelfAdapter bookAdapter;
    
    /**
     * The null check skips filtering before the adapter exists. notifyDataSetChanged is needed so
     * the RecyclerView redraws with the filtered set.
     */
    private void filterBooks(String keyword) {
        if (bookAdapter != null) {
            bookAdapter.filterBooks(keyword);
            bookAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_search_book);
        
        // The list starts from Book.cache passed through BookListHelper.prepareBooks.
        ArrayList<Book> dataSet = 
            BookListHelper.prepareBooks(this, 
                    Book.cache(this, false));
        bookAdapter = 
            new BookshelfAdapter(this, 
                    dataSet, 
                    1);
        
        RecyclerView recyclerView = 
            (RecyclerView) findViewById(R.id.search_list);
        recyclerView.addItemDecoration(new BookshelfGridDecorator(
                this, 
                1, 
                true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(bookAdapter);
        
        EditText keyword = (EditText) findViewById(R.id.search_keyword);
        keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, 
                    KeyEvent event) {
                // Returns true only for the search key, consuming it. Filtering has already run on
                // each text change, so the key only needs to be swallowed.
                return actionId == EditorInfo.IME_ACTION_SEARCH;
            }
        });
        keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, 
                    int count) {
                // Do nothing
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // Do nothing
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                filterBooks(s.toString());
            }
        });
        
        findViewById(R.id.search_back).setOnClickListener(this);
    }

    @Override
    protected String getScreenName() {
        return "Bookshelf Search";
    }
    
    @Subscribe
    @SuppressWarnings("unused")
    public void onBookDeleted(BookModels.BookItem event) {
        // Drops the deleted book's row by bid.
        bookAdapter.removeBook(event.book.bid);
    }
    
    @Subscribe
    public void onDownloadProgressUpdated(DownloadProgressEvent event) {
        bookAdapter.onDownloadProgress(event);
    }
    
    @Subscribe
    public void onDownloadStatusChanged(DownloadStatusEvent event) {
        // Refreshes the book's info before applying the status change for the same bookId.
        bookAdapter.showBookInfo(event.bookId);
        bookAdapter.onStatusChanged(event);
    }
    
    @Subscribe
    public void onMdrStageComplete(MdrDTO.StageComplete result) {
        // Failed results are ignored. For stages 2 and 3 with a logged-in user, the saved pages
        // for that stage, book and user are removed first. The marker is updated for any
        // successful stage, even when no user is found.
        if (result.success) {
            switch (result.stage) {
            case 2:
            case 3:
                User user = User.get(this);
                if (user != null) {
                    ReadAnalyzer.removeSavedPagesFor(this, 
                            result.stage, 
                            result.bid, 
                            user.id);
                }
                break;
            }
            bookAdapter.updateMarker(result.bid, result.stage);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_back:
            finish();
            break;
        default:
            break;
        }
    }
    
}
