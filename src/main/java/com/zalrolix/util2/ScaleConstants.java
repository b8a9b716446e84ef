/*
 * Two shared float thresholds, 0.93 and 0.9, held as public constants.
 */
package com.zalrolix.util2;

public class ScaleConstants {
    public static final float thresholdHigh = .93f;
    public static final float threshold = .9f;
}
