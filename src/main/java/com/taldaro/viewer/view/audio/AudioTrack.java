/*
 * Holds one queued file's path, which is a file path or a "://" URI, and its duration in
 * milliseconds, which AudioPlayer.open fills in.
 */
package com.taldaro.viewer.view.audio;

/**
 * One audio file to play. duration is 0 until the file has been prepared.
 */
public class AudioTrack {
    public String path;
    public long duration;

    public AudioTrack(String path) {
        this.path = path;
    }
}
