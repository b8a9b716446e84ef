/*
 * Declares the callbacks a narration player gives its listeners when playback pauses or reaches
 * the end of its track.
 */
package com.taldaro.viewer.player;

/**
 * What the reader's narration player tells the views that follow it.
 */
public interface AudioPlayer {

    interface PlayerListener {
        /**
         * The player was paused; it resumes from the same position.
         */
        void onPlaybackPaused();

        /**
         * The track played to its end; the player is stopped.
         */
        void onPlaybackFinished();
    }
}
