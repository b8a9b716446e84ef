/*
 * Keeps the parsed description of one open book in a static root, which each load replaces.
 * Callers such as PageObjects and ViewState read it through getRoot and must treat null as having
 * no book data.
 */
package com.taldaro.viewer.page;

import android.content.Context;
import android.util.Log;

import com.taldaro.viewer.ViewerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lib.xmlparser.LObject;

/**
 * The open book's description, {@code {bookDir}/{bid}.xml}. Its top element holds
 * {@code <spindlebook>} (the attributes and children ViewerConfig.loadBookInfo reads) and one
 * {@code <page>} element per page, in page order.
 */
public class BookXml {
    private static final String TAG = "BookXml";

    private static LObject sRoot;

    public static File getFile(String bookDir, String bid) {
        return new File(bookDir, bid + ".xml");
    }

    /**
     * Parses the XML of book bid in ViewerConfig.sBookDir. On a missing or broken file the root is
     * null.
     */
    public static void load(Context context, String bid) {
        // Cleared first, so a failed load leaves null rather than the previous book's tree.
        sRoot = null;
        File file = getFile(ViewerConfig.sBookDir, bid);
        // try-with-resources closes the file whether parsing succeeds or throws.
        try (InputStream in = new FileInputStream(file)) {
            sRoot = LObject.parse(in);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + file, e);
        }
    }

    public static LObject getRoot() {
        return sRoot;
    }
}
