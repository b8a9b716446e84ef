/*
 * Binds a header row: an optional source line built from the Word's title, the headword and its
 * pronunciation. The three TextViews are looked up once in the constructor and reused on every
 * bind of a recycled row.
 */
package com.zalrolix.word.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.config.AppResources;
import com.zalrolix.rest.response.dao.Word;
import com.zalrolix.word.Entry;

public class DictionaryHeaderHolder extends RecyclerView.ViewHolder {

    private TextView from;
    private TextView word;
    private TextView pronounce;

    public DictionaryHeaderHolder(View itemView) {
        super(itemView);
        this.from = itemView.findViewById(AppResources.id.from);
        this.word = itemView.findViewById(AppResources.id.word);
        this.pronounce = itemView.findViewById(AppResources.id.pronounce);
    }

    public void bind(boolean displayFrom, Word word, Entry entry) {
        from.setVisibility(displayFrom ? View.VISIBLE : View.GONE);
        // The source text is filled from the headerTitle string with word.title even when the view
        // is hidden.
        from.setText(from.getContext().getString(AppResources.Strings.headerTitle, word.title));
        // the adapter passes no entry when it has no entries and shows only a header
        this.word.setText(entry == null || TextUtils.isEmpty(entry.head) ? word.word : entry.head);
        // A null entry or pron clears any text left from the row's previous binding.
        this.pronounce.setText(entry != null ? entry.pron : null);
    }
}
