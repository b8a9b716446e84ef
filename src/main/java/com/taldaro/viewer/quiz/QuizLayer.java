/*
 * Builds one text row per question and per choice for the quiz pages on screen, and keeps each
 * page's answers in the answer store. A PageShown event sets the range of pages, rebuilds the rows
 * and reports the highest stored state; a click on a choice stores it while the page is still
 * answering; a check marks every quiz page checked; try again deletes their rows. Every change
 * rebuilds all rows from the stored answers, so the store is the only state besides first and
 * count.
 */
package com.taldaro.viewer.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.taldaro.common.util.AppUtils;
import com.taldaro.database.AnswerDatabase;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.R;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.model.Commands;
import com.taldaro.viewer.model.Signals;
import com.taldaro.viewer.quiz.util.QuizCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lib.xmlparser.LObject;

/**
 * The quizzes of the pages on screen, over the book: each question with its choices. A page's
 * answers are one AnswerDatabase row, "state,choice of quiz 1,choice of quiz 2,..." (state as
 * QuizTool's: 1 answering, 2 checked; choice -1 for none). QuizTool's check (Commands.QuizChecked)
 * marks the chosen choices right or wrong, its try again (Commands.TryAgain) clears the answers, and
 * a page coming on screen tells it its state (Commands.CheckState).
 */
public class QuizLayer extends LinearLayout {
    /**
     * Pages first+1 through first+count are the 1-based pages on screen.
     */
    private int first;
    private int count;

    public QuizLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Listening (blind mode) has no quiz check, so it shows no quiz either.
     */
    @Subscribe
    public void onPageShown(Signals.PageShown cursor) {
        first = cursor.page;
        // A count of 0 makes quizPages empty, so show hides the layer and no state is posted.
        count = ViewerConfig.sBlindMode ? 0 : cursor.count;
        show();
        // Takes the highest state among the pages: 2 if any page is checked, else 1 if any page
        // has quizzes, since answers defaults to 1; with no quiz pages it stays 0 and nothing is
        // posted.
        int state = 0;
        for (int page : quizPages()) {
            state = Math.max(state, answers(page)[0]);
        }
        if (state > 0) {
            EventBus.post(new Commands.CheckState(first, state));
        }
    }

    @Subscribe
    public void onCheck(Commands.QuizChecked check) {
        for (int page : quizPages()) {
            int[] answers = answers(page);
            // Checking keeps the chosen choices and only sets the state to 2, which makes show
            // colour them right or wrong and makes choose ignore clicks.
            answers[0] = 2;
            save(page, answers);
        }
        show();
    }

    @Subscribe
    public void onTryAgain(Commands.TryAgain again) {
        for (int page : quizPages()) {
            // Deleting the row returns the page to the defaults answers builds: state 1 and no
            // choices.
            AnswerDatabase.getInstance(getContext()).delete(ViewerConfig.sBookId, page);
        }
        show();
    }

    /**
     * The 1-based pages on screen, short of the page limit, that have quizzes.
     */
    private List<Integer> quizPages() {
        List<Integer> pages = new ArrayList<>();
        // Pages above the page limit are left out even when on screen; e.g. first 4, count 2 and
        // limit 5 look only at page 5.
        for (int page = first + 1; page <= Math.min(first + count, ViewerConfig.getPageLimit()); page++) {
            if (!QuizCache.getQuizzes(page).isEmpty()) {
                pages.add(page);
            }
        }
        return pages;
    }

    private int[] answers(int page) {
        // One slot for the state plus one per quiz, defaulting to state 1 and choice -1; e.g. two
        // quizzes and a stored "2,0" give [2, 0, -1].
        int[] answers = new int[QuizCache.getQuizzes(page).size() + 1];
        Arrays.fill(answers, -1);
        answers[0] = 1;
        String data = AnswerDatabase.getInstance(getContext()).get(ViewerConfig.sBookId, page);
        String[] stored = data != null ? data.split(",") : new String[0];
        // Stored values past the current quiz count are ignored and missing ones keep their
        // defaults, so a row saved for a different number of quizzes still loads.
        for (int i = 0; i < Math.min(stored.length, answers.length); i++) {
            answers[i] = Integer.parseInt(stored[i]);
        }
        return answers;
    }

    private void save(int page, int[] answers) {
        // Writes every slot, state first, joined with commas, e.g. [1, 2, -1] as "1,2,-1".
        AnswerDatabase.getInstance(getContext()).save(ViewerConfig.sBookId, page,
                Arrays.stream(answers).mapToObj(String::valueOf).collect(Collectors.joining(",")));
    }

    /**
     * A choice can be changed until the answers are checked.
     */
    private void choose(int page, int quiz, int choice) {
        int[] answers = answers(page);
        if (answers[0] == 1) {
            // quiz is 0-based, hence the +1 past the state slot.
            answers[quiz + 1] = choice;
            save(page, answers);
            show();
        }
    }

    private void show() {
        // All rows are rebuilt from the store on each call, so the click listeners always match
        // the current page range and answers.
        removeAllViews();
        for (int page : quizPages()) {
            ArrayList<LObject> quizzes = QuizCache.getQuizzes(page);
            int[] answers = answers(page);
            for (int q = 0; q < quizzes.size(); q++) {
                addText(quizzes.get(q).getChildObject("question").value, 0);
                ArrayList<LObject> choices = quizzes.get(q).getChildObjects("choice");
                for (int c = 0; c < choices.size(); c++) {
                    TextView view = addText(choices.get(c).value, 24);
                    // Only the chosen choice is coloured: neutral while answering, then right or
                    // wrong by its answer attribute once checked; unchosen right answers stay
                    // plain.
                    if (answers[q + 1] == c) {
                        boolean right = "true".equals(choices.get(c).getValue("answer"));
                        view.setBackgroundResource(answers[0] != 2 ? R.color.quiz_chosen
                                : right ? R.color.quiz_right : R.color.quiz_wrong);
                    }
                    // Copies the loop values into final locals for the click lambda, since q and c
                    // change as the loops run.
                    final int p = page, quiz = q, choice = c;
                    view.setOnClickListener(v -> choose(p, quiz, choice));
                }
            }
        }
        // GONE with no rows, so the layer takes no space when no quiz page is on screen.
        setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
    }

    private TextView addText(String text, int indentDp) {
        TextView view = new TextView(getContext());
        int padding = AppUtils.dpToPx(getContext(), 6);
        // Choices are indented 24 dp beyond the 6 dp padding every row has.
        view.setPadding(padding + AppUtils.dpToPx(getContext(), indentDp), padding, padding, padding);
        view.setTextColor(getResources().getColor(R.color.theme_color_text, null));
        view.setText(text);
        addView(view);
        return view;
    }
}
