/*
 * Shows the user's saved words in a grid with filter and sort radio buttons, and keeps the grid
 * and the filter counts in step with word events received through @Subscribe methods. onCreate
 * wires the views and requests the word list; onWordLoaded fills the adapter, and the add, delete,
 * memorize and forget handlers then change it one word at a time. Each of these changes ends in
 * updateFilterCounts, which rewrites the radio labels from the adapter's counts. The add button
 * lays a WordSearcher over the list and gives it the adapter's current words, so the searcher can
 * recognise words that are already saved.
 */
package com.zalrolix.words;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.taldaro.analytics.EventTracker;
import com.taldaro.zalrolix.R;
import com.taldaro.common.util.AppUtils;
import com.zalrolix.BaseActivity;
import com.zalrolix.api.auth.WordApi;
import com.zalrolix.util2.PackageUtils;
import com.zalrolix.util2.DebouncedClickListener;
import com.zalrolix.dialogs.MessageDialog;
import com.zalrolix.payload.Results;
import com.zalrolix.rest.delivery.WordDTO;

import com.squareup.otto.Subscribe;

public class WordActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
                                                          View.OnClickListener
{
    /**
     * Built from the class hash code, so every instance of this screen passes the same value with
     * its fetch request.
     */
    private static final int CLASS_ID = WordActivity.class.hashCode();
    private RecyclerView      wordsView;
    private WordListAdapter   wordAdapter;
    private FrameLayout       wordWrapper;
    private WordSearcher      wordSearcher;
    private FloatingActionButton addButton;
    private RadioButton        allRadio;
    private RadioButton        notYetRadio;
    private RadioButton        memorizedRadio;
    private RadioButton        latestRadio;
    private RadioButton        nameRadio;

    @Override
    protected String getScreenName()
    {
        return "MyWord";
    }

    @Override
    public void finish()
    {
        super.finish();
        // Runs after super.finish() so this exit animation replaces the default one, whether the
        // user leaves with the back header or on logout.
        overridePendingTransition(R.anim.step_in, R.anim.slide_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_words);

        final Typeface lightType = ResourcesCompat.getFont(WordActivity.this, R.font.notokr_demilight);

        allRadio = (RadioButton) findViewById(R.id.word_select_all);
        // Labels start at a count of 0 until a load or add result calls updateFilterCounts.
        allRadio.setText(getString(R.string.word_filter_all, 0));
        allRadio.setOnCheckedChangeListener(this);
        allRadio.setTypeface(lightType);

        notYetRadio = (RadioButton) findViewById(R.id.word_select_not_yet);
        notYetRadio.setText(getString(R.string.word_filter_notyet, 0));
        notYetRadio.setOnCheckedChangeListener(this);
        notYetRadio.setTypeface(lightType);

        memorizedRadio = (RadioButton) findViewById(R.id.word_select_memorized);
        memorizedRadio.setText(getString(R.string.word_filter_memorized, 0));
        memorizedRadio.setOnCheckedChangeListener(this);
        memorizedRadio.setTypeface(lightType);

        wordWrapper = (FrameLayout) findViewById(R.id.word_wrapper);
        // The adapter starts with no words; onWordLoaded or onWordAdded fills it.
        wordAdapter = new WordListAdapter(this, null);
        wordsView = (RecyclerView) findViewById(R.id.words);
        // Two columns on small screens, three otherwise.
        wordsView.setLayoutManager(new GridLayoutManager(this, AppUtils.isSmallScreen(this) ? 2 : 3));
        wordsView.setAdapter(wordAdapter);

        nameRadio = (RadioButton) findViewById(R.id.word_sort_name);
        nameRadio.setOnCheckedChangeListener(this);
        nameRadio.setTypeface(lightType);
        latestRadio = (RadioButton) findViewById(R.id.word_sort_latest);
        latestRadio.setOnCheckedChangeListener(this);
        latestRadio.setTypeface(lightType);
        addButton = (FloatingActionButton) findViewById(R.id.word_add);
        addButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onDebouncedClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.word_add:
                        // Each press inflates a fresh searcher with attachToRoot false and then
                        // adds it by hand; the searcher removes itself from wordWrapper when it
                        // closes.
                        wordSearcher = (WordSearcher) LayoutInflater.from(WordActivity.this).inflate(R.layout.word_searcher, wordWrapper,
                                                                                                     false);
                        // With the saved list, a typed word that is already saved opens its detail
                        // directly instead of going through a dictionary lookup.
                        wordSearcher.setWords(wordAdapter.getWords());
                        wordWrapper.addView(wordSearcher);
                        if (PackageUtils.isTrackingEnabled(WordActivity.this))
                        {
                            EventTracker.logEvent(WordActivity.this, "MyWordAdd");
                        }
                        break;
                }
            }
        });
        findViewById(R.id.header_back).setOnClickListener(this);

        // The result arrives later as a WordDTO.Words event in onWordLoaded.
        WordApi.fetchWords(this, CLASS_ID);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Unchecking a button also calls this method; only the newly checked button applies a
        // filter or sort, so nothing is applied twice.
        if (isChecked)
        {
            // Filters: 1 all, 2 not yet, 3 memorized. Sort orders: 1 name, 2 latest.
            switch (buttonView.getId())
            {
                case R.id.word_select_all:
                    wordAdapter.setFilter(1);
                    break;
                case R.id.word_select_not_yet:
                    wordAdapter.setFilter(2);
                    break;
                case R.id.word_select_memorized:
                    wordAdapter.setFilter(3);
                    break;
                case R.id.word_sort_name:
                    wordAdapter.sortBy(1);
                    break;
                case R.id.word_sort_latest:
                    wordAdapter.sortBy(2);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.header_back:
                finish();
                break;
        }
    }

    @Subscribe
    public void onWordLoaded(WordDTO.Words event)
    {
        // A missing response or a total count of 0 hides the grid and shows the empty view
        // instead.
        if (event.response != null && event.response.totalCount > 0)
        {
            wordAdapter.setWords(event.response.words);
            // The sort is applied again from whichever sort button is checked, so a fresh load
            // keeps the user's choice; with neither checked, name order (1) is used.
            wordAdapter.sortBy(latestRadio.isChecked() ? 2 : 1);
            updateFilterCounts(true);
        } else
        {
            wordsView.setVisibility(View.GONE);
            findViewById(R.id.word_empty).setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onWordAdded(WordDTO.Added event)
    {
        if (event.success)
        {
            // No words loaded yet means the empty view is showing, so the adapter is set up and
            // the grid is shown again before the first word is added.
            if (wordAdapter.getWords() == null)
            {
                wordAdapter.setWords(null);
                wordsView.setVisibility(View.VISIBLE);
                findViewById(R.id.word_empty).setVisibility(View.GONE);
            }
            wordAdapter.addWord(event.response.word);
            wordAdapter.refresh();
            updateFilterCounts(true);
            // The confirmation closes itself after 1400 ms.
            MessageDialog dialog = new MessageDialog(this, R.drawable.ic_character_laugh, R.string.word_added);
            dialog.show();
            dialog.dismissAfter(1400L);
        }
    }

    @Subscribe
    public void onWordDeleted(WordDTO.Deleted event)
    {
        if (event.success)
        {
            // The word is removed from both the full list and the displayed list, so the grid and
            // the counts agree.
            wordAdapter.removeWord(event.wordId);
            wordAdapter.removeDisplayedWord(event.wordId);
            updateFilterCounts(true);
        }
    }

    @Subscribe
    public void onWordMemorized(WordDTO.Memorize event)
    {
        if (event.success)
        {
            wordAdapter.updateMemory(event.wordId, 1);
            // Memorizing only moves a word between the not-yet and memorized counts, so updateAll
            // is false and the "all" label keeps its value.
            updateFilterCounts(false);
        }
    }

    @Subscribe
    public void onWordForget(WordDTO.Forgot event)
    {
        if (event.success)
        {
            wordAdapter.updateMemory(event.wordId, 0);
            updateFilterCounts(false);
        }
    }

    /**
     * updateAll false skips the "all" label; the other two labels are always rewritten.
     */
    private void updateFilterCounts(boolean updateAll)
    {
        if (updateAll)
        {
            allRadio.setText(getString(R.string.word_filter_all, wordAdapter.countWords(1)));
        }
        notYetRadio.setText(getString(R.string.word_filter_notyet, wordAdapter.countWords(2)));
        memorizedRadio.setText(getString(R.string.word_filter_memorized, wordAdapter.countWords(3)));
    }

    @Subscribe
    public void onLogout(Results.BoolResult event)
    {
        // Any BoolResult event closes this screen.
        finish();
    }
}
