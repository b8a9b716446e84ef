/*
 * Activity that lets the user pick one of five reading stages for the book in the "book" intent
 * extra, then launches it. onCreate enables the stage buttons from book.mdr_support and from
 * whether both game zip URLs exist, and computeStage picks the first unfinished stage. selectStage
 * keeps currentStage, the label and the checked button in step. Start shows a loading dialog and
 * calls launchStage 380 ms later. Stage-complete events advance the selection, set the book's
 * per-stage flag and reveal the badge once the book becomes complete.
 */
package com.zalrolix.bookshelf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.ContentRoot;
import com.taldaro.event.EventBus;
import com.taldaro.common.text.ContentValidator;
import com.taldaro.common.text.PathEncoder;
import com.taldaro.common.text.PathSanitizer;
import com.taldaro.common.util.AppUtils;
import com.taldaro.kit.network.NetworkUtils;
import com.taldaro.cache.CacheManager;
import com.taldaro.zalrolix.R;
import com.taldaro.wrapper.Baskia;
import com.zalrolix.ActivityLauncher;
import com.zalrolix.BaseActivity;
import com.zalrolix.api.auth.BookApi;
import com.zalrolix.charts.ChartActivity;
import com.zalrolix.dialogs.MessageDialog;
import com.zalrolix.dialogs.TextDialog.TextDialogLauncher;
import com.zalrolix.game.GameAssets;
import com.zalrolix.payload.BookModels;
import com.zalrolix.util2.BookCompletion;
import com.zalrolix.rest.delivery.MdrDTO;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.util.StageLauncher;
import com.zalrolix.view.LoadingDialog;

import java.io.File;
import com.squareup.otto.Subscribe;

public class StageChooser extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Overwritten in onCreate by selectStage(computeStage()), so this initial value is never used
     * for a launch.
     */
    private int currentStage = 1;
    private String caller;
    private Book book;
    private RadioButton showerButton, earButton, eyeButton, mouthButton, brainButton;
    private CompoundButton checkedButton;
    /**
     * True only when both prev_game_zip_url and rev_game_zip_url are non-empty. It gates stages 1
     * and 5.
     */
    private boolean hasReverseGame;
    private TextView stageNameView;
    private ImageView coverImage;
    private ImageView completeBadge;
    private LoadingDialog loadingDialog;

    public static void startStage(Context context, int stageNo, Book book) {
        BookApi.submitBookStatus(context, book.bid, stageNo);
        BookModels.TimedKey key = new BookModels.TimedKey(book.bid, System.currentTimeMillis());
        EventBus.post(key);

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. The launch runs 380 ms after the status report and the TimedKey post.
        new Handler().postDelayed(() -> launchStage(context, stageNo, book), 380);
    }

    /**
     * Picks the destination by stage number. Numbers outside 1–5 do nothing.
     */
    public static void launchStage(Context context, int stageNo, Book book) {

        String src = "";
        String themeId = "";

        switch (stageNo) {
            case 1:
                // When the stage content is ready, the path comes from the warmup engine id and
                // the warmup theme is passed. Otherwise the path is built from prev_game_zip_url
                // and themeId stays empty.
                src = GameAssets.isStageReady(context, book.bid, 1) ?
                        getEngineIndexPath(book, GameAssets.loadContent(context, book.bid).warmup_engine_id, 1) :
                        getGameIndexPath(book, book.prev_game_zip_url);
                themeId = GameAssets.isStageReady(context, book.bid, 1) ?
                        GameAssets.loadContent(context, book.bid).warmup_theme_id : "";

                // A path that fails validation shows a "needs update" toast instead of opening the
                // game.
                if (ContentValidator.isValid(src)) {
                    ActivityLauncher.openGame(context, 1, book.bid, book.ser_title, src, book.lev_title, themeId);
                } else {
                    Toast.makeText(context, context.getString(R.string.alert_game_need_update), Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
            case 3:
                // Stages 2 and 3 share one launcher; the boolean is true only for stage 2.
                StageLauncher.launch(context, book, stageNo == 2);
                break;
            case 4:
                // Stage 4 opens the recording screen only when online; offline it shows a message
                // instead.
                if (!NetworkUtils.isConnected(context)) {
                    TextDialogLauncher.showMessageRes(context, R.string.offline_stage_4_require_network);
                } else {
                    ActivityLauncher.openRecording(context, book.bid, book.ser_title, book.getBaseDir());
                }
                break;
            case 5:
                // Mirrors stage 1, but uses the wrapup engine and theme ids with rev_game_zip_url
                // as the fallback.
                src = GameAssets.isStageReady(context, book.bid, 5) ?
                        getEngineIndexPath(book, GameAssets.loadContent(context, book.bid).wrapup_engine_id, 5) :
                        getGameIndexPath(book, book.rev_game_zip_url);
                themeId = GameAssets.isStageReady(context, book.bid, 5) ?
                        GameAssets.loadContent(context, book.bid).wrapup_theme_id : "";

                if (ContentValidator.isValid(src)) {
                    ActivityLauncher.openGame(context, 5, book.bid, book.ser_title, src, book.lev_title, themeId);
                } else {
                    Toast.makeText(context, context.getString(R.string.alert_game_need_update), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    public static String getEngineIndexPath(Book book, String engineId, int stageNo) {
        // Example: engineId "e1" gives root + "engine/e1/index.html". The book and stageNo
        // arguments do not affect the result.
        return ContentRoot.getRoot(0) + "engine/" + engineId + "/index.html";
    }

    public static String getGameIndexPath(Book book, String zipUrl) {
        // The zip URL is encoded and then sanitized into a folder name under the book id, for
        // example root + "42/" + folder + "/index.html" for bid 42.
        return ContentRoot.getRoot(0) + book.bid + "/" + PathSanitizer.sanitize(PathEncoder.encode(zipUrl)) + "/index.html";
    }

    /**
     * The dialog created here is closed in startReading. Unlike startStage, the status report and
     * the TimedKey post happen only when a network is connected.
     */
    private void showLoading() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        if (NetworkUtils.isConnected(this)) {
            BookApi.submitBookStatus(this, book.bid, currentStage);

            BookModels.TimedKey key = new BookModels.TimedKey(book.bid, System.currentTimeMillis());
            EventBus.post(key);
        }
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_stage_choose);
        // The "book" extra must be present, because the next lines dereference it.
        book = (Book) getIntent().getSerializableExtra("book");
        caller = getIntent().getStringExtra("caller");
        // Replaces book.item with the cached info for the same bid before any stage logic runs.
        book.item = CacheManager.getInstance(this).getCachedBookInfo(book.bid);
        hasReverseGame = !TextUtils.isEmpty(book.prev_game_zip_url) && !TextUtils.isEmpty(book.rev_game_zip_url);

        stageNameView = findViewById(R.id.mdr_stage_name);
        coverImage = findViewById(R.id.book_cover);
        completeBadge = findViewById(R.id.book_mdr_complete_badge);

        // The badge image changes only when the caller extra equals ChartActivity's class name.
        if (ChartActivity.class.getName().equals(caller)) {
            completeBadge.setImageResource(R.drawable.ic_mdr_complete_badge_chart);
        }

        showerButton = findViewById(R.id.ic_mdr_shower);
        // Stages 1 and 5 need mdr_support == 1 and both game URLs. Stages 2 and 4 need only
        // mdr_support == 1.
        showerButton.setActivated(book.mdr_support == 1 && hasReverseGame);
        showerButton.setOnClickListener(this);

        earButton = findViewById(R.id.ic_mdr_ear);
        earButton.setActivated(book.mdr_support == 1);
        earButton.setOnClickListener(this);

        eyeButton = findViewById(R.id.ic_mdr_eye);
        // Stage 3 is always activated and is left out of the onClick inactive check, so it is
        // always available.
        eyeButton.setActivated(true);
        eyeButton.setOnClickListener(this);

        mouthButton = findViewById(R.id.ic_mdr_mouth);
        mouthButton.setActivated(book.mdr_support == 1);
        mouthButton.setOnClickListener(this);

        brainButton = findViewById(R.id.ic_mdr_brain);
        brainButton.setActivated(book.mdr_support == 1 && hasReverseGame);
        brainButton.setOnClickListener(this);

        // Check listeners go only on activated buttons, so only those change currentStage. A tap
        // on an inactive button falls to onClick, which restores the previous selection.
        if (book.mdr_support == 1) { // supported
            earButton.setOnCheckedChangeListener(this);
            eyeButton.setOnCheckedChangeListener(this);
            mouthButton.setOnCheckedChangeListener(this);

            if (hasReverseGame) {
                showerButton.setOnCheckedChangeListener(this);
            }
            if (hasReverseGame) {
                brainButton.setOnCheckedChangeListener(this);
            }
        }

        int stage = computeStage();
        selectStage(stage);

        // A book that is already complete shows the badge at once, without animation.
        if (BookCompletion.isBookComplete(book)) {
            showBadge(false);
        }

        findViewById(R.id.mdr_start_read).setOnClickListener(this);
        findViewById(R.id.mdr_read_note).setOnClickListener(this);
        findViewById(R.id.delete_read_history).setOnClickListener(this);

        findViewById(R.id.mdr_read_note).setVisibility(AppUtils.shouldHideButtons(this) ? View.GONE : View.VISIBLE);
        findViewById(R.id.delete_read_history).setVisibility(AppUtils.shouldHideButtons(this) ? View.GONE : View.VISIBLE);

        // A local thumbnail under the book's base directory is preferred; otherwise the cover is
        // loaded from cover_img. Both use the default thumbnail as placeholder.
        File coverFile = new File(book.getBaseDir() + "/thumbnail/t_0001.ipf");
        if (coverFile.exists()) {
            Baskia.loadFromFile(this, coverImage, coverFile, R.drawable.thumbnail_default);
        } else {
            Baskia.loadFromUrl(this, coverImage, book.cover_img, R.drawable.thumbnail_default);
        }
    }

    @Subscribe
    public void onStageComplete(MdrDTO.StageComplete event) {
        // Online and offline completion events both go through onStageDone.
        onStageDone(event.stage);
    }

    @Subscribe
    public void onStageCompleteOffline(MdrDTO.StageCompleteOffline event) {
        onStageDone(event.stage);
    }

    /**
     * The next selection is derived from currentStage, while the flag set is the event's stage.
     * The flag is written only if the book was not already complete, so the badge animates only on
     * the change from incomplete to complete.
     */
    private void onStageDone(int stage) {
        int next = resolveStage();
        selectStage(next);

        if (!BookCompletion.isBookComplete(book)) {
            markStageDone(stage);

            if (BookCompletion.isBookComplete(book)) {
                showBadge(true);
            }
        }
    }

    private void showBadge(boolean animate) {
        if (animate) {
            // ViewPropertyAnimator starts by itself on the next frame and fades the badge to
            // opaque over 1800 ms.
            completeBadge.animate()
                    .alpha(1f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(1800);
        } else {
            completeBadge.setAlpha(1f);
        }
    }

    private void markStageDone(int stage) {
        // These flags are what BookCompletion.isBookComplete is checked against before and after
        // this call. Stage numbers outside 1–5 change nothing.
        switch (stage) {
            case 1:
                book.s1c = 1;
                break;
            case 2:
                book.s2c = 1;
                break;
            case 3:
                book.s3c = 1;
                break;
            case 4:
                book.s4c = 1;
                break;
            case 5:
                book.s5c = 1;
                break;
        }
    }

    /**
     * Steps forward one stage where allowed. For example, 3 stays 3 when mdr_support != 1, 4 stays
     * 4 without the reverse game, and 5 always stays 5.
     */
    private int resolveStage() {
        int next;

        switch (currentStage) {
            case 1:
                next = 2;
                break;
            case 2:
                next = 3;
                break;
            case 3:
                next = book.mdr_support == 1 ? 4 : currentStage;
                break;
            case 4:
                next = hasReverseGame ? 5 : currentStage;
                break;
            default:
                next = currentStage;
                break;
        }

        return next;
    }

    /**
     * Example: with mdr_support 1, s1c 1 and s2c 0, the result is 2. A complete book or an
     * unsupported book goes to stage 3.
     */
    private int computeStage() {
        int stage;

        if (BookCompletion.isBookComplete(book)) {
            stage = 3;
        } else if (book.mdr_support != 1) {
            stage = 3;
        } else if (book.s1c != 1) {
            stage = 1;
        } else if (book.s2c != 1) {
            stage = 2;
        } else if (book.s3c != 1) {
            stage = 3;
        } else if (book.s4c != 1) {
            stage = 4;
        } else {
            stage = 5;
        }

        // Stage 1's button is activated only with the reverse game, so without it the selection
        // skips to stage 2.
        if (stage == 1) {
            if (!hasReverseGame) {
                stage = 2;
            }
        }
        return stage;
    }

    /**
     * setChecked may fire onCheckedChanged, which calls selectStage again with the same number.
     * That second setChecked finds the button already checked and fires nothing, so the loop
     * stops. Numbers outside 1–5 keep the previous checkedButton.
     */
    private void selectStage(int selected) {
        switch (selected) {
            case 1:
                stageNameView.setText(R.string.bookshelf_mdr_stage_1);
                checkedButton = showerButton;
                break;
            case 2:
                stageNameView.setText(R.string.bookshelf_mdr_stage_2);
                checkedButton = earButton;
                break;
            case 3:
                stageNameView.setText(R.string.bookshelf_mdr_stage_3);
                checkedButton = eyeButton;
                break;
            case 4:
                stageNameView.setText(R.string.bookshelf_mdr_stage_4);
                checkedButton = mouthButton;
                break;
            case 5:
                stageNameView.setText(R.string.bookshelf_mdr_stage_5);
                checkedButton = brainButton;
                break;
        }

        checkedButton.setChecked(true);
        currentStage = selected;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecks are ignored; only the newly checked button drives the selection.
        if (!isChecked) {
            return;
        }

        switch (buttonView.getId()) {
            case R.id.ic_mdr_shower:
                selectStage(1);
                break;
            case R.id.ic_mdr_ear:
                selectStage(2);
                break;
            case R.id.ic_mdr_eye:
                selectStage(3);
                break;
            case R.id.ic_mdr_mouth:
                selectStage(4);
                break;
            case R.id.ic_mdr_brain:
                selectStage(5);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_mdr_shower:
            case R.id.ic_mdr_ear:
            case R.id.ic_mdr_mouth:
            case R.id.ic_mdr_brain: {
                // An inactive stage shows the "not supported" message with the button's tag,
                // closes it after 2400 ms and re-checks the current button, so the visible
                // selection still matches currentStage.
                if (!v.isActivated()) {
                    MessageDialog d = new MessageDialog(this, getString(R.string.alert_book_not_support_stage, v.getTag()));
                    d.dismissAfter(2400);
                    d.show();

                    checkedButton.setChecked(true);
                }
            }
            break;
            case R.id.mdr_read_note:
                if (NetworkUtils.isConnected(this)) {
                    ActivityLauncher.openNote(this, book.bid, book);
                } else {
                    TextDialogLauncher.showMessageRes(this, R.string.note_network_required_featured);
                }
                break;
            case R.id.mdr_start_read:
                showLoading();
                // Waits 380 ms, the same delay startStage uses, before startReading closes the
                // dialog and launches currentStage.
                coverImage.postDelayed(this::startReading, 380);
                break;
            case R.id.delete_read_history:
                // Passes the chooser's current size to the read-history screen, which opens with a
                // slide-up transition.
                View view = findViewById(R.id.stage_chooser);
                int width = view.getWidth();
                int height = view.getHeight();
                ActivityLauncher.openReadHistory(this, book, width, height);
                overridePendingTransition(R.anim.slide_up, R.anim.step_back);
                break;
        }
    }

    private void startReading() {
        // The dialog may already be closed, so it is dismissed only while it is showing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        launchStage(this, currentStage, book);
    }
}
