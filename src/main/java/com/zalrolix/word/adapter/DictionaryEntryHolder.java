/*
 * Fills one entry row by building its child views in code rather than from a fixed layout. bind
 * walks the entry's groups in order. For each group it inflates a type label when the it text is
 * non-empty, then for each EntryList a name view followed by one view per example. Every view is
 * appended to the item view, so screen order follows list order.
 */
package com.zalrolix.word.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.config.AppResources;
import com.zalrolix.word.Entry;
import com.zalrolix.word.EntryExample;
import com.zalrolix.word.EntryGroup;
import com.zalrolix.word.EntryList;

import java.util.List;

public class DictionaryEntryHolder extends RecyclerView.ViewHolder {
    private LayoutInflater inflater;

    public DictionaryEntryHolder(Context context, View itemView) {
        super(itemView);
        this.inflater = LayoutInflater.from(context);
    }

    public void bind(Entry entry) {
        // A recycled row still holds the views of the entry it showed before.
        ((ViewGroup) itemView).removeAllViews();
        // A null group list leaves the row empty once the old views are cleared.
        List<EntryGroup> groups = entry.group;
        if (groups != null) {
            ViewGroup container = (ViewGroup) itemView;
            for (EntryGroup entryGroup : groups) {
                addType(container, entryGroup.it);
                List<EntryList> entryLists = entryGroup.entryList;
                if (entryLists != null) {
                    for (EntryList entryList : entryLists) {
                        addEntryList(container, entryList);
                    }
                }
            }
        }
    }

    private void addType(ViewGroup container, String type) {
        if (!TextUtils.isEmpty(type)) {
            // Inflating with attachToRoot false gives the view the container's layout params
            // without attaching it, so the addView below adds it exactly once.
            TextView tvType = (TextView) inflater.inflate(AppResources.layout.type, container, false);
            tvType.setText(type);
            container.addView(tvType);
        }
    }

    private void addEntryList(ViewGroup container, EntryList entryList) {
        // Null EntryList items are skipped, but a null or empty ng still gets a name view, unlike
        // the type label.
        if (entryList != null) {
            addEntryName(container, entryList.ng);
            List<EntryExample> examples = entryList.examples;
            if (examples != null) {
                for (EntryExample example : examples) {
                    // Each example appears as ex and tex on one line with three spaces between
                    // them; ex "a" and tex "b" give "a   b".
                    addEntryExample(container, example.ex + "   " + example.tex);
                }
            }
        }
    }

    private void addEntryName(ViewGroup container, String name) {
        TextView tvName = (TextView) inflater.inflate(AppResources.layout.entryName, container, false);
        tvName.setText(name);
        container.addView(tvName);
    }

    private void addEntryExample(ViewGroup container, String example) {
        TextView tvExample = (TextView) inflater.inflate(AppResources.layout.example, container, false);
        tvExample.setText(example);
        container.addView(tvExample);
    }
}
