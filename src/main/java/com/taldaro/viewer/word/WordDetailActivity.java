/*
 * Shows one word with two tabs, dictionary entries and example sentences, plus a memory switch and
 * add or delete actions. The "searched" extra picks the source: either a word built from extras
 * with an add button, or a saved Word parcel with delete and memory controls. onCreate starts the
 * dictionary lookup (unless entries came with the intent) and the sentence request, then registers
 * on the event bus. The results arrive in onWordSearched and onSentenceLoaded. viewMode and
 * noSentences are shared by the tab listener and the sentence handler, so whichever runs last
 * shows the right sentence view.
 */
package com.taldaro.viewer.word;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.analytics.Analytics;
import com.taldaro.event.EventBus;
import com.taldaro.common.util.AppUtils;
import com.taldaro.viewer.ResourceIds;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.model.States;
import com.taldaro.viewer.word.list.SentenceAdapter;
import com.zalrolix.api.auth.DictionaryApi;
import com.zalrolix.api.auth.WordApi;
import com.zalrolix.dialogs.MessageDialog;
import com.zalrolix.util2.PackageUtils;
import com.zalrolix.rest.delivery.DictionaryDTO;
import com.zalrolix.rest.delivery.WordDTO;
import com.zalrolix.rest.response.dao.Word;
import com.zalrolix.rest.response.dao.WordSentence;
import com.zalrolix.view.LoadingDialog;
import com.zalrolix.word.Entry;
import com.zalrolix.word.adapter.DictionaryAdapter;

import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class WordDetailActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * One value for every instance, from the Class object; it is passed with each API call.
     */
    private static final int hostKey = WordDetailActivity.class.hashCode();
    private Word word;
    private RecyclerView sentenceList;

    private static final int MODE_DICTIONARY = 0;
    private static final int MODE_SENTENCES = 1;

    private SwitchCompat memorySwitch;
    private RecyclerView entryList;
    private int viewMode = MODE_DICTIONARY;
    /**
     * Stays true until a sentence result with a positive total arrives, so choosing the sentence
     * tab first shows the empty text.
     */
    private boolean noSentences = true;
    private TextView emptySentenceView;
    private ArrayList<Entry> entries;

    /**
     * A response code that onWordAdded treats like success, closing the screen.
     */
    private static final int CODE_ALREADY_ADDED = 702;

    private LoadingDialog loadingDialog;


    private void showDeleteDialog() {
        String message = getString(ResourceIds.StringIds.word_delete_message, word.word);

        MessageDialog messageDialog = new MessageDialog(this, message);
        // Deleting sits on the secondary button; the primary button only dismisses the dialog.
        messageDialog.setSecondaryButton(ResourceIds.StringIds.word_delete_confirm, (dialog, which) -> deleteWord(dialog, which));
        messageDialog.setPrimaryButton(ResourceIds.StringIds.word_delete_cancel, (dialog, which) -> dialog.dismiss());
        messageDialog.show();
    }

    private void deleteWord(DialogInterface dialog, int which) {
        // The screen closes right after sending the request instead of waiting for the
        // WordDTO.Deleted event.
        WordApi.deleteWord(this, hostKey, word.id);

        dialog.dismiss();
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int resId = buttonView.getId();
        if (resId == ResourceIds.ViewIds.word_detail_dictionary_tab) {
            // Radio buttons report both the tab that was unchecked and the one that was checked,
            // so only the checked call acts.
            if (isChecked) {
                viewMode = MODE_DICTIONARY;

                sentenceList.setVisibility(View.GONE);
                emptySentenceView.setVisibility(View.GONE);
                entryList.setVisibility(View.VISIBLE);
            }
        } else if (resId == ResourceIds.ViewIds.word_detail_sentence_tab) {
            if (isChecked) {
                viewMode = MODE_SENTENCES;

                entryList.setVisibility(View.GONE);
                // Until sentences have loaded, the empty text is shown; onSentenceLoaded swaps it
                // for the list if results arrive while this tab is open.
                if (noSentences) {
                    emptySentenceView.setVisibility(View.VISIBLE);
                } else {
                    sentenceList.setVisibility(View.VISIBLE);
                }
            }
        } else if (resId == ResourceIds.ViewIds.word_detail_memory) {
            // Each change of the switch sends a memorize or forget request for this word.
            if (isChecked) {
                WordApi.markMemorized(this, hostKey, word.id);
            } else {
                WordApi.markForgotten(this, hostKey, word.id);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (resId == ResourceIds.ViewIds.word_detail_dim || resId == ResourceIds.ViewIds.word_detail_close) {
            finish();
        } else if (resId == ResourceIds.ViewIds.word_detail_add) {
            // Sends the word text with the current book id; the outcome arrives in onWordAdded.
            WordApi.addWord(this, hostKey, ViewerConfig.sBookId, word.word);
        } else if (resId == ResourceIds.ViewIds.word_detail_delete) {
            showDeleteDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutIds.activity_word_detail);

        if (getIntent().getBooleanExtra("searched", false)) {
            // A searched word gets only its text and title from the extras; its dictionary entries
            // may come along as a parcelable list.
            word = new Word();
            word.word = getIntent().getStringExtra("word");
            word.title = getIntent().getStringExtra("title");
            entries = getIntent().getParcelableArrayListExtra("entries");

            findViewById(ResourceIds.ViewIds.word_detail_add_group).setVisibility(View.VISIBLE);
        } else {
            // entries stays null on this path, so onCreate looks the word up in the dictionary.
            word = getIntent().getParcelableExtra("word");
            findViewById(ResourceIds.ViewIds.word_detail_saved_group).setVisibility(View.VISIBLE);
        }

        findViewById(ResourceIds.ViewIds.word_detail_delete).setOnClickListener(this);
        findViewById(ResourceIds.ViewIds.word_detail_close).setOnClickListener(this);
        findViewById(ResourceIds.ViewIds.word_detail_dim).setOnClickListener(this);
        findViewById(ResourceIds.ViewIds.word_detail_add).setOnClickListener(this);

        Typeface defaultFont = ResourcesCompat.getFont(this, ResourceIds.FontIds.font_default);
        Typeface englishFont = ResourcesCompat.getFont(this, ResourceIds.FontIds.font_english);

        ((RadioButton) findViewById(ResourceIds.ViewIds.word_detail_dictionary_tab)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(ResourceIds.ViewIds.word_detail_dictionary_tab)).setTypeface(AppUtils.isEnglish(this)? englishFont : defaultFont);

        ((RadioButton) findViewById(ResourceIds.ViewIds.word_detail_sentence_tab)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(ResourceIds.ViewIds.word_detail_sentence_tab)).setTypeface(AppUtils.isEnglish(this)? englishFont : defaultFont);

        memorySwitch = findViewById(ResourceIds.ViewIds.word_detail_memory);
        // Checked only when memory is exactly 1; the listener is attached on the next line, so
        // this initial state sends no request.
        memorySwitch.setChecked(word.memory == 1);
        memorySwitch.setOnCheckedChangeListener(this);

        entryList = findViewById(ResourceIds.ViewIds.word_detail_entries);
        entryList.setLayoutManager(new LinearLayoutManager(this));

        emptySentenceView = findViewById(ResourceIds.ViewIds.word_detail_no_sentences);
        sentenceList = findViewById(ResourceIds.ViewIds.word_detail_sentences);

        // With no entries given, a loading dialog stays up until onWordSearched dismisses it; with
        // entries, the list is filled now and EntriesShown is posted.
        if (entries == null || entries.size() == 0) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            DictionaryApi.findWord(hostKey, word.word);
        } else {
            entryList.setAdapter(new DictionaryAdapter(this, word, entries));
            EventBus.post(new States.EntriesShown());
        }

        // Sentences are requested on both paths; the result goes to onSentenceLoaded.
        WordApi.fetchWordSentences(this, hostKey, word.word);

        EventBus.register(this);

        // Shrink the container on short screens
        if (AppUtils.getScreenHeight(this) - AppUtils.getStatusBarHeight(this) < getResources().getDimension(ResourceIds.DimenIds.word_detail_min_height)) {
            LinearLayout container = findViewById(ResourceIds.ViewIds.word_detail_container);
            // For example, with an 800-pixel screen, a 50-pixel status bar and a 780-pixel
            // minimum, 750 is below 780 and the container height becomes 710.
            container.getLayoutParams().height = AppUtils.getScreenHeight(this) - AppUtils.getStatusBarHeight(this) - 40;
            container.requestLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.unregister(this);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onSentenceLoaded(WordDTO.Sentences event) {
        // A failed request or a total of zero or less leaves noSentences true and sets no adapter.
        if (!event.success || event.response.totalCount <= 0) {
            noSentences = true;
        } else {
            // An extra item built from the word is placed first, so with three sentences returned
            // the adapter gets four items. totalCount is positive here, so noSentences becomes
            // false.
            event.response.wordSentences.add(0, WordSentence.get(1, word.word));
            noSentences = event.response.totalCount == 0;

            sentenceList.setLayoutManager(new LinearLayoutManager(this));
            sentenceList.setAdapter(new SentenceAdapter(this, event.response.wordSentences));
        }

        // In dictionary mode nothing changes now; onCheckedChanged picks the view when the
        // sentence tab is chosen.
        if (viewMode == MODE_SENTENCES ) {
            if (noSentences ) {
                emptySentenceView.setVisibility(View.VISIBLE);
            } else {
                // The empty text shows if the tab was chosen before the sentences came.
                emptySentenceView.setVisibility(View.GONE);
                sentenceList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (PackageUtils.isSpindleApp(this)) {
            Analytics.logScreen(this, "BookWordDetail");
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onWordAdded(WordDTO.Added event) {
        // An already-added response closes the screen just like a success; other failures leave it
        // open.
        if (event.success || (event.response != null && event.response.code == CODE_ALREADY_ADDED)) {
            finish();
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onWordDeleted(WordDTO.Deleted event) {
        if (event.success) {
            Toast.makeText(this, ResourceIds.StringIds.word_deleted, Toast.LENGTH_LONG).show();

            // The saved controls are swapped for the add button, so the word can be added again.
            findViewById(ResourceIds.ViewIds.word_detail_saved_group).setVisibility(View.GONE);
            findViewById(ResourceIds.ViewIds.word_detail_add_group).setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onWordSearched(DictionaryDTO.Find event) {
        // The dialog is dismissed for every result, failed ones included, so a failed lookup does
        // not leave it up.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Only an HTTP 200 with at least one entry fills the list; otherwise the entry list keeps
        // no adapter and stays empty.
        if (event.httpStatus == HttpURLConnection.HTTP_OK ) {
            if (event.entries != null && event.entries.size() > 0) {
                entries = event.entries;
                entryList.setAdapter(new DictionaryAdapter(this, word, entries));
            }
        }
    }
}
