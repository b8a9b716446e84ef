/*
 * Provides an overlay with a text field that looks up a typed word and opens its detail screen. On
 * submit, a case-insensitive match in the list given by setWords opens that saved word's detail at
 * once. Any other text shows a loading dialog and sends a dictionary request, whose Find event
 * either opens the searched-word detail or shows a toast. While attached, the view registers with
 * the event bus and a global layout listener moves it to sit just above the soft keyboard. Closing
 * removes the view from its parent; the detach that follows removes the listener and unregisters
 * from the bus.
 */
package com.zalrolix.words;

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
import com.taldaro.common.util.KeyboardUtil;
import com.taldaro.common.util.AppUtils;
import com.taldaro.zalrolix.R;
import com.taldaro.view.KeyboardDetectableEditText;
import com.zalrolix.ActivityLauncher;
import com.zalrolix.api.auth.DictionaryApi;
import com.zalrolix.rest.delivery.DictionaryDTO;
import com.zalrolix.rest.response.dao.Word;
import com.zalrolix.view.LoadingDialog;

import java.util.List;

public class WordSearcher extends RelativeLayout implements View.OnClickListener
{
    private static final int CLASS_ID = WordSearcher.class.hashCode();
    /**
     * A drop in visible height larger than 150 px is taken as the keyboard opening; smaller
     * changes are ignored.
     */
    private static final int    MIN_KEYBOARD_SHIFT = 150;
    private KeyboardDetectableEditText inputText;
    private List<Word>        words;
    private LoadingDialog     searchDialog;
    private int               screenHeight;
    private int               parentHeight;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * The keyboard height last applied by setPosition, so a height change can be detected.
     */
    private int     keyboardOffset = 0;
    private Context context;

    public WordSearcher(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    private void removeFromParent()
    {
        ViewParent parent = getParent();
        if (parent != null && parent instanceof ViewGroup)
        {
            ((ViewGroup) parent).removeView(this);
        }
    }

    private void showKeyboard()
    {
        KeyboardUtil.showKeyboard(getContext(), inputText);
    }

    /**
     * Dismissing the keyboard closes the whole searcher.
     */
    private void onKeyboardDismissed()
    {
        close();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Only the keyboard's search action submits; returning false leaves other actions to
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch();
            return true;
        }
        return false;
    }

    private void showSearchResult(DictionaryDTO.Find event, String word)
    {
        KeyboardUtil.hideKeyboard(getContext(), inputText);
        close();
        ActivityLauncher.openSearchedWordDetail(context, event.entries, word, true);
    }

    private void close()
    {
        removeFromParent();
    }

    private void updatePosition(int keyboardHeight)
    {
        setPosition(keyboardHeight);
    }

    private void submitSearch()
    {
        final String text = inputText.getText().toString();
        // Empty text does nothing.
        if (!TextUtils.isEmpty(text))
        {
            Word exist = findWord(text);
            if (exist == null)
            {
                searchDialog = new LoadingDialog(getContext());
                searchDialog.show();
                // The result arrives in onWordSearched, which receives it only while the view is
                // attached and registered.
                DictionaryApi.findWord(CLASS_ID, text);
            } else
            {
                KeyboardUtil.hideKeyboard(getContext(), inputText);
                close();
                ActivityLauncher.openWordDetail(context, exist);
            }
        }
    }

    // Places the searcher just above the soft keyboard
    private void setPosition(int keyboardHeight)
    {
        // Subtracting (screenHeight - parentHeight) turns the screen position into the parent's
        // coordinates. Example: screen 1000, keyboard 300, view 100 and parent 900 give y = 1000 -
        // 300 - 100 - 100 = 500.
        setY(screenHeight - keyboardHeight - getHeight() - (screenHeight - parentHeight));
        // The view becomes visible once it has been placed.
        setVisibility(View.VISIBLE);
    }

    public Word findWord(String text)
    {
        if (words != null && words.size() > 0)
        {
            for (Word word : words)
            {
                // The first case-insensitive match wins; a null or empty list always returns null.
                if (word.word.equalsIgnoreCase(text))
                {
                    return word;
                }
            }
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        screenHeight = AppUtils.getVisibleDisplayHeight(context);
        // The parent's height is read once, at attach time, and both setPosition calls use it.
        parentHeight = ((View) getParent()).getHeight();
        inputText.requestFocus();
        // The keyboard is opened 320 ms after the focus request, not in the same pass.
        inputText.postDelayed(this::showKeyboard, 320);
        // Follows the keyboard: the visible height shrinks while it is shown
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            private boolean shifted = false;

            @Override
            public void onGlobalLayout()
            {
                final int newDisplay = AppUtils.getVisibleDisplayHeight(context);
                // On the first large drop, the keyboard height is recorded and the view moves
                // above it.
                if (!shifted && screenHeight - newDisplay > MIN_KEYBOARD_SHIFT)
                {
                    keyboardOffset = screenHeight - newDisplay;
                    shifted = true;
                    updatePosition(keyboardOffset);
                }

                // Visible height back to the original means the keyboard has closed; resetting
                // shifted lets the next opening take the first branch again.
                if (shifted && screenHeight == newDisplay)
                {
                    shifted = false;
                } else if (shifted && (screenHeight - newDisplay) != keyboardOffset)
                {
                    keyboardOffset = screenHeight - newDisplay;
                    setPosition(keyboardOffset);
                }
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Registering here and unregistering on detach means search results reach only a searcher
        // that is currently shown.
        EventBus.register(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.word_add_submit:
                submitSearch();
                break;
            case R.id.close_keyboard:
                KeyboardUtil.hideKeyboard(getContext(), inputText);
                close();
                break;
            case R.id.word_clear:
                inputText.setText("");
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // API 16 and later use removeOnGlobalLayoutListener; older versions use the earlier
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else
        {
            getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        EventBus.unregister(this);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Views are looked up here, after inflation, because onAttachedToWindow uses inputText
        // right away.
        inputText = (KeyboardDetectableEditText) findViewById(R.id.word_add_input);
        inputText.setOnKeyboardDismissListener(this::onKeyboardDismissed);
        inputText.setOnEditorActionListener(this::onEditorAction);
        findViewById(R.id.close_keyboard).setOnClickListener(this);
        findViewById(R.id.word_add_submit).setOnClickListener(this);
        findViewById(R.id.word_clear).setOnClickListener(this);
    }

    @Subscribe
    public void onWordSearched(DictionaryDTO.Find event)
    {
        if (searchDialog != null && searchDialog.isShowing())
        {
            searchDialog.dismiss();
        }
        // The text is read when the result arrives, not when it was submitted.
        final String searchedWord = inputText.getText().toString();
        if (event.httpStatus == 200 && event.entries != null && event.entries.size() > 0)
        {
            // The result screen opens after a 64 ms delay; showSearchResult hides the keyboard and
            // closes the overlay first.
            postDelayed(() -> showSearchResult(event, searchedWord), 64);
        } else
        {
            Toast.makeText(context, context.getString(R.string.alert_meaning_not_found, searchedWord), Toast.LENGTH_LONG).show();
        }
    }

    public void setWords(List<Word> words)
    {
        this.words = words;
    }
}
