package com.zalrolix.util2;

import android.content.Context;

public class PackageUtils {

    /**
     * True only for this exact application id; any other id, including one with a suffix, gives
     * false.
     */
    public static boolean isSpindleApp(Context context) {
        return "com.taldaro.zalrolix".equals(context.getPackageName());
    }

    /** Screen and event tracking runs in the host app only. */
    public static boolean isTrackingEnabled(Context context) {
        return isSpindleApp(context);
    }

}
