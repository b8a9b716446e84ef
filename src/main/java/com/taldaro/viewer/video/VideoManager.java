/*
 * Keeps one MediaPlayer and the VideoObject it plays in static fields. play always releases the
 * previous player first, which saves that video's position and clears its playing flag, then
 * prepares the new one synchronously, seeks to the saved position and starts it only when autoPlay
 * is set. If a step throws, the exception reaches the caller and no new player is kept.
 */
package com.taldaro.viewer.video;

import android.media.MediaPlayer;
import android.view.Surface;

import com.taldaro.viewer.item.VideoObject;

import java.io.IOException;

/**
 * Plays the reader's one page video at a time.
 */
public class VideoManager {
    private static MediaPlayer sPlayer;
    private static VideoObject sVideo;

    /**
     * Plays video on surface from its position, replacing the video playing; it starts at once
     * only when it is marked autoPlay. Its duration is filled in.
     */
    public static void play(VideoObject video, Surface surface) throws IOException {
        release();
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.path);
        player.setSurface(surface);
        player.prepare();
        if (video.position > 0) {
            player.seekTo((int) video.position);
        }
        // The duration is read after prepare, once the player knows it.
        video.duration = player.getDuration();
        video.playing = video.autoPlay;
        if (video.playing) {
            player.start();
        }
        sPlayer = player;
        sVideo = video;
    }

    /**
     * Stops and frees the player. The video keeps the position it reached, so it can go on from
     * there.
     */
    public static void release() {
        if (sPlayer != null) {
            if (sVideo != null) {
                sVideo.position = sPlayer.getCurrentPosition();
                sVideo.playing = false;
            }
            sPlayer.release();
            sPlayer = null;
        }
        sVideo = null;
    }
}
