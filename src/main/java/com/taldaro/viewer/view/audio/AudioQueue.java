/*
 * Ordered list of AudioTrack with a cursor (index) and a count of next calls (played). AudioPlayer
 * asks next for each track, and clear resets both counters for a new queue.
 */
package com.taldaro.viewer.view.audio;

import java.util.ArrayList;
import java.util.Random;

/**
 * The tracks a player goes through, and which of them is playing.
 */
public class AudioQueue {
    private final ArrayList<AudioTrack> tracks = new ArrayList<>();
    private final Random random = new Random();
    /**
     * -1 before the first next, so in-order play starts at (-1 + 1) % size = 0.
     */
    private int index = -1;
    /**
     * Counts next calls, not distinct tracks, so with shuffle one pass of size calls can repeat
     * some tracks and skip others.
     */
    private int played = 0;

    public void clear() {
        tracks.clear();
        index = -1;
        played = 0;
    }

    public void add(AudioTrack track) {
        tracks.add(track);
    }

    public int size() {
        return tracks.size();
    }

    /**
     * The track at the current position, or null before the first {@link #next}.
     */
    public AudioTrack current() {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    /**
     * Moves on and returns the track to play, in order or, with shuffle, at random. Once as many
     * tracks as the queue holds have been played it returns null, unless loop is set.
     */
    public AudioTrack next(boolean loop, boolean shuffle) {
        // Example with three tracks in order and no loop: the calls return indices 0, 1 and 2,
        // played reaches 3, and the fourth call returns null. With loop set, the fourth call gives
        // (2 + 1) % 3 = 0.
        if (tracks.isEmpty() || (played >= tracks.size() && !loop)) {
            return null;
        }
        index = shuffle ? random.nextInt(tracks.size()) : (index + 1) % tracks.size();
        played++;
        return tracks.get(index);
    }
}
