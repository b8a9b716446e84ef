/*
 * Holds the main and repeat track paths of one page's narration; the has checks treat null and
 * empty strings alike as no track, and isMainPath compares only when a main track exists.
 */
package com.taldaro.viewer.read;

import android.text.TextUtils;

/**
 * The narration of one page: the main track and, in view mode 2, the repeat track played after
 * it. Either path may be null.
 */
public class PlaybackTarget {
    public String mainPath;
    public String repeatPath;

    public PlaybackTarget(String mainPath, String repeatPath) {
        this.mainPath = mainPath;
        this.repeatPath = repeatPath;
    }

    public boolean hasMainPath() {
        return !TextUtils.isEmpty(mainPath);
    }

    public boolean hasRepeatPath() {
        return !TextUtils.isEmpty(repeatPath);
    }

    public boolean isMainPath(String path) {
        return hasMainPath() && mainPath.equals(path);
    }
}
