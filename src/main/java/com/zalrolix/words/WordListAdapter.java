/*
 * Holds a user's saved words for a RecyclerView. The full list comes from the constructor or
 * setWords, and refresh() derives the displayed list from it by filtering on each word's memory
 * and optionally sorting. Every position the RecyclerView asks about indexes the displayed list,
 * never the full one. The mutators keep different parts in step. setWords, setFilter, sortBy and
 * updateMemory rebuild the display. addWord and removeWord touch only the full list.
 * removeDisplayedWord trims the display and notifies, and removeItem trims both lists without
 * notifying.
 */
package com.zalrolix.words;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.zalrolix.R;
import com.zalrolix.ActivityLauncher;
import com.zalrolix.rest.response.dao.Word;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Grid of saved words. Keeps all words (null until loaded) and the displayed ones: those passing
 * the filter (1 all, 2 not yet, 3 memorized), in the chosen order (1 name, 2 latest; server order
 * until sortBy is called). Tapping a word opens its detail.
 */
public class WordListAdapter extends RecyclerView.Adapter<WordListAdapter.WordViewHolder> {

    private Context context;
    /**
     * May be null; every method that walks it checks for null first, and addWord creates it on the
     * first add.
     */
    private ArrayList<Word> words;
    /**
     * Replaced on each refresh, but it holds the same Word objects as words, so a memory change
     * made through words is seen here too.
     */
    private ArrayList<Word> displayed = new ArrayList<>();
    /**
     * Starts at 1, so every word shows until setFilter is called.
     */
    private int filter = 1;
    /**
     * 0 matches neither sort case in refresh, so the display keeps the order of words; any value
     * other than 1 or 2 does the same.
     */
    private int sortOrder = 0;

    public WordListAdapter(Context context, ArrayList<Word> words) {
        this.context = context;
        this.words = words;
        refresh();
    }

    /**
     * Any filter other than 1 or 2 falls through to the memorized test, so it behaves like 3.
     * Example: words with memory 1, 0 and 2 pass filter 2 as the 0 and the 2, and pass filter 3
     * only as the 1.
     */
    private static boolean matches(Word word, int filter) {
        return filter == 1 || (filter == 2 ? word.memory != 1 : word.memory == 1);
    }

    /**
     * The live list of all words, not a copy; null until words are set or added.
     */
    public ArrayList<Word> getWords() {
        return words;
    }

    public void setWords(ArrayList<Word> words) {
        this.words = words;
        refresh();
    }

    /**
     * Adds to all words only; refresh() shows it.
     */
    public void addWord(Word word) {
        // Created lazily so a word can be added before any list was set.
        if (words == null) {
            words = new ArrayList<>();
        }
        words.add(word);
    }

    /**
     * Rebuilds the displayed words from all words with the current filter and order.
     */
    public void refresh() {
        // A new list rather than clear(); when words is null the display is simply empty.
        displayed = new ArrayList<>();
        if (words != null) {
            for (Word word : words) {
                if (matches(word, filter)) {
                    displayed.add(word);
                }
            }
        }
        // Collections.sort is stable, so words with equal names or equal reg_time keep their order
        // from words; the name order ignores case, putting "apple" before "Banana".
        if (sortOrder == 1) {
            Collections.sort(displayed, (a, b) -> a.word.compareToIgnoreCase(b.word));
        } else if (sortOrder == 2) {
            // Comparing b to a gives newest first: a word with reg_time 9 sorts ahead of one with
            // 5.
            Collections.sort(displayed, (a, b) -> Long.compare(b.reg_time, a.reg_time));
        }
        // Whole-list notification, since a new filter or order can move every row.
        notifyDataSetChanged();
    }

    public void setFilter(int filter) {
        this.filter = filter;
        refresh();
    }

    public void sortBy(int sortOrder) {
        this.sortOrder = sortOrder;
        refresh();
    }

    /**
     * Counts over all words with the filter passed in, not the adapter's own, so the number is the
     * same whichever filter is on display.
     */
    public int countWords(int filter) {
        int count = 0;
        if (words != null) {
            for (Word word : words) {
                if (matches(word, filter)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Position of the word among the displayed words, or -1.
     */
    public int indexOf(int wordId) {
        // Linear scan; the first displayed word with the id wins.
        for (int i = 0; i < displayed.size(); i++) {
            if (displayed.get(i).id == wordId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the word from all words; the displayed list is left to removeDisplayedWord.
     */
    public void removeWord(int wordId) {
        if (words != null) {
            for (int i = 0; i < words.size(); i++) {
                // Stops at the first word with the id; a second word sharing it would stay.
                if (words.get(i).id == wordId) {
                    words.remove(i);
                    return;
                }
            }
        }
    }

    public void removeDisplayedWord(int wordId) {
        // The position is looked up before removing, so notifyItemRemoved names the row the
        // RecyclerView still shows; an id not on display changes nothing.
        int index = indexOf(wordId);
        if (index >= 0) {
            displayed.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Removes the displayed word at the position from both lists; the caller notifies.
     */
    public void removeItem(int position) {
        // The position must lie within the displayed list; the removed Word is then dropped from
        // all words through ArrayList.remove(Object), which removes the first equal element.
        Word word = displayed.remove(position);
        if (words != null) {
            words.remove(word);
        }
    }

    /**
     * A word whose memory no longer passes the filter leaves the display.
     */
    public void updateMemory(int wordId, int memory) {
        // Every word with the id gets the value, unlike removeWord, which stops at the first.
        if (words != null) {
            for (Word word : words) {
                if (word.id == wordId) {
                    word.memory = memory;
                }
            }
        }
        // Refreshes even when no word matched, so the display always follows the current filter
        // and order.
        refresh();
    }

    public void setMemorized(int wordId, boolean memorized) {
        // true maps to 1, the value filter 3 selects; false maps to 0, which filter 2 selects.
        updateMemory(wordId, memorized ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        return displayed.size();
    }

    @NonNull
    @Override
    public WordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is still
        // passed so the row's layout params are read against it.
        return new WordViewHolder(LayoutInflater.from(context).inflate(R.layout.item_word, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WordViewHolder holder, int position) {
        // The position indexes displayed, so it stays valid only while displayed matches what was
        // last notified.
        holder.bind(displayed.get(position));
    }

    /**
     * An inner class rather than static, so bind can reach the adapter's context.
     */
    public class WordViewHolder extends RecyclerView.ViewHolder {

        private TextView wordView;

        public WordViewHolder(View itemView) {
            super(itemView);
            // The item_word layout's root is the TextView itself.
            wordView = (TextView) itemView;
        }

        public void bind(Word word) {
            wordView.setText(word.word);
            // Reset on every bind, so a recycled row opens its current word.
            itemView.setOnClickListener(v -> ActivityLauncher.openWordDetail(context, word));
        }
    }
}
