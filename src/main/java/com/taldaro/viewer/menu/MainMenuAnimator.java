/*
 * Positions and animates the main button, a toggle button and six sub-buttons that fan out in an
 * arc up and to the right of the main button, and switches the read, pen and quiz tools on and
 * off. layoutButtons must run first, since it computes the base and arc coordinates that open,
 * animateToBase and enterReadFull use as targets. Each public transition sets state before
 * animating. Delayed callbacks such as hideSubButtons and resetMainButton read state when they
 * fire, so a later transition during the 350 ms animation changes what they do. The state numbers
 * are the same as in MainMenu.
 */
package com.taldaro.viewer.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import com.taldaro.common.util.AppUtils;
import com.taldaro.viewer.R;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.pen.PenTool;
import com.taldaro.viewer.read.ReadTool;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.rest.response.dao.User;

public class MainMenuAnimator {

    /**
     * Total length of the open and collapse animations. Each sub-button's duration is this minus
     * its start delay, so all of them end together; for example, the third runs 350 - 140 = 210
     * ms.
     */
    private static final int ANIMATION_MS = 350;
    /**
     * Start delays that stagger the second to sixth sub-buttons; the first starts at once.
     */
    private static final int DELAY_1_MS = 80;
    private static final int DELAY_2_MS = 140;
    private static final int DELAY_3_MS = 200;
    private static final int DELAY_4_MS = 250;
    private static final int DELAY_5_MS = 300;

    private User user;
    private Context context;

    private Button mainButton;
    private Button toggleButton;

    private View firstSubButton;
    private View secondSubButton;
    private View thirdSubButton;
    private View fourthSubButton;
    private View fifthSubButton;
    private View sixthSubButton;

    private ReadTool readTool;
    private PenTool penTool;
    private QuizTool quizTool;

    /**
     * Closed position of the sub-buttons: the main button's x, and a y above the layout bottom by
     * the button height plus the menu margin.
     */
    private float baseX;
    private float baseY;
    /**
     * leftX is the toggle's on-screen x when open; rightX is its x past the right edge.
     */
    private float leftX;
    private float rightX;
    private float radius;

    /**
     * Offsets of the open arc positions: added to baseX and subtracted from baseY.
     */
    private float arcStartX;
    private float arcStartY;
    private float arcLowX;
    private float arcLowY;
    private float arcMidX;
    private float arcMidY;
    private float arcTopX;
    private float arcTopY;

    private int currentPage;
    // 1 closed, 2 open, 3 read full, 4 read half, 5 pen, 6 drawing
    private int state = 1;

    /**
     * Looks up every button and tool by id in root, so root must already be inflated.
     */
    public MainMenuAnimator(final View root) {
        this.context = root.getContext();
        this.user = User.get(context);

        this.toggleButton = (Button) root.findViewById(R.id.toggle_button);
        this.toggleButton.setSaveEnabled(false);
        this.mainButton = (Button) root.findViewById(R.id.main_button);
        this.firstSubButton = root.findViewById(R.id.menu_online);
        this.secondSubButton = root.findViewById(R.id.menu_words);
        this.thirdSubButton = root.findViewById(R.id.menu_dictionary);
        this.fourthSubButton = root.findViewById(R.id.menu_pen);
        this.fifthSubButton = root.findViewById(R.id.menu_record);
        this.sixthSubButton = root.findViewById(R.id.menu_read);

        this.readTool = (ReadTool) root.findViewById(R.id.read_tool);
        this.penTool = (PenTool) root.findViewById(R.id.pen_tool);
        this.quizTool = (QuizTool) root.findViewById(R.id.quiz_tool);
    }

    /**
     * Collapses everything back to base with the same stagger as open. After ANIMATION_MS it calls
     * hideSubButtons, which hides the buttons and shows the tool for the current state.
     */
    private void animateToBase() {
        mainButton.animate().rotation(0).setDuration(ANIMATION_MS);
        toggleButton.animate().x(rightX).setInterpolator(new DecelerateInterpolator()).setDuration(ANIMATION_MS);
        firstSubButton.animate().y(baseY)
                .setDuration(ANIMATION_MS);
        secondSubButton.animate().y(baseY).x(baseX)
                .setStartDelay(DELAY_1_MS)
                .setDuration(ANIMATION_MS - DELAY_1_MS);
        thirdSubButton.animate().y(baseY).x(baseX)
                .setStartDelay(DELAY_2_MS)
                .setDuration(ANIMATION_MS - DELAY_2_MS);
        fourthSubButton.animate().y(baseY).x(baseX)
                .setStartDelay(DELAY_3_MS)
                .setDuration(ANIMATION_MS - DELAY_3_MS);
        fifthSubButton.animate().y(baseY).x(baseX)
                .setStartDelay(DELAY_4_MS)
                .setDuration(ANIMATION_MS - DELAY_4_MS);
        sixthSubButton.animate().x(baseX)
                .setStartDelay(DELAY_5_MS)
                .setDuration(ANIMATION_MS - DELAY_5_MS);
        mainButton.postDelayed(() -> hideSubButtons(), ANIMATION_MS);
    }

    /**
     * Hides the buttons and restores the closed main button, unless the menu was reopened during
     * the collapse (state 2); updateToolState runs either way.
     */
    private void hideSubButtons() {
        if (state != 2) {
            mainButton.setBackgroundResource(R.drawable.menu_button_closed);
            mainButton.setText(ClientUtils.isPolyUser(user) ? R.string.poly_menu_label : R.string.menu_label);
            toggleButton.setVisibility(View.GONE);
            firstSubButton.setVisibility(View.GONE);
            secondSubButton.setVisibility(View.GONE);
            thirdSubButton.setVisibility(View.GONE);
            fourthSubButton.setVisibility(View.GONE);
            fifthSubButton.setVisibility(View.GONE);
            sixthSubButton.setVisibility(View.GONE);
        }
        updateToolState();
    }

    /**
     * Runs ANIMATION_MS after open; if the menu closed in the meantime, the open look is not
     * applied.
     */
    private void resetMainButton() {
        if (state == 2) {
            mainButton.setBackgroundResource(R.drawable.menu_button_open);
            mainButton.setText(null);
        }
    }

    /**
     * Runs 320 ms after closePen. It restores the main button, passes the current state (1 unless
     * changed since) to the read tool and brings the quiz back if the page has content.
     */
    private void showMenuAfterPen() {
        mainButton.setBackgroundResource(R.drawable.menu_button_closed);
        mainButton.setText(ClientUtils.isPolyUser(user) ? R.string.poly_menu_label : R.string.menu_label);
        mainButton.setVisibility(View.VISIBLE);
        readTool.set(state);
        if (quizTool.hasContent(currentPage)) {
            quizTool.slideIn(state);
        }
    }

    private void showMenuAfterRead() {
        mainButton.setBackgroundResource(R.drawable.menu_button_closed);
        mainButton.setText(ClientUtils.isPolyUser(user) ? R.string.poly_menu_label : R.string.menu_label);
        mainButton.setVisibility(View.VISIBLE);
        if (quizTool.hasContent(currentPage)) {
            quizTool.slideIn(state);
        }
    }

    /**
     * Only phones outside blind mode get the main button back in half read; tablets and blind mode
     * keep it hidden.
     */
    private void showMainButton() {
        if (!ViewerConfig.sBlindMode && !AppUtils.isTablet(context)) {
            mainButton.setBackgroundResource(R.drawable.menu_button_closed);
            mainButton.setText(ClientUtils.isPolyUser(user) ? R.string.poly_menu_label : R.string.menu_label);
            mainButton.setVisibility(View.VISIBLE);
            if (quizTool.hasContent(currentPage)) {
                quizTool.slideIn(state);
            }
        }
    }

    private void showSearchButton() {
        toggleButton.setVisibility(View.VISIBLE);
    }

    /**
     * Pen (5) and full read (3) hide the main button, hand the state to their tool and slide the
     * quiz out. Any other state slides the quiz in when the page has content. For example, openPen
     * sets 5, and after the collapse this hides the main button and shows the pen tool.
     */
    private void updateToolState() {
        switch (state) {
            case 5:
                mainButton.setVisibility(View.GONE);
                penTool.set(state);
                if (quizTool.hasContent(currentPage)) {
                    quizTool.slideOut(state);
                }
                break;
            case 3:
                mainButton.setVisibility(View.GONE);
                readTool.set(state);
                if (quizTool.hasContent(currentPage)) {
                    quizTool.slideOut(state);
                }
                break;
            default:
                if (quizTool.hasContent(currentPage)) {
                    quizTool.slideIn(state);
                }
                break;
        }
    }

    public void close() {
        state = 1;
        animateToBase();
    }

    /**
     * Also true in blind mode full read, where the toggle keeps its open position.
     */
    public boolean isOpen() {
        return (state == 2)
                || (ViewerConfig.sBlindMode && state == 3);
    }

    @SuppressLint("WrongCall")
    public void layoutButtons(final int left, final int top, final int right, final int bottom) {
        // Base y example: bottom 1920, button height 150 and margin 30 give baseY 1740.
        baseX = mainButton.getX();
        baseY = bottom - mainButton.getHeight() - context.getResources().getDimension(R.dimen.menu_margin);

        radius = context.getResources().getDimension(R.dimen.menu_radius);
        // Poly users get a smaller arc of three buttons at 90, 60 and 30 degrees. For example,
        // radius 200 becomes 160, which puts the third button at (0, 160), the fourth near (80,
        // 139) and the fifth near (139, 80) from base.
        if (ClientUtils.isPolyUser(user)) {
            radius = radius * 4 / 5;

            arcTopX = 0;
            arcTopY = radius;
            arcMidX = (float) (Math.cos(Math.toRadians(60)) * radius);
            arcMidY = (float) (Math.sin(Math.toRadians(60)) * radius);
            arcLowX = (float) (Math.cos(Math.toRadians(30)) * radius);
            arcLowY = (float) (Math.sin(Math.toRadians(30)) * radius);

            thirdSubButton.setY(isOpen() ? baseY - arcTopY : baseY);
            fourthSubButton.setY(isOpen() ? baseY - arcMidY : baseY);
            fifthSubButton.setY(isOpen() ? baseY - arcLowY : baseY);
        } else {
            // Other users get points at 72, 54, 36 and 17 degrees plus the straight-up radius,
            // each shifted by fixed pixel offsets; for example, radius 200 gives arcStart near
            // (82, 210).
            arcStartX = (float) (Math.cos(Math.toRadians(72)) * radius + 20);
            arcStartY = (float) (Math.sin(Math.toRadians(72)) * radius + 20);
            arcTopX = (float) (Math.cos(Math.toRadians(54)) * radius + 50);
            arcTopY = (float) (Math.sin(Math.toRadians(54)) * radius + 40);
            arcMidX = (float) (Math.cos(Math.toRadians(36)) * radius + 40);
            arcMidY = (float) (Math.sin(Math.toRadians(36)) * radius + 20);
            arcLowX = (float) (Math.cos(Math.toRadians(17)) * radius + 20);
            arcLowY = (float) (Math.sin(Math.toRadians(17)) * radius + 10);

            // Only y is reset here, to the arc height when isOpen and to baseY otherwise, so a
            // relayout keeps the fan in its current shape.
            firstSubButton.setY(isOpen() ? baseY - radius : baseY);
            secondSubButton.setY(isOpen() ? baseY - arcStartY : baseY);
            thirdSubButton.setY(isOpen() ? baseY - arcTopY : baseY);
            fifthSubButton.setY(isOpen() ? baseY - arcLowY : baseY);
            fourthSubButton.setY(isOpen() ? baseY - arcMidY : baseY);
        }

        // Example: right 1080, toggle width 200 and margin 30 give rightX 1280 and leftX 850.
        rightX = right + toggleButton.getWidth();
        leftX = right - toggleButton.getWidth() - context.getResources().getDimension(R.dimen.menu_margin);

        toggleButton.setX(isOpen() ? leftX : rightX);
        if (ViewerConfig.sBlindMode) {
            // Listening keeps the read panel up along the bottom, so the toggle waits at the top.
            toggleButton.setY(top + context.getResources().getDimension(R.dimen.menu_margin));
        }
        if (AppUtils.isTablet(context)) {
            // On tablets the main button is centred horizontally and sits half below the bottom
            // edge.
            mainButton.setX((left + right) / 2 - mainButton.getWidth() / 2);
            mainButton.setY(bottom - mainButton.getHeight() / 2);
        }

        if (!ViewerConfig.sBlindMode) {
            // Blind mode skips quiz positioning.
            quizTool.scheduleShow(left, top, right, bottom);
        }

        penTool.positionViews(left, top, right, bottom);
        readTool.positionViews(left, top, right, bottom);
    }

    /**
     * Keeps the page for hasContent checks and forwards it to the read and quiz tools.
     */
    public void setPage(final int currentPage) {
        this.currentPage = currentPage;
        readTool.selectPage(currentPage);
        quizTool.selectPage(currentPage);
    }

    public void setPagesPerView(final int perView) {

    }

    /**
     * Fans the buttons out with the stagger and turns the main button a full 360 degrees. Poly
     * users skip the first two sub-buttons, which stay hidden. The quiz slides out if the page has
     * content.
     */
    public void open() {
        state = 2;

        toggleButton.setVisibility(View.VISIBLE);
        thirdSubButton.setVisibility(View.VISIBLE);
        fourthSubButton.setVisibility(View.VISIBLE);
        fifthSubButton.setVisibility(View.VISIBLE);
        sixthSubButton.setVisibility(View.VISIBLE);
        if (!ClientUtils.isPolyUser(user)) {
            firstSubButton.setVisibility(View.VISIBLE);
            secondSubButton.setVisibility(View.VISIBLE);
            firstSubButton.animate().y(baseY - radius).setDuration(ANIMATION_MS);
            secondSubButton.animate().y(baseY - arcStartY).x(baseX + arcStartX)
                    .setStartDelay(DELAY_1_MS)
                    .setDuration(ANIMATION_MS - DELAY_1_MS);
        }
        mainButton.animate().rotation(360).setDuration(ANIMATION_MS);
        toggleButton.animate().x(leftX).setInterpolator(new AccelerateInterpolator()).setDuration(ANIMATION_MS);
        thirdSubButton.animate().y(baseY - arcTopY).x(baseX + arcTopX)
                .setStartDelay(DELAY_2_MS)
                .setDuration(ANIMATION_MS - DELAY_2_MS);
        fourthSubButton.animate().y(baseY - arcMidY).x(baseX + arcMidX)
                .setStartDelay(DELAY_3_MS)
                .setDuration(ANIMATION_MS - DELAY_3_MS);
        fifthSubButton.animate().y(baseY - arcLowY).x(baseX + arcLowX)
                .setStartDelay(DELAY_4_MS)
                .setDuration(ANIMATION_MS - DELAY_4_MS);
        sixthSubButton.animate().x(baseX + radius)
                .setStartDelay(DELAY_5_MS)
                .setDuration(ANIMATION_MS - DELAY_5_MS);
        mainButton.postDelayed(() -> resetMainButton(), ANIMATION_MS);

        if (quizTool.hasContent(currentPage)) {
            quizTool.slideOut(state);
        }
    }

    /**
     * Tells the read tool about pen mode and collapses the fan; the pen tool appears when
     * hideSubButtons reaches updateToolState.
     */
    public void openPen() {
        state = 5;
        readTool.set(5);
        animateToBase();
    }

    public void markPenDone() {
        state = 6;
        penTool.set(state);
    }

    /**
     * The pen tool gets state 1 at once; the main button comes back 320 ms later through
     * showMenuAfterPen.
     */
    public void closePen() {
        state = 1;
        penTool.set(1);
        penTool.postDelayed(() -> showMenuAfterPen(), 320L);
    }

    public void closeRead() {
        state = 1;
        readTool.set(1);
        readTool.postDelayed(() -> showMenuAfterRead(), 320L);
    }

    /**
     * Half read gives the read tool state 4, then brings the main button back after 320 ms. In
     * blind mode or on tablets, the toggle also slides to rightX and is made visible once the
     * slide ends.
     */
    public void enterReadHalf() {
        state = 4;
        readTool.set(4);
        readTool.postDelayed(() -> showMainButton(), 320L);
        if (ViewerConfig.sBlindMode || AppUtils.isTablet(context)) {
            toggleButton.animate().x(rightX).setInterpolator(new DecelerateInterpolator()).setDuration(ANIMATION_MS);
            toggleButton.postDelayed(() -> showSearchButton(), ANIMATION_MS);
        }
    }

    public void enterReadFull() {
        state = 3;
        // On phones outside blind mode, the fan collapses and updateToolState later shows the read
        // tool. Otherwise the main button hides now, and the toggle moves to leftX.
        if (!ViewerConfig.sBlindMode && !AppUtils.isTablet(context)) {
            animateToBase();
        } else {
            mainButton.setVisibility(View.GONE);

            // Show the toggle.
            // Note that for tablet, the toggle is always visible and here is
            // just ensuring the position.
            toggleButton.setVisibility(View.VISIBLE);
            toggleButton.animate().x(leftX).setInterpolator(new AccelerateInterpolator())
                    .setDuration(ANIMATION_MS);
            readTool.set(state);
        }
    }
}
