/*
 * Any http or https string is accepted without further checks. Any other string must name an
 * existing regular file, so a folder path is rejected.
 */
package com.taldaro.common.text;

import android.text.TextUtils;

import java.io.File;

/**
 * Checks that a content page can be opened: a web address, or a local file that exists.
 */
public class ContentValidator {

    public static boolean isValid(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return true;
        }
        return new File(path).isFile();
    }
}
