/*
 * Lists WordSentence items in a RecyclerView, using each item's type field to choose the row
 * layout. getItemViewType returns the raw type, and onCreateViewHolder turns a type of 1 into a
 * word header and any other value into a sentence row. onBindViewHolder then dispatches by holder
 * class. The list is held by reference, and a null list shows no rows.
 */
package com.taldaro.viewer.word.list;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.common.util.AppUtils;
import com.taldaro.viewer.ResourceIds;
import com.zalrolix.resources.CommonResourceIds;
import com.zalrolix.rest.response.dao.WordSentence;

import java.util.ArrayList;

public class SentenceAdapter extends RecyclerView.Adapter {
	private Context context;
	private ArrayList<WordSentence> sentences;
	private LayoutInflater inflater;

	public SentenceAdapter(Context context, ArrayList<WordSentence> sentences) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.sentences = sentences;
	}

	public WordSentence getSentence(int position){
		return sentences.get(position);
	}

	@Override
	public int getItemCount() {
		return sentences != null ? sentences.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// The raw value becomes the RecyclerView view type, so each distinct value gets its own
		// recycling pool, though only 1 and not-1 differ in layout.
		return getSentence(position).type;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof SentenceAdapter.SentenceViewHolder) {
			((SentenceViewHolder) holder).bindSentence(getSentence(position));
		} else if (holder instanceof SentenceAdapter.WordViewHolder) {
			((WordViewHolder) holder).bindWord(getSentence(position));
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Every value other than 1, including 0 and negatives, gets the sentence layout.
		if (viewType!=1) {
			return new SentenceViewHolder(inflater.inflate(ResourceIds.LayoutIds.item_word_sentence, parent, false));
		}
		return new WordViewHolder(inflater.inflate(ResourceIds.LayoutIds.item_word_sentence_word, parent, false));
	}

	public class WordViewHolder extends RecyclerView.ViewHolder {

		private TextView wordView;

		public WordViewHolder(View itemView) {
			super(itemView);
			wordView = (TextView) itemView.findViewById(ResourceIds.ViewIds.sentence_word);
		}

		public void bindWord(WordSentence wordSentence){
			wordView.setText(wordSentence.word);
		}
	}

	public class SentenceViewHolder extends RecyclerView.ViewHolder {

		private TextView sentenceView;
		private TextView titleView;
		private Typeface openSans;
		private Typeface roboto;

		public SentenceViewHolder(View itemView) {
			super(itemView);
			// Both fonts are loaded on each holder creation; in the alternate style both text
			// views use Open Sans, otherwise Roboto. The two conditions are written in opposite
			// senses but pick the same face.
			openSans = ResourcesCompat.getFont(context, CommonResourceIds.FontIds.open_sans);
			roboto = ResourcesCompat.getFont(context, CommonResourceIds.FontIds.roboto);

			sentenceView = itemView.findViewById(ResourceIds.ViewIds.sentence_text);
			sentenceView.setTypeface(AppUtils.useAlternateStyle(context)? openSans : roboto);


			titleView = (TextView) itemView.findViewById(ResourceIds.ViewIds.sentence_source);
			titleView.setTypeface(!AppUtils.useAlternateStyle(context)? roboto : openSans);
		}

		public void bindSentence(WordSentence wordSentence){
			sentenceView.setText(
					wordSentence.sentence.replaceAll("‘", "\'").replaceAll("’", "\'"));
			titleView.setText(
					context.getString(ResourceIds.StringIds.sentence_source_format, wordSentence.ser_title, wordSentence.lev_title, wordSentence.book_title));
		}
	}
}
