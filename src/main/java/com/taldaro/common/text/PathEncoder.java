/*
 * Turns a string into one URL-safe path segment.
 */
package com.taldaro.common.text;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes a whole string (slashes and colons included), so a URL can become one path
 * segment. A null string gives "".
 */
public class PathEncoder {

    public static String encode(String url) {
        if (url == null) {
            return "";
        }
        try {
            // Spaces become '+', e.g. "a b/c" becomes "a+b%2Fc"; Java always supports UTF-8, so
            // the catch does not run in practice.
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
