/*
 * Integer range helpers; both take inclusive bounds, min first and max last.
 */
package com.taldaro.util;

public class MathUtils {

    /** value limited to min..max. */
    public static int clamp(int min, int value, int max) {
        // clamp(0, 12, 10) gives 10; if min exceeds max, min wins.
        return Math.max(min, Math.min(value, max));
    }

    /** True when min <= value <= max. */
    public static boolean isInRange(int min, int value, int max) {
        return value >= min && value <= max;
    }
}
