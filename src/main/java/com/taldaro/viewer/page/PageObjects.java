/*
 * Checks a tap against the objects listed under a page's element in the book XML and acts on the
 * first object hit. Audio becomes a Snapshot event on the bus, while widget and game start their
 * activities through open. The tap arrives as fractions of the page and is scaled to book
 * coordinates with PageLayout's book size before the comparison.
 */
package com.taldaro.viewer.page;

import android.content.Context;
import android.content.Intent;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.common.PathResolver;
import com.taldaro.viewer.model.States;
import com.taldaro.viewer.model.ViewerModels;
import com.taldaro.viewer.widget.GameRuntimeActivity;
import com.taldaro.viewer.widget.WidgetActivity;

import java.io.File;
import java.util.ArrayList;

import lib.xmlparser.LObject;

/**
 * The objects a page places on itself: {@code <object type x y width height>} children of its
 * {@code <page>} in the book XML, in the book's page coordinates (spindlebook width x height).
 * type "audio" holds {@code <audio>} elements as the page's narration does (one per region) and
 * plays on the read panel; "widget" opens the HTML widget in folder {@code path} (relative to the
 * book folder) at page {@code index}; "game" opens the game content {@code content}.
 */
public class PageObjects {

    /**
     * Opens the object of page under a tap at (x, y), given as fractions of the page's width and
     * height. False when no object is there.
     */
    public static boolean open(Context context, int page, float x, float y) {
        LObject root = BookXml.getRoot();
        // Without a parsed book there are no pages, so the page check below fails.
        ArrayList<LObject> pages = root != null ? root.getChildObjects("page") : new ArrayList<>();
        if (page < 0 || page >= pages.size()) {
            return false;
        }
        // Fractions become book units: on a book 768 units wide, x = 0.5 is 384.
        float bookX = x * PageLayout.sScreenWidth;
        float bookY = y * PageLayout.sScreenHeight;
        for (LObject object : pages.get(page).getChildObjects("object")) {
            int left = object.getIntValue("x", 0);
            int top = object.getIntValue("y", 0);
            // Edges count as inside. A missing width or height defaults to 0, which leaves only
            // the line at x or y to hit.
            if (bookX < left || bookY < top || bookX > left + object.getIntValue("width", 0)
                    || bookY > top + object.getIntValue("height", 0)) {
                continue;
            }
            String type = object.getValue("type");
            if ("audio".equals(type)) {
                EventBus.post(new ViewerModels.Snapshot(type, true, object.getChildObjects("audio"), null));
            } else if ("widget".equals(type)) {
                open(context, new Intent(context, WidgetActivity.class)
                        .putExtra("path", PathResolver.resolve(object.getValue("path")) + File.separator)
                        .putExtra("index", object.getValue("index")));
            } else if ("game".equals(type)) {
                open(context, new Intent(context, GameRuntimeActivity.class)
                        .putExtra("content_id", object.getValue("content")));
            } else {
                // An object of another type does not end the search, so a later object under the
                // tap can still open.
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * The reader is paused on purpose here (States.PausedOnPurpose), so it stays open under the screen.
     */
    private static void open(Context context, Intent intent) {
        // Posted before startActivity, as in WordDialogs.open.
        EventBus.post(new States.PausedOnPurpose());
        context.startActivity(intent);
    }
}
