/*
 * Shows a list of keyword entries in a RecyclerView with two row layouts. Each entry's type field
 * serves as the view type: onCreateViewHolder picks the header or the sentence layout from it, and
 * onBindViewHolder fills whichever holder class came back. The list is fixed when the adapter is
 * built, from the caller's list passed through Keyword.sort and then Keyword.addHeaders.
 */
package com.zalrolix.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.zalrolix.R;
import com.zalrolix.rest.response.dao.Keyword;

import java.util.ArrayList;

public class KeywordAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Keyword> keywords;

    public KeywordAdapter(Context context, ArrayList<Keyword> keywords) {
        this.context = context;
        // Positions used by getItem and getItemCount refer to the list these two calls return, not
        // to the caller's list.
        this.keywords = Keyword.addHeaders(Keyword.sort(keywords));
        this.inflater = LayoutInflater.from(context);
    }

    public Keyword getItem(int position) {
        return keywords.get(position);
    }

    @Override
    public int getItemCount() {
        return this.keywords.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's type is returned unchanged, so any value other than 1 falls to the sentence
        // layout in onCreateViewHolder.
        return getItem(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder creates only these two holder classes, so one of the two branches
        // always runs.
        if (holder instanceof SentenceViewHolder) {
            SentenceViewHolder sentenceViewHolder = (SentenceViewHolder) holder;
            sentenceViewHolder.bind(getItem(position));
        } else if (holder instanceof WordViewHolder) {
            WordViewHolder wordViewHolder = (WordViewHolder) holder;
            wordViewHolder.bind(getItem(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // View type 1 is a word header row, everything else a sentence row
        if (viewType == 1) {
            viewHolder = new WordViewHolder(inflater.inflate(R.layout.note_header_item, parent, false));
        } else {
            viewHolder = new SentenceViewHolder(inflater.inflate(R.layout.note_keyword_item, parent, false));
        }
        return viewHolder;
    }

    /**
     * An inner, non-static class, so bind can reach the adapter's context to format the source
     * line.
     */
    public class SentenceViewHolder extends RecyclerView.ViewHolder {

        private TextView sentenceView;
        private TextView sentenceFromView;

        public SentenceViewHolder(View itemView) {
            super(itemView);
            this.sentenceView = itemView.findViewById(R.id.sentence);
            this.sentenceFromView = itemView.findViewById(R.id.sentence_from);
        }

        public void bind(Keyword item) {
            this.sentenceView.setText(item.sentence);
            // The three titles fill note_sentence_from in the order series, level, book.
            this.sentenceFromView.setText(context.getString(R.string.note_sentence_from, item.ser_title, item.lev_title, item.book_title));
        }
    }

    public class WordViewHolder extends RecyclerView.ViewHolder {

        private TextView wordView;

        public WordViewHolder(View itemView) {
            super(itemView);
            this.wordView = itemView.findViewById(R.id.word);
        }

        public void bind(Keyword item) {
            this.wordView.setText(item.word);
        }
    }
}
