/*
 * A plain holder with public fields for one page video's state; it has no behaviour.
 */
package com.taldaro.viewer.item;

/**
 * A video on a page: its file, its kind, where it is (ms) and whether it plays.
 */
public class VideoObject {
    public String path;
    public int type;
    public long position;
    public long duration;
    public boolean playing;
    public boolean autoPlay;
}
