/*
 * Works on UTF-16 chars, so a non-ASCII letter such as "é", or each half of an emoji, becomes '_'.
 * The output has the input's length, and a null name throws.
 */
package com.taldaro.common.text;

/**
 * Makes a string safe as one folder name that can also sit in a file:// URL: every character
 * other than a letter, digit, '.', '-' or '_' becomes '_'.
 */
public class PathSanitizer {

    public static String sanitize(String name) {
        StringBuilder out = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_';
            out.append(safe ? c : '_');
        }
        return out.toString();
    }
}
