/*
 * Starts the reader's word screens, either as activities or as a bus event. Every activity launch
 * goes through open, so the reader is marked paused on purpose before the new activity starts.
 * showWord and showEntries build the same WordDetailActivity intent from either a Word or a
 * dictionary lookup, and the searched flag tells the detail screen which of the two it got.
 * showDictionary starts no activity at all.
 */
package com.taldaro.viewer.dialog;

import android.content.Context;
import android.content.Intent;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.model.States;
import com.taldaro.viewer.word.WordActivity;
import com.taldaro.viewer.word.WordDetailActivity;
import com.zalrolix.payload.Words;
import com.zalrolix.rest.response.dao.Word;
import com.zalrolix.word.Entry;

import java.util.ArrayList;

/**
 * Opens the reader's word screens. The extras are the ones WordDetailActivity reads: "searched",
 * then either "word" as a Word (a saved word) or "word" as its text with "title" and "entries" (a
 * dictionary result).
 */
public class WordDialogs {

    /**
     * The word list of the open book. WordActivity fetches the book's saved words itself, so the
     * list is not passed on (the menu gives null).
     */
    public static void show(Context context, ArrayList<Word> words) {
        open(context, new Intent(context, WordActivity.class));
    }

    /**
     * Opens the word search box over the book; the reader opens it on this event.
     */
    public static void showDictionary(Context context) {
        // The context goes unused here; the only effect is this event on the bus.
        EventBus.post(new Words.WordHolder());
    }

    /**
     * A word that was searched is handed over as its text (with the book title); a saved word as
     * the Word itself.
     */
    public static void showWord(Context context, Word word, boolean searched) {
        Intent intent = new Intent(context, WordDetailActivity.class);
        intent.putExtra("searched", searched);
        // For a searched word only its text and title travel, so no other field of the Word
        // reaches the detail screen.
        if (searched) {
            intent.putExtra("word", word.word);
            intent.putExtra("title", word.title);
        } else {
            intent.putExtra("word", word);
        }
        open(context, intent);
    }

    /**
     * A dictionary result: the entries found for the word, shown with the add button.
     */
    public static void showEntries(Context context, ArrayList<Entry> entries, String word, String title, boolean searched) {
        Intent intent = new Intent(context, WordDetailActivity.class);
        intent.putExtra("searched", searched);
        intent.putExtra("word", word);
        intent.putExtra("title", title);
        // The entries are sent as a parcelable list, so the detail screen gets copies of them, not
        // these objects.
        intent.putParcelableArrayListExtra("entries", entries);
        open(context, intent);
    }

    /**
     * The reader is paused on purpose here (States.PausedOnPurpose), so it stays open under the word
     * screen.
     */
    private static void open(Context context, Intent intent) {
        // The event is posted before startActivity, so it reaches the bus ahead of the pause that
        // the new activity brings to the reader.
        EventBus.post(new States.PausedOnPurpose());
        context.startActivity(intent);
    }
}
