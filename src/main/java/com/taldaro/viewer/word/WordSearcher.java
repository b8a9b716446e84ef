/*
 * Shows a word-search panel that sits just above the soft keyboard and looks up the typed word,
 * first in a local list and otherwise through the dictionary API. When attached, it focuses the
 * input, opens the keyboard after a delay and installs a layout listener that measures the
 * keyboard as the gap between PageLayout.sContentHeight and the visible height. The first time the
 * keyboard is detected, it posts WordSearching(true) and KeyboardOpened and moves the panel above
 * the keyboard. A local match opens the word dialog at once; a miss shows a loading dialog and
 * waits for a DictionaryDTO.Find event on the bus. Closing removes the panel and posts
 * KeyboardClosed and WordSearching(false) with the same height sum used on open, and the bus
 * registration and layout listener exist only between attach and detach.
 */
package com.taldaro.viewer.word;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import com.taldaro.event.EventBus;
import com.taldaro.common.util.AppUtils;
import com.taldaro.common.util.KeyboardUtil;
import com.taldaro.view.KeyboardDetectableEditText;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.ResourceIds;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.dialog.WordDialogs;
import com.taldaro.viewer.model.States;
import com.taldaro.viewer.model.Status;
import com.taldaro.viewer.model.Wrappers;
import com.zalrolix.api.auth.DictionaryApi;
import com.zalrolix.rest.delivery.DictionaryDTO;
import com.zalrolix.rest.delivery.WordDTO;
import com.zalrolix.rest.response.dao.Word;
import com.zalrolix.view.LoadingDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class WordSearcher extends RelativeLayout implements View.OnClickListener {

	/**
	 * Sent with every findWord request; it comes from the class's hashCode, so every instance
	 * sends the same key.
	 */
	private static final int HOST_KEY = WordSearcher.class.hashCode();
	/**
	 * Gap in pixels between content height and visible height above which the keyboard counts as
	 * open. For example, content 1800 and visible 1700 give 100, which does not count, while
	 * visible 1000 gives 800, which does.
	 */
	private static final int KEYBOARD_THRESHOLD = 150;
	private ArrayList<Word> words;
	private KeyboardDetectableEditText searchInput;
	private Context context;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * Set once when the keyboard is first detected and reused by every closePanel call, so the
	 * closing post carries the same sum as the opening one; it stays 0 until then.
	 */
	private int keyboardHeight = 0;
	private LoadingDialog lookupDialog;
	/**
	 * Set by onSizeChanged; the layout listener repositions the panel only after this, because
	 * setPosition subtracts getHeight().
	 */
	private boolean hasLaidOut = false;

	public WordSearcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	private void removeFromParent() {
		ViewParent parent = this.getParent();
		if (parent != null && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(this);
		}
	}

	private void showKeyboard() {
		KeyboardUtil.showKeyboard(getContext(), searchInput);
	}

	private void onKeyboardDismissed() {
		closePanel(keyboardHeight);
	}

	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			searchTypedWord();
			return true;
		}
		return false;
	}

	private void hideAndRemove() {
		KeyboardUtil.hideKeyboard(getContext(), searchInput);
		removeFromParent();
	}

	private void showSearchResults(DictionaryDTO.Find found, String searchedWord) {
		KeyboardUtil.hideKeyboard(getContext(), searchInput);
		closePanel(keyboardHeight);
		WordDialogs.showEntries(context, found.entries, searchedWord, ViewerConfig.sTitle, true);
	}

	/**
	 * Posts keyboard plus panel height with false, mirroring the sum that showAboveKeyboard posted
	 * with true.
	 */
	private void closePanel(int keyboardHeight) {
		removeFromParent();
		EventBus.post(new Status.KeyboardClosed());
		EventBus.post(new Wrappers.WordSearching(keyboardHeight+ getHeight(), false));
	}

	private void setPosition(int keyboardHeight) {
		// Puts the panel's bottom edge on the keyboard's top: a display of 1920, keyboard of 800
		// and panel of 120 give y = 1000. The panel is made visible only after it is placed.
		this.setY(PageLayout.sDisplayHeight - keyboardHeight - getHeight());
		setVisibility(VISIBLE);
	}

	private void showAboveKeyboard(int keyboardHeight) {
		EventBus.post(new Wrappers.WordSearching(keyboardHeight + getHeight(), true));
		EventBus.post(new Status.KeyboardOpened());
		setPosition(keyboardHeight);
	}

	private void searchTypedWord() {
		String typedWord = searchInput.getText().toString();
		// Empty input does nothing; a case-insensitive local match skips the network request.
		if (!TextUtils.isEmpty(typedWord)) {

			Word wordAlreadyHave = findWordByText(typedWord);
			if (wordAlreadyHave == null) {
				// Kept in a field so onWordSearched can dismiss it when the result event arrives.
				lookupDialog = new LoadingDialog(getContext());
				lookupDialog.show();
				DictionaryApi.findWord(HOST_KEY, typedWord);
			} else {
				// Closed first, as for a search result, so the detail screen's own lookup does not
				// reach this searcher.
				KeyboardUtil.hideKeyboard(getContext(), searchInput);
				closePanel(keyboardHeight);
				WordDialogs.showWord(context, wordAlreadyHave, false);
			}
		}
	}

	/**
	 * Linear, case-insensitive scan that returns the first match, or null when the list is unset,
	 * empty or has no match.
	 */
	public Word findWordByText(String wordText) {
		if (words != null && words.size() > 0) {
			for (Word word : this.words) {
				if (word.word.equalsIgnoreCase(wordText)) {
					return word;
				}
			}
		}
		return null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		searchInput.requestFocus();
		// The keyboard is opened after a 320 ms delay; focus is requested first so it has a
		// target.
		searchInput.postDelayed(() -> showKeyboard(), 320);

        // Detects the soft keyboard by comparing the visible height with the content height
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Belongs to this listener alone; a new listener is built on each attach, so the flag
            // starts false every time.
            private boolean keyboardOpen = false;

            private boolean matchesContentHeight(int currentHeight) {
                // The keyboard counts as closed only when the visible height equals the content
                // height exactly.
                return keyboardOpen && PageLayout.sContentHeight == currentHeight;
            }

            private boolean isKeyboardShowing(int currentHeight) {
                // Fires once per opening, because it requires keyboardOpen to be false.
                return !keyboardOpen && PageLayout.sContentHeight - currentHeight> KEYBOARD_THRESHOLD;
            }

            @Override
            public void onGlobalLayout() {
                final int currentHeight = AppUtils.getVisibleHeight(context);
				if (isKeyboardShowing(currentHeight)) {
					// For example, content 1800 and visible 1000 give a keyboard height of 800.
					keyboardHeight = PageLayout.sContentHeight - currentHeight;
					keyboardOpen = true;
					showAboveKeyboard(keyboardHeight);
				} else if (matchesContentHeight(currentHeight)){
                    keyboardOpen = false;
                } else if (hasLaidOut){
					// keyboardHeight keeps the amount posted on open, for closePanel's post.
					setPosition(PageLayout.sContentHeight - currentHeight);
                }
            }
        };

		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		EventBus.register(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds.ViewIds.word_search_button) {
			searchTypedWord();
		} else if (id == ResourceIds.ViewIds.word_search_close) {
			KeyboardUtil.hideKeyboard(getContext(), searchInput);
			closePanel(keyboardHeight);
		} else if (id == ResourceIds.ViewIds.word_search_clear) {
			searchInput.setText("");
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

        // removeOnGlobalLayoutListener exists from API 16; older devices need the deprecated name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }

		EventBus.unregister(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		searchInput = (KeyboardDetectableEditText) findViewById(ResourceIds.ViewIds.word_search_input);

		searchInput.setOnKeyboardDismissListener(() -> onKeyboardDismissed());

		searchInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
		this.findViewById(ResourceIds.ViewIds.word_search_close).setOnClickListener(this);
		this.findViewById(ResourceIds.ViewIds.word_search_button).setOnClickListener(this);

		this.findViewById(ResourceIds.ViewIds.word_search_clear).setOnClickListener(this);
		// The clear button is hidden in the alternate style but keeps its click listener.
		this.findViewById(ResourceIds.ViewIds.word_search_clear).setVisibility(AppUtils.useAlternateStyle(context)? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		hasLaidOut = true;
	}

	@Subscribe
	public void onWordAdded(WordDTO.Added added) {
		// A word is added only when a list was set and the add succeeded; setWords stores the
		// caller's list, so this changes that list too.
		if (words != null && added.success) {
			words.add(added.response.word);
		}
	}

	@Subscribe
	public void onEntriesShown(States.EntriesShown event) {
		// After 64 ms, hides the keyboard and removes the panel without posting the close events
		// that closePanel sends.
		postDelayed(()-> hideAndRemove(), 64);
	}

	@Subscribe
	public void onWordDeleted(WordDTO.Deleted deleted) {
		if (words != null && deleted.success) {
			// Matches by id and removes the first hit only; returning at once avoids the index
			// shift that remove causes.
			for (int i = 0; i < words.size(); i++) {
				if (words.get(i).id == deleted.wordId) {
					words.remove(i);
					return;
				}
			}
		}
	}

	@Subscribe
	public void onWordSearched(DictionaryDTO.Find result) {
		// Null when no search from this panel created a dialog.
		if (lookupDialog != null) {
			if (lookupDialog.isShowing()) {
				lookupDialog.dismiss();
			}
		}

		// The text is read when the result arrives and is used both in the not-found toast and as
		// the dialog's searched word.
		String typedWord = searchInput.getText().toString();
		// A non-200 status, or null or empty entries, gives a toast naming the typed word.
		if (result.httpStatus != HttpURLConnection.HTTP_OK || result.entries == null || result.entries.size() == 0) {
			Toast.makeText(context, context.getString(ResourceIds.StringIds.word_not_found, typedWord), Toast.LENGTH_LONG)
					.show();
		} else {
			postDelayed(() -> showSearchResults(result, typedWord), 64);
		}
	}

	public void setWords(ArrayList<Word> wordList) {
		this.words = wordList;
	}
}
