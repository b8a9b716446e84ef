/*
 * Hosts the reading panel, its tool button and a minimized side view, and animates them between
 * the modes chosen through set. Mode 3 shows the panel, mode 4 collapses it to the minimized view,
 * mode 5 slides the minimized view away, and modes 1 or 2 hide the panel or bring back a hidden
 * minimized view. positionViews computes the Y and X animation targets from the layout bounds, and
 * the animations rely on them. Showing the panel enables reading and then loads or resumes
 * narration. Hiding the panel disables reading and stops playback.
 */
package com.taldaro.viewer.read;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.taldaro.common.util.AppUtils;
import com.taldaro.viewer.R;
import com.taldaro.viewer.ViewerConfig;

public class ReadTool extends FrameLayout {
    public static final int ANIMATION_DURATION_MS = 320;

    private View toolButton;
    private View minimizedView;
    private ReadPanel readPanel;
    /**
     * Holds the last mode that set recorded: 3 means shown, 4 minimized and 5 hidden.
     */
    private int mode = 1;
    private int selectedPage = 0;
    /**
     * Checked once the show animation ends, so a hide that happens during the animation keeps the
     * audio from loading.
     */
    private boolean panelVisible = false;
    private float toolButtonBaseY;
    private float toolButtonRaisedY;
    private float panelBaseY;
    private float panelRaisedY;
    private float minimizedLeftX;
    private float minimizedRightX;

    public ReadTool(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void positionViews(int l, int t, int r, int b) {
        toolButtonBaseY = b - getResources().getDimension(R.dimen.read_tool_margin) - toolButton.getHeight();
        // The raised button sits just above the panel, 12 pixels lower so that it overlaps the
        // panel's top edge.
        toolButtonRaisedY = toolButtonBaseY - readPanel.getHeight() + 12;

        minimizedLeftX = l + getResources().getDimension(R.dimen.read_tool_margin);
        minimizedRightX = l + toolButton.getWidth();

        panelRaisedY = b - getResources().getDimension(R.dimen.read_panel_margin) - readPanel.getHeight();
        // The lowered panel sits 1.2 times its height below the bottom edge, so it is fully off
        // screen.
        panelBaseY = b + readPanel.getHeight() * 1.2f;

        if (AppUtils.isTablet(getContext())) {
            // On tablets the raised panel has no bottom margin.
            panelRaisedY = b - readPanel.getHeight();
        }

        // In blind mode, both minimized X targets move left by one button width, and the right
        // target gains one margin back.
        if (ViewerConfig.sBlindMode) {
            minimizedLeftX -= toolButton.getWidth();
            minimizedRightX -= toolButton.getWidth();
            minimizedRightX += getResources().getDimension(R.dimen.read_tool_margin);
        }

        toolButton.setY(isPanelShown() ? toolButtonRaisedY : toolButtonBaseY);
        readPanel.setY(isPanelShown() ? panelRaisedY : panelBaseY);

        // Applies the targets again 500 ms later, using the mode at that moment.
        new Handler().postDelayed(() -> updateViewPositions(), 500);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        toolButton = findViewById(R.id.read_tool_button);
        minimizedView = findViewById(R.id.read_minimized);
        readPanel = findViewById(R.id.read_panel);
        readPanel.setMinimizedProgress(findViewById(R.id.read_minimized_progress));
    }

    public void selectPage(int pageNum) {
        // Only a real page change reaches changePage, so selecting the same page again does not
        // restart narration.
        if (selectedPage != pageNum) {
            readPanel.changePage(pageNum);
        }

        selectedPage = pageNum;
    }

    public void set(int nextMode) {
        switch (nextMode) {
            case 1:
            case 2:
                // From the hidden mode, modes 1 and 2 bring back the minimized view and record
                // mode 4 instead of the requested mode.
                if (isHidden()) {
                    mode = 4;
                    showMinimizedView();

                } else {
                    mode = nextMode;
                    hidePanel();
                }
                break;

            case 3:
                showPanel();
                mode = nextMode;
                break;

            case 4:
                mode = nextMode;
                collapseToMinimized();
                break;

            case 5:
                // Only acts while the panel is minimized.
                if (isMinimized()) {
                    mode = nextMode;
                    slideMinimizedOut();

                }
                break;

            default:
                mode = nextMode;
        }
    }

    private void slideMinimizedOut() {
        minimizedView.animate().x(minimizedLeftX).setDuration(ANIMATION_DURATION_MS);
        minimizedView.postDelayed(() -> hideMinimizedView(), ANIMATION_DURATION_MS);
    }

    private void hidePanel() {
        panelVisible = false;
        readPanel.setReadEnabled(false);
        toolButton.animate().y(toolButtonBaseY).rotation(0f).setDuration(ANIMATION_DURATION_MS);
        readPanel.animate().y(panelBaseY).setDuration(ANIMATION_DURATION_MS);
        readPanel.stopPlayback();
        // The views are hidden only after the slide finishes, so they stay visible while the
        // animation runs.
        postDelayed(() -> hideViews(), ANIMATION_DURATION_MS);
    }

    private void minimizeToSide() {
        toolButton.setVisibility(GONE);
        readPanel.setVisibility(GONE);
        minimizedView.setVisibility(VISIBLE);
        // Non-blind tablets park the minimized view at the left target; all other cases use the
        // right target.
        minimizedView.animate().x(!ViewerConfig.sBlindMode && AppUtils.isTablet(getContext()) ? minimizedLeftX : minimizedRightX).setDuration(ANIMATION_DURATION_MS);
    }

    private void collapseToMinimized() {
        // In blind mode the tool button is not animated, which matches showPanel, which does not
        // raise it in blind mode.
        if (!ViewerConfig.sBlindMode) {
            toolButton.animate().y(toolButtonBaseY).rotation(0f).setDuration(ANIMATION_DURATION_MS);
        }

        readPanel.animate().y(panelBaseY).setDuration(ANIMATION_DURATION_MS);
        postDelayed(() -> minimizeToSide(), ANIMATION_DURATION_MS);
    }

    private void hideViews() {
        toolButton.setVisibility(GONE);
        readPanel.setVisibility(GONE);
    }

    private void updateViewPositions() {
        toolButton.setY(isPanelShown() ? toolButtonRaisedY : toolButtonBaseY);
        readPanel.setY(isPanelShown() ? panelRaisedY : panelBaseY);
    }

    private void showMinimizedView() {
        minimizedView.setVisibility(VISIBLE);
        minimizedView.animate().x(minimizedRightX).setDuration(ANIMATION_DURATION_MS);
    }

    private void hideMinimizedView() {
        minimizedView.setVisibility(GONE);
    }

    private void showPanel() {
        panelVisible = true;
        readPanel.setReadEnabled(true);

        if (!ViewerConfig.sBlindMode && !AppUtils.isTablet(getContext())) {
            toolButton.setVisibility(VISIBLE);
            toolButton.animate().y(toolButtonRaisedY).rotation(360f).setDuration(ANIMATION_DURATION_MS);
        }

        readPanel.setVisibility(VISIBLE);
        readPanel.animate().y(panelRaisedY).setDuration(ANIMATION_DURATION_MS);

        // Coming from the minimized mode, the minimized view slides to its target while the panel
        // rises; onPanelRevealed hides it afterwards.
        if (mode == 4) {
            minimizedView.animate().x(!ViewerConfig.sBlindMode && AppUtils.isTablet(getContext()) ? minimizedLeftX : minimizedRightX).setDuration(ANIMATION_DURATION_MS);
        }

        postDelayed(() -> onPanelRevealed(), ANIMATION_DURATION_MS);
    }

    private void onPanelRevealed() {
        minimizedView.setVisibility(GONE);

        if (panelVisible) {
            // IDLE loads the selected page, and PAUSED resumes with notification so the background
            // music resumes too. Playing audio is left alone.
            switch (readPanel.getAudioStatus()) {
                case ReadPanel.STATUS_IDLE:
                    readPanel.loadPage(selectedPage);
                    break;

                case ReadPanel.STATUS_PAUSED:
                    readPanel.resumePlayback(true);
                    break;

                default:
            }
        }
    }

    private boolean isPanelShown() {
        return mode == 3;
    }

    private boolean isMinimized() {
        return mode == 4;
    }

    private boolean isHidden() {
        return mode == 5;
    }
}
