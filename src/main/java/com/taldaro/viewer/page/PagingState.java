/*
 * A static shared record of one turn. BookContainer's drag and animator write it and its onDraw
 * reads the offset, so there is only one turn per process. Direction and offset are set
 * separately; reset clears both.
 */
package com.taldaro.viewer.page;

/**
 * The page turn in progress: which way it goes (+1 forward, -1 back, 0 none) and how far the
 * pages have been moved, in pixels (negative to the left).
 */
public class PagingState {
    private static int sDirection;
    private static float sOffset;

    public static void start(int direction) {
        sDirection = direction;
    }

    public static void setOffset(float offset) {
        sOffset = offset;
    }

    public static int getDirection() {
        return sDirection;
    }

    public static float getOffset() {
        return sOffset;
    }

    public static boolean isTurning() {
        return sDirection != 0;
    }

    /**
     * Drops any turn in progress; the pages are drawn in place again.
     */
    public static void reset() {
        sDirection = 0;
        sOffset = 0;
    }
}
