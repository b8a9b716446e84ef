/*
 * Shows a word's dictionary entries as alternating RecyclerView rows: each entry takes two
 * positions, a header with headword and pronunciation, then a body with its groups, senses and
 * examples. Positions map to entries by halving and to view types by parity, so each header sits
 * directly above its body.
 */
package com.zalrolix.word.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.config.AppResources;
import com.zalrolix.rest.response.dao.Word;
import com.zalrolix.word.Entry;

import java.util.ArrayList;

public class DictionaryAdapter extends RecyclerView.Adapter {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ENTRY = 1;
    private Context context;
    private LayoutInflater inflater;
    private Word word;
    private ArrayList<Entry> entries;

    public DictionaryAdapter(Context context, Word word, ArrayList<Entry> entries) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.word = word;
        this.entries = entries;
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions are headers and odd ones bodies; for example position 3 is the body of
        // entry 3 / 2 = 1.
        return (position % 2 == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ENTRY;
    }

    @Override
    public int getItemCount() {
        // Three entries give six rows. With entries null, one header row is shown and bound with a
        // null entry so it falls back to the Word's own text; an empty non-null list gives zero
        // rows.
        return (entries != null) ? entries.size() * 2 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DictionaryEntryHolder) {
            ((DictionaryEntryHolder) holder).bind(getEntry(position));
        } else if (holder instanceof DictionaryHeaderHolder) {
            ((DictionaryHeaderHolder) holder).bind(position == 0 && !TextUtils.isEmpty(word.title), word, getEntry(position));
        }
    }

    private Entry getEntry(int position) {
        return (entries != null) ? entries.get(position / 2) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER: {
                return new DictionaryHeaderHolder(inflater.inflate(AppResources.layout.header, parent, false));
            }
            default: {
                return new DictionaryEntryHolder(context, inflater.inflate(AppResources.layout.entry, parent, false));
            }
        }

    }
}
