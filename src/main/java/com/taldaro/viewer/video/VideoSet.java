/*
 * Groups a page's VideoObject items in a public ArrayList that starts empty and that callers fill
 * and read directly.
 */
package com.taldaro.viewer.video;

import com.taldaro.viewer.item.VideoObject;

import java.util.ArrayList;

/**
 * The videos that belong together on one page.
 */
public class VideoSet {
    public ArrayList<VideoObject> videos = new ArrayList<>();
}
