/*
 * Shows one word as a popup with two tabs, dictionary definitions and example sentences, both
 * filled by results that arrive later as @Subscribe events. The intent decides the mode: with
 * "searched" set, it builds a Word from the plain string and shows back and add buttons; otherwise
 * it takes a saved Word and shows close, delete and a memorize switch. onCreate shows a loading
 * dialog and sends the dictionary and sentence requests at the same time. The two tab handlers and
 * onSentenceReady share currentMode and examplesAreEmpty to decide which examples view is visible.
 * Add and delete requests go to WordApi, and a success event for either one closes the screen.
 */
package com.zalrolix.words;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.zalrolix.R;
import com.taldaro.common.util.AppUtils;
import com.taldaro.viewer.word.list.SentenceAdapter;
import com.zalrolix.BaseActivity;
import com.zalrolix.api.auth.DictionaryApi;
import com.zalrolix.api.auth.WordApi;
import com.zalrolix.dialogs.MessageDialog;
import com.zalrolix.payload.Results;
import com.zalrolix.rest.delivery.DictionaryDTO;
import com.zalrolix.rest.delivery.WordDTO;
import com.zalrolix.rest.response.dao.Word;
import com.zalrolix.rest.response.dao.WordSentence;
import com.zalrolix.view.LoadingDialog;
import com.zalrolix.word.Entry;
import com.zalrolix.word.adapter.DictionaryAdapter;

import java.util.ArrayList;

import com.squareup.otto.Subscribe;

public class WordDetailActivity extends BaseActivity implements View.OnClickListener,
                                                                CompoundButton.OnCheckedChangeListener
{
    private static final int     CLASS_ID = WordDetailActivity.class.hashCode();
    /**
     * currentMode uses these values so that onSentenceReady knows whether the examples tab is
     * showing when the sentences arrive.
     */
    private static final int     MODE_DEFINITION = 0;
    private static final int MODE_EXAMPLES = 1;
    private              Word    word;
    private int                currentMode = MODE_DEFINITION;
    private RecyclerView       definitionView;
    private ArrayList<Entry>   entries;
    private LoadingDialog      loadingDialog;
    private RecyclerView       examplesView;
    private TextView           examplesEmpty;
    /**
     * Stays true until sentences arrive with at least one item, so choosing the tab early shows
     * the empty text.
     */
    private boolean            examplesAreEmpty = true;
    private ArrayList<WordSentence> sentences;
    private SwitchCompat memorizeSwitch;

    @Override
    protected String getScreenName()
    {
        return "MyWordDetail";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_detail);

        if (getIntent().getBooleanExtra("searched", false))
        {
            word = new Word();
            word.word = getIntent().getStringExtra("word");
            // These entries are replaced if the dictionary lookup below succeeds; only that event
            // sets the definition adapter.
            entries = getIntent().getParcelableArrayListExtra("entries");
            // A searched word is built without an id, so memorize is hidden and only adding is
            // offered.
            findViewById(R.id.word_memorize_wrapper).setVisibility(View.GONE);
            findViewById(R.id.word_detail_back).setVisibility(View.VISIBLE);
            findViewById(R.id.word_detail_add).setVisibility(View.VISIBLE);
        } else
        {
            word = getIntent().getParcelableExtra("word");
            findViewById(R.id.word_detail_close).setVisibility(View.VISIBLE);
            findViewById(R.id.word_detail_delete).setVisibility(View.VISIBLE);
        }

        definitionView = (RecyclerView) findViewById(R.id.word_definition_view);
        definitionView.setLayoutManager(new LinearLayoutManager(this));

        examplesEmpty = (TextView) findViewById(R.id.word_examples_empty);
        examplesView = (RecyclerView) findViewById(R.id.word_examples_view);
        examplesView.setLayoutManager(new LinearLayoutManager(this));

        memorizeSwitch = (SwitchCompat) findViewById(R.id.word_memorize);
        // memory 1 means memorized. The switch is set before the listener is attached, so the
        // initial state sends no markMemorized or markForgotten request.
        memorizeSwitch.setChecked(word.memory == 1);
        memorizeSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.word_detail_delete).setOnClickListener(this);
        findViewById(R.id.word_detail_close).setOnClickListener(this);
        findViewById(R.id.word_detail_back).setOnClickListener(this);
        findViewById(R.id.word_detail_add).setOnClickListener(this);
        ((RadioButton) findViewById(R.id.word_dictionary)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.word_examples)).setOnCheckedChangeListener(this);

        loadingDialog = new LoadingDialog(this);
        // Only onWordSearched dismisses this dialog, whether or not the lookup succeeds; the
        // sentence result leaves it alone.
        loadingDialog.show();

        // The two requests are independent, and either result may arrive first.
        DictionaryApi.findWord(CLASS_ID, word.word);
        WordApi.fetchWordSentences(this, CLASS_ID, word.word);

        // Shrink the popup when the available height is smaller than its default height
        if (AppUtils.getScreenHeight(this) - AppUtils.getStatusBarHeight(this) < getResources().getDimension(R.dimen.popup_height))
        {
            LinearLayout rootView = (LinearLayout) findViewById(R.id.activity_word_detail);
            // Example: screen 800, status bar 50 and popup height 900 give 750 < 900, so the
            // height becomes 800 - 50 - 40 = 710.
            rootView.getLayoutParams().height = AppUtils.getScreenHeight(this) - AppUtils.getStatusBarHeight(this) - 40;
            rootView.requestLayout();
        }
    }

    @Subscribe
    public void onWordSearched(DictionaryDTO.Find event)
    {
        loadingDialog.dismiss();
        // A failed or empty lookup leaves the definition list with no adapter, so the tab stays
        // blank.
        if (event.httpStatus == 200 && event.entries != null && event.entries.size() > 0)
        {
            entries = event.entries;
            definitionView.setAdapter(new DictionaryAdapter(this, word, entries));
        }
    }

    private void showDeleteDialog()
    {
        MessageDialog dialog = new MessageDialog(this, R.layout.dialog_adult, getString(R.string.word_ask_deleted, word.word));
        // Delete is the secondary button and goes through onDeleteConfirmed; cancel only dismisses
        // the dialog.
        dialog.setSecondaryButton(R.string.delete, this::onDeleteConfirmed);
        dialog.setPrimaryButton(R.string.cancel, (dlg, which) -> dlg.dismiss());
        dialog.show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which)
    {
        // The screen closes only when the Deleted event reports success, in onWordDeleted.
        WordApi.deleteWord(this, CLASS_ID, word.id);
        dialog.dismiss();
    }

    @Subscribe
    public void onWordDeleted(WordDTO.Deleted event)
    {
        if (event.success)
        {
            finish();
        }
    }

    @Subscribe
    public void onWordAdded(WordDTO.Added event)
    {
        if (event.success)
        {
            finish();
        }
    }

    @Subscribe
    public void onWordMemorized(WordDTO.Memorize event)
    {

    }

    @Subscribe
    public void onWordForget(WordDTO.Forgot event)
    {

    }

    @Subscribe
    public void onLogout(Results.BoolResult event)
    {
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Unlike the tabs, the memorize switch acts on both states: checked sends markMemorized
        // and unchecked sends markForgotten.
        switch (buttonView.getId())
        {
            case R.id.word_dictionary:
                if (isChecked)
                {
                    currentMode = MODE_DEFINITION;
                    // Both examples views are hidden because either one may have been visible.
                    examplesView.setVisibility(View.GONE);
                    examplesEmpty.setVisibility(View.GONE);
                    definitionView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.word_examples:
                if (isChecked)
                {
                    currentMode = MODE_EXAMPLES;
                    definitionView.setVisibility(View.GONE);
                    // Until sentences arrive, examplesAreEmpty is true, so the empty text shows
                    // here.
                    if (examplesAreEmpty)
                    {
                        examplesEmpty.setVisibility(View.VISIBLE);
                    } else
                    {
                        examplesView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.word_memorize:
                if (isChecked)
                {
                    WordApi.markMemorized(this, CLASS_ID, word.id);
                } else
                {
                    WordApi.markForgotten(this, CLASS_ID, word.id);
                }
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.word_detail_delete:
                showDeleteDialog();
                break;
            case R.id.word_detail_close:
            case R.id.word_detail_back:
                finish();
                break;
            case R.id.word_detail_add:
                // A success result closes the screen through onWordAdded.
                WordApi.addWord(this, CLASS_ID, "empty", word.word);
                break;
        }
    }

    @Subscribe
    public void onSentenceReady(WordDTO.Sentences event)
    {
        if (event.success)
        {
            sentences = event.response.wordSentences;
            // A null list and a list of size 0 both count as empty.
            examplesAreEmpty = sentences == null || sentences.size() == 0;
            examplesView.setAdapter(new SentenceAdapter(this, sentences));
            // Visibility changes here only when the examples tab is already chosen; otherwise the
            // tab handler applies examplesAreEmpty later.
            if (currentMode == MODE_EXAMPLES)
            {
                if (examplesAreEmpty)
                {
                    examplesEmpty.setVisibility(View.VISIBLE);
                } else
                {
                    // The empty text shows if the tab was chosen before the sentences came.
                    examplesEmpty.setVisibility(View.GONE);
                    examplesView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
