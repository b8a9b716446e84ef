/*
 * Shows a book's note screen: a book header above three tabs for keywords, the user's saved words
 * and sentence recordings. onCreate wires the views, shows the book passed in the intent if there
 * is one, and starts two requests whose replies arrive through the methods marked @Subscribe. The
 * loading dialog closes once both replies have come in, and a successful access key renewal for
 * this screen's request code starts both again. The detail reply fills the keywords and recordings
 * and, when the intent had no book, the header; the word reply fills the words grid, and later
 * word events keep that grid in step. currentView always holds the one sub view that is visible,
 * so each tab switch can hide it first.
 */
package com.zalrolix.note;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.common.util.AppUtils;
import com.taldaro.zalrolix.R;
import com.taldaro.wrapper.Baskia;
import com.zalrolix.BaseActivity;
import com.zalrolix.api.auth.BookApi;
import com.zalrolix.api.auth.WordApi;
import com.zalrolix.bookshelf.BookshelfPrefs;
import com.zalrolix.util2.BookCompletion;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.view.LoadingDialog;
import com.zalrolix.rest.delivery.AuthDTO;
import com.zalrolix.rest.delivery.BookDTO;
import com.zalrolix.rest.delivery.WordDTO;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Keyword;
import com.zalrolix.rest.response.dao.Sentence;
import com.zalrolix.rest.response.dao.Study;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.rest.response.dao.Word;
import com.zalrolix.words.WordListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import com.squareup.otto.Subscribe;

public class NoteActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Passed with both requests and compared in onAccessKeyRenewed, so renewals made for other
     * screens' requests trigger no retry here.
     */
    private final static int REQUEST_CODE = NoteActivity.class.hashCode();
    private final static int MAX_NAME_LENGTH = 6;

    private String bookId;
    private Book book;
    private User user;

    private LoadingDialog loadingDialog;
    /**
     * The two flags below are set by their reply handlers, and whichever reply arrives second
     * dismisses the dialog.
     */
    private boolean detailReady;
    private boolean wordsReady;

    // Book info
    private ImageView coverView;
    private ImageView completeBadgeView;
    private TextView titleView;
    private TextView seriesLevelView;
    private TextView authorView;
    private TextView extraView;
    private TextView descriptionView;
    private ImageView warmUpView;
    private ImageView listenUpView;
    private ImageView readingView;
    private ImageView speakUpView;
    private ImageView wrapUpView;

    /**
     * Set by showBook. When the intent supplied the book, the detail reply leaves the header and
     * the study icons as they are.
     */
    private boolean bookInfoShown;

    // Tab
    private RadioButton keywordsTab;
    private RadioButton wordsTab;
    private RadioButton recordingsTab;

    // Sub contents
    private View currentView;

    private View keywordsEmptyView;
    /**
     * The three empty flags stay false until their reply arrives, so a tab picked earlier shows
     * its list rather than its empty view.
     */
    private boolean keywordsEmpty;
    private RecyclerView keywordsList;

    private View wordsEmptyView;
    private boolean wordsEmpty;
    private RecyclerView wordsList;
    private WordListAdapter wordAdapter;

    private View recordEmptyView;
    private boolean recordingsEmpty;
    private RecyclerView recordingsList;
    private RecordingAdapter recordingAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        user = User.get(this);
        // The id under the extra "bid" is sent with both requests.
        bookId = getIntent().getStringExtra("bid");

        coverView = findViewById(R.id.iv_book_cover);
        completeBadgeView = findViewById(R.id.iv_mdr_complete_badge);
        titleView = findViewById(R.id.tv_title);
        seriesLevelView = findViewById(R.id.tv_series_level);
        authorView = findViewById(R.id.tv_author);
        extraView = findViewById(R.id.tv_extra);
        descriptionView = findViewById(R.id.tv_description);
        warmUpView = findViewById(R.id.mdr_warm_up);
        listenUpView = findViewById(R.id.mdr_listen_up);
        readingView = findViewById(R.id.mdr_reading);
        speakUpView = findViewById(R.id.mdr_speak_up);
        wrapUpView = findViewById(R.id.mdr_wrap_up);

        keywordsTab = findViewById(R.id.note_tab_keywords);
        keywordsTab.setOnCheckedChangeListener(this);

        wordsTab = findViewById(R.id.note_tab_words);
        wordsTab.setOnCheckedChangeListener(this);
        // With no user, an empty name fills the tab label.
        wordsTab.setText(getString(R.string.note_tab_words, shortenName(user != null ? user.name : "")));
        // The words tab is not offered to this client
        if (user != null && user.client_id.equalsIgnoreCase(ClientUtils.RESTRICTED_CLIENT_ID)) {
            wordsTab.setVisibility(View.GONE);
        }

        recordingsTab = findViewById(R.id.note_tab_recordings);
        recordingsTab.setOnCheckedChangeListener(this);
        recordingsTab.setText(getString(R.string.note_tab_recording, shortenName(user != null ? user.name : "")));

        keywordsList = findViewById(R.id.note_keywords);
        wordsList = findViewById(R.id.note_words);
        recordingsList = findViewById(R.id.note_recording);

        wordsEmptyView = findViewById(R.id.word_empty);
        recordEmptyView = findViewById(R.id.record_empty);
        keywordsEmptyView = findViewById(R.id.keywords_empty);
        currentView = keywordsList;

        findViewById(R.id.header_back).setOnClickListener(this);

        // The instanceof check already rejects null. A book from the intent is shown at once and
        // sets the book field before any detail reply.
        Serializable serializable = getIntent().getSerializableExtra("book");
        if (serializable != null && serializable instanceof Book) {
            book = (Book) serializable;
            showBook(book);
        }
        requestNote();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the playback is stopped here; the player itself is released in onDestroy.
        if (recordingAdapter != null) {

            recordingAdapter.stopPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (recordingAdapter != null) {
            recordingAdapter.release();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.step_in, R.anim.slide_out);
    }

    @Override
    protected String getScreenName() {
        return "ReadNote";
    }

    private void showBook(Book book) {
        // Passed to showBookInfo, which shows a remaining-days note only for values from 1 to 30.
        int daysUntilExpire = BookshelfPrefs.daysUntil(book.expire_time);
        bookInfoShown = true;

        titleView.setText(book.title);
        seriesLevelView.setText(book.lev_title + " / " + book.ser_title);
        authorView.setText(book.author);
        descriptionView.setText(book.description);

        // Each stage icon is selected only when its flag equals 1; any other value leaves it
        // unselected.
        warmUpView.setSelected(book.s1c == 1);
        listenUpView.setSelected(book.s2c == 1);
        readingView.setSelected(book.s3c == 1);
        speakUpView.setSelected(book.s4c == 1);
        wrapUpView.setSelected(book.s5c == 1);

        completeBadgeView.setVisibility(BookCompletion.isBookComplete(book) ? View.VISIBLE : View.GONE);
        showBookInfo(book.cefr, book.word_count, book.total_pages, daysUntilExpire);

        Baskia.loadImage(this,
                coverView, book.cover_img, com.taldaro.zalrolix.R.drawable.thumbnail_default);
    }

    /**
     * Overrides the icons set from the book with the study's flags and decides the badge from both
     * the book and the study. It runs only when the header came from the detail reply.
     */
    private void showStudy(Book book, Study study) {
        warmUpView.setSelected(study.s1c == 1);
        listenUpView.setSelected(study.s2c == 1);
        readingView.setSelected(study.s3c == 1);
        speakUpView.setSelected(study.s4c == 1);
        wrapUpView.setSelected(study.s5c == 1);

        completeBadgeView.setVisibility(BookCompletion.isStudyComplete(book, study) ? View.VISIBLE : View.GONE);
    }

    /**
     * A new adapter is built on every reply. The empty flag is taken from the raw list, so a null
     * list also counts as empty.
     */
    private void showKeywords(ArrayList<Keyword> keywords) {
        keywordsList.setLayoutManager(new LinearLayoutManager(this));
        keywordsList.setAdapter(new KeywordAdapter(this, keywords));
        keywordsEmpty = keywords == null || keywords.isEmpty();
    }

    /**
     * Replaces the adapter that onPause stops, releasing the player of the one it replaces. The
     * book passed here must already be set, because the rows read its titles.
     */
    private void showSentences(ArrayList<Sentence> sentences) {
        if (recordingAdapter != null) recordingAdapter.release();
        recordingAdapter = new RecordingAdapter(this, book, sentences);
        recordingsList.setLayoutManager(new LinearLayoutManager(this));
        recordingsList.setAdapter(recordingAdapter);
        recordingsEmpty = sentences == null || sentences.isEmpty();
    }

    private void showWords(ArrayList<Word> words) {
        wordAdapter = new WordListAdapter(this, words);
        // The grid has 2 columns on compact screens and 3 otherwise.
        wordsList.setLayoutManager(new GridLayoutManager(this, AppUtils.isCompactScreen(this) ? 2 : 3));
        wordsList.setAdapter(wordAdapter);
        wordsEmpty = words == null || words.isEmpty();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking the previous tab also fires this listener; only the newly checked tab acts.
        // It hides currentView and shows either its list or its empty view, depending on the
        // matching flag.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.note_tab_keywords:
                    currentView.setVisibility(View.GONE);
                    if (keywordsEmpty) {
                        keywordsEmptyView.setVisibility(View.VISIBLE);
                        currentView = keywordsEmptyView;
                    } else {
                        keywordsList.setVisibility(View.VISIBLE);
                        currentView = keywordsList;
                    }
                    break;
                case R.id.note_tab_words:
                    currentView.setVisibility(View.GONE);
                    if (wordsEmpty) {
                        wordsEmptyView.setVisibility(View.VISIBLE);
                        currentView = wordsEmptyView;
                    } else {
                        wordsList.setVisibility(View.VISIBLE);
                        currentView = wordsList;
                    }
                    break;
                case R.id.note_tab_recordings:
                    currentView.setVisibility(View.GONE);
                    if (recordingsEmpty) {
                        recordEmptyView.setVisibility(View.VISIBLE);
                        currentView = recordEmptyView;
                    } else {
                        recordingsList.setVisibility(View.VISIBLE);
                        currentView = recordingsList;
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                finish();
                break;
        }
    }

    /**
     * Names longer than 6 characters keep their first 5 and gain "...". For example, "ABCDEFGH" (8
     * characters) becomes "ABCDE...", while a 6-character name is kept whole.
     */
    private String shortenName(String first_name) {
        return first_name.length() > MAX_NAME_LENGTH ? first_name.substring(0, MAX_NAME_LENGTH - 1) + "..." : first_name;
    }

    /**
     * Builds an HTML line joined by BookshelfPrefs indents: words, then pages, then the CEFR text
     * if present, then the remaining days wrapped in a font color tag. Html.fromHtml renders the
     * result.
     */
    private void showBookInfo(String cefr, int words, int pages, int daysUntilExpire) {
        String wordsText = getString(R.string.bookshelf_list_words, words);
        String pagesText = getString(R.string.bookshelf_list_pages, pages);

        String info = wordsText + BookshelfPrefs.getIndentHtml() + pagesText;

        if (!TextUtils.isEmpty(cefr)) {
            String cefrText = getString(R.string.bookshelf_list_cefr, cefr);
            info += BookshelfPrefs.getIndentHtml() + cefrText;
        }

        // 30 days shows the note, while 0, a negative value or 31 adds nothing.
        if (daysUntilExpire > 0 && daysUntilExpire <= 30) {
            String remainDaysText = String.format(Locale.US, "<font color='#ffb62c'>%s</font>", getString(R.string.bookshelf_list_remain_days, daysUntilExpire));
            info += BookshelfPrefs.getIndentHtml() + remainDaysText;
        }

        extraView.setText(Html.fromHtml(info));
    }

    /**
     * Starts both requests under one dialog. It also runs again after each access key renewal
     * (both requests may renew), and the new dialog then replaces the one showing and waits for
     * both new replies.
     */
    private void requestNote() {
        if (loadingDialog != null) loadingDialog.dismiss();
        detailReady = false;
        wordsReady = false;
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        BookApi.fetchBookDetail(this, REQUEST_CODE, bookId);
        WordApi.fetchBookWords(this, REQUEST_CODE, bookId);
    }

    @Subscribe
    public void onBookDetailReady(BookDTO.Detail detail) {
        // The flag is set and the dialog dismissed before success is checked, so a failed reply
        // still counts toward closing the dialog.
        detailReady = true;
        if (wordsReady) {
            loadingDialog.dismiss();
        }
        if (detail.success) {
            // With a book from the intent, the book field keeps that object; otherwise the reply's
            // book becomes the field before showSentences reads it.
            if (!bookInfoShown) {
                book = detail.response.book;
                showBook(detail.response.book);
                showStudy(detail.response.book, detail.response.study);
            }
            showKeywords(detail.response.keywords);
            showSentences(detail.response.sentences);

            // On an empty keyword list, the visible sub view is replaced by the keywords empty
            // view.
            if (keywordsEmpty) {
                currentView.setVisibility(View.GONE);
                keywordsEmptyView.setVisibility(View.VISIBLE);
                currentView = keywordsEmptyView;
            }
        } else {
            // On failure only a toast appears, and the lists keep whatever they showed before.
            Toast.makeText(this, R.string.alert_receive_note_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onWordReady(WordDTO.Words words) {
        // A failed word reply shows no message and leaves the grid unchanged.
        wordsReady = true;
        if (detailReady) {
            loadingDialog.dismiss();
        }
        if (words.success) {
            showWords(words.response.words);
        }
    }

    @Subscribe
    public void onAccessKeyRenewed(AuthDTO.AccessKeyRenewed renewed) {
        // A failed renewal, or one made for another request code, leaves the screen as it is.
        if (renewed.requestCode == REQUEST_CODE && renewed.success) {
            // Retry the requests once the access key has been renewed
            requestNote();
        }
    }

    @Subscribe
    public void onWordDeleted(WordDTO.Deleted deleted) {
        if (wordAdapter != null && deleted.success) {
            // A negative index means the deleted word is not in this grid. The item is removed
            // from the data before notifyItemRemoved, so the grid animates a single row out.
            int index = wordAdapter.indexOf(deleted.wordId);
            if (index >= 0) {
                wordAdapter.removeItem(index);
                wordAdapter.notifyItemRemoved(index);
            }
        }
    }

    @Subscribe
    public void onWordMemorized(WordDTO.Memorize memorize) {
        if (wordAdapter != null && memorize.success) {
            // Events arriving before the word reply are ignored because wordAdapter is still null.
            wordAdapter.setMemorized(memorize.wordId, true);
        }
    }

    @Subscribe
    public void onWordForget(WordDTO.Forgot forgot) {
        if (wordAdapter != null && forgot.success) {
            // Clears the memorized mark for the word with that id, the opposite of
            // onWordMemorized.
            wordAdapter.setMemorized(forgot.wordId, false);
        }
    }
}
