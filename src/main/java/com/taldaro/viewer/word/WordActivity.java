/*
 * Lists the saved words of the current book in a grid and keeps that list in step with word events
 * from the shared event bus. onCreate builds the adapter and grid, requests the book's words
 * through WordApi and registers for events. The loaded, added, deleted, memorized and forgotten
 * handlers then edit the adapter, finding words by id. The action button posts a WordHolder with
 * the current words, and because this activity also subscribes to that event, the post closes it;
 * onDestroy unregisters.
 */
package com.taldaro.viewer.word;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.analytics.Analytics;
import com.taldaro.event.EventBus;
import com.taldaro.common.util.AppUtils;
import com.taldaro.viewer.ResourceIds;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.word.list.WordAdapter;
import com.zalrolix.api.auth.WordApi;
import com.zalrolix.util2.PackageUtils;
import com.zalrolix.payload.Words;
import com.zalrolix.rest.delivery.WordDTO;
import com.zalrolix.rest.response.WordsResponse;
import com.zalrolix.rest.response.dao.Word;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class WordActivity extends Activity implements View.OnClickListener {

    /**
     * Taken from the Class object, so every instance shares one value; it is passed with each
     * WordApi call.
     */
    private static final int hostKey = WordActivity.class.hashCode();
    private WordAdapter adapter;
    private RecyclerView recyclerView;
    private Button actionButton;

    @Override
    public void finish() {
        // Setting the transition here covers every close path, including the one from
        // onSearchDictionary.
        super.finish();
        overridePendingTransition(
            ResourceIds.AnimIds.word_close_enter,
            ResourceIds.AnimIds.word_close_exit
        );
    }

    @Override
    public void onClick(View view) {
        int resId = view.getId();
        if (resId == ResourceIds.ViewIds.word_dim) {
            finish();
        } else if (resId == ResourceIds.ViewIds.word_action || resId == ResourceIds.ViewIds.word_game) {
            // The list is read from the adapter at click time, so it reflects every add, delete
            // and memory change applied by the handlers below.
            ArrayList<Word> words = adapter.getWords();
            EventBus.post(new Words.WordHolder(words));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutIds.activity_word);

        adapter = new WordAdapter(this, new ArrayList<>());

        recyclerView = findViewById(ResourceIds.ViewIds.word_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, AppUtils.isTablet(this) ? 2 : 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        actionButton = findViewById(ResourceIds.ViewIds.word_action);
        actionButton.setText(AppUtils.isEnglish(this)?
            getResources().getString(ResourceIds.StringIds.word_action_english):
            getResources().getString(ResourceIds.StringIds.word_action_default)
        );

        findViewById(ResourceIds.ViewIds.word_dim).setOnClickListener(this);
        findViewById(ResourceIds.ViewIds.word_action).setOnClickListener(this);

        // The words come back as a WordDTO.Words event handled by onWordLoaded, not as a return
        // value.
        WordApi.fetchBookWords(this, hostKey, ViewerConfig.sBookId);
        EventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.unregister(this);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onSearchDictionary(Words.WordHolder event) {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (PackageUtils.isSpindleApp(this)) {
            Analytics.logScreen(this, "BookWord");
        }
    }

    //Event listeners

    @Subscribe
    @SuppressWarnings("unused")
    public void onWordAdded(WordDTO.Added event) {
        if (event.success) {
            // The added word is appended and the whole grid is redrawn.
            adapter.addWord(event.response.word);
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onWordDeleted(WordDTO.Deleted event) {
        if (event.success) {
            int wordId = event.wordId;
            // A negative index means the word is not in this list, so the event is ignored.
            int index = adapter.indexOfWordId(wordId);
            if (index >= 0) {
                adapter.removeWordAt(index);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onWordLoaded(WordDTO.Words event) {
        WordsResponse response = event.response;
        // A null response keeps whatever list is already shown instead of clearing it.
        if (response != null) {
            adapter.setWords(response.words);
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onWordMemorized(WordDTO.Memorize event) {
        if (event.success) {
            int wordId = event.wordId;
            int index = adapter.indexOfWordId(wordId);
            if (index >= 0) {
                // 1 marks the word memorized and 0 (below) forgotten, the same flag
                // WordDetailActivity reads to set its memory switch.
                adapter.setWordMemory(index, 1);
            }
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onWordForgotten(WordDTO.Forgot event) {
        if (event.success) {
            int wordId = event.wordId;
            int index = adapter.indexOfWordId(wordId);
            if (index >= 0) {
                adapter.setWordMemory(index, 0);
            }
        }
    }
}
