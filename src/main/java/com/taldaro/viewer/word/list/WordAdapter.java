/*
 * Lists Word items in a RecyclerView, with a single footer row in place of the list when it is
 * null or empty. Tapping the footer posts Words.WordHolder with the current list, and tapping a
 * word row opens WordDialogs.showWord. None of the mutators call notify methods, so callers must
 * notify the RecyclerView themselves after changing the data.
 */
package com.taldaro.viewer.word.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.ResourceIds;
import com.taldaro.viewer.dialog.WordDialogs;
import com.zalrolix.payload.Words;
import com.zalrolix.rest.response.dao.Word;

import java.util.ArrayList;

public class WordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int TYPE_ITEM = 1;
	/**
	 * Used only for the single row that shows when the list is null or empty.
	 */
	private static final int TYPE_FOOTER = 0;
	private Context context;
	private ArrayList<Word> words;

	public WordAdapter(Context context, ArrayList<Word> words) {
		this.context = context;
		this.words = words;
	}

	/**
	 * Requires a non-null list.
	 */
	public void addWord(Word word) {
		words.add(word);
	}

	/**
	 * Returns -1 when the id is absent or the list is null.
	 */
	public int indexOfWordId(int wordId) {
		if (words != null) {
			for (int i = 0; i < words.size(); i++) {
				if (words.get(i).id == wordId) {
					return i;
				}
			}
		}
		return -1;
	}

	public ArrayList<Word> getWords() {
		return words;
	}

	@Override
	public int getItemCount() {
		// One row for the footer when empty, so the list never shows zero rows.
		return isEmpty() ? 1 : words.size();
	}

	@Override
	public int getItemViewType(int position) {
		boolean empty = isEmpty();
		if (position == 0 && empty) {
			return TYPE_FOOTER;
		}

		return TYPE_ITEM;
	}

	public boolean isEmpty() {
		return words == null || words.size() == 0;
	}

	/**
	 * Out-of-range positions are ignored; the list must be non-null.
	 */
	public void removeWordAt(int position) {
		if (position >= 0 && position < words.size()) {
			words.remove(position);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ItemViewHolder) {
			((ItemViewHolder) holder).bindWord(words.get(position));
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == TYPE_FOOTER) {
			View v = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.item_word_empty, parent, false);
			return new AddWordViewHolder(v);
		}

		View v = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.item_word, parent, false);
		return new ItemViewHolder(v);
	}

	public void setWords(ArrayList<Word> words) {
		this.words = words;
	}

	/**
	 * Sets the memory value in place and ignores out-of-range positions.
	 */
	public void setWordMemory(int position, int memory) {
		if (position >= 0 && position < words.size()) {
			words.get(position).memory = memory;
		}
	}

	public class AddWordViewHolder extends RecyclerView.ViewHolder {
		public AddWordViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(v -> onAddClicked(v));
		}

		private void onAddClicked(View v) {
			// Posts the adapter's list reference, which at this point is null or empty.
			EventBus.post(new Words.WordHolder(words));
		}
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder {

		public TextView wordView;

		public ItemViewHolder(View itemView) {
			super(itemView);
			wordView = (TextView) itemView;
		}

		private void onWordClicked(Word word, View v) {
			WordDialogs.showWord(context, word, false);
		}

		public void bindWord(Word word) {
			wordView.setText(word.word);
			// The listener is reset on every bind, so a recycled row opens the word now bound to
			// it.
			itemView.setOnClickListener(v -> onWordClicked(word, v));
		}
	}
}
