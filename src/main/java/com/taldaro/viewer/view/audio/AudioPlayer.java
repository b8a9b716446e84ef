/*
 * play resets the queue to one track and calls playNext, which asks the queue for a track, opens
 * it and starts it. onCompletion repeats that step until the queue returns null, and then finish
 * releases the player. mode, track, mediaPlayer and position are shared by every method and are
 * read together: with mediaPlayer null, position answers getCurrentPosition. play must run first,
 * since it sets the context that open needs. Failed opens report their finish through a
 * main-looper Handler.
 */
package com.taldaro.viewer.view.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays a queue of audio files through one MediaPlayer. mode is MODE_STOPPED, MODE_PLAYING or
 * MODE_PAUSED. The listener hears of pauses and of the end of the queue; a track that cannot be
 * opened also counts as finished, so whoever waits for the end is not left waiting.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener {
    public static final int MODE_STOPPED = 0;
    public static final int MODE_PLAYING = 1;
    public static final int MODE_PAUSED = 2;

    public int mode = MODE_STOPPED;

    private final AudioMeta meta = new AudioMeta();
    private final AudioQueue queue = new AudioQueue();
    /**
     * Delivers the delayed finish reports on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final com.taldaro.viewer.player.AudioPlayer.PlayerListener listener;
    /**
     * Set by play. open passes it to setDataSource, so nothing can be opened before the first
     * play.
     */
    private Context context;
    /**
     * Kept after stop so resume can reopen it; only open replaces it.
     */
    private AudioTrack track;
    private MediaPlayer mediaPlayer;
    private float speed = 1f;
    /**
     * Position kept for when no MediaPlayer is open (after a stop or at the end).
     */
    private long position;

    public AudioPlayer(com.taldaro.viewer.player.AudioPlayer.PlayerListener listener) {
        this.listener = listener;
    }

    public AudioMeta getMeta() {
        return meta;
    }

    public AudioTrack getTrack() {
        return track;
    }

    public AudioQueue getQueue() {
        return queue;
    }

    /**
     * Replaces the queue with this one file and plays it from the start.
     */
    public void play(Context context, String path) {
        // The application context is stored, so the player does not keep an Activity alive.
        this.context = context.getApplicationContext();
        queue.clear();
        queue.add(new AudioTrack(path));
        playNext();
    }

    public void pause() {
        // A call while paused or stopped does nothing and sends no callback.
        if (mode == MODE_PLAYING && mediaPlayer != null) {
            mediaPlayer.pause();
            // Saved so the paused position survives a later release.
            position = mediaPlayer.getCurrentPosition();
            mode = MODE_PAUSED;
            listener.onPlaybackPaused();
        }
    }

    /**
     * Goes on from the given position. A stopped player opens its last track again first.
     */
    public void resume(long from) {
        if (mediaPlayer == null) {
            // Reopening resets position to 0 before the seek below. If the track is missing or
            // fails to open, the call returns with mode unchanged.
            if (track == null || !open(track)) {
                return;
            }
        }
        // MediaPlayer takes milliseconds as an int, so the long is narrowed.
        mediaPlayer.seekTo((int) from);
        mediaPlayer.start();
        // Called after start because the rate is applied only to a running player.
        applySpeed();
        mode = MODE_PLAYING;
    }

    /**
     * Stops and closes the MediaPlayer. The track is kept, so it can be played again.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        // Releasing keeps track, so a later resume can reopen it. stop sends no callback to the
        // listener.
        release();
        position = 0;
        mode = MODE_STOPPED;
    }

    public void seekTo(long to) {
        // Stored as well, so getCurrentPosition reports the requested spot even with no
        // MediaPlayer open.
        position = to;
        if (mediaPlayer != null) {
            mediaPlayer.seekTo((int) to);
        }
    }

    /**
     * The rate (1 is normal) is kept for the following tracks too. It is applied only while
     * playing, because setting a rate on a paused MediaPlayer starts it; API 23+ only.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (mode == MODE_PLAYING) {
            applySpeed();
        }
    }

    public long getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : position;
    }

    public long getDuration() {
        return track != null ? track.duration : 0;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Once the player is released, getCurrentPosition reads the track's full duration.
        position = getDuration();
        // playNext also returns true when the next track fails to open, because it has already
        // scheduled finish itself. So finish runs here only when the queue is exhausted.
        if (!playNext()) {
            finish();
        }
    }

    /**
     * False when the queue has nothing more to play.
     */
    private boolean playNext() {
        // Each call counts as one play in the queue, whether or not the track then opens.
        AudioTrack next = queue.next(meta.loop, meta.shuffle);
        if (next == null) {
            return false;
        }
        if (open(next)) {
            mediaPlayer.start();
            applySpeed();
            mode = MODE_PLAYING;
        } else {
            // Reported after the caller has returned, as a real end of playback would be.
            mode = MODE_STOPPED;
            // open has already released the player on failure, so the posted finish mainly
            // delivers onPlaybackFinished.
            handler.post(() -> finish());
        }
        return true;
    }

    /**
     * Opens and prepares the track (the files are local, so synchronously).
     */
    private boolean open(AudioTrack next) {
        // The previous MediaPlayer is released first, so at most one is held at a time.
        release();
        track = next;
        position = 0;
        // The title is the last path segment: "/a/b/intro.mp3" gives "intro.mp3".
        meta.title = new File(next.path).getName();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            // Any path containing "://" is parsed as a URI. Anything else, such as "/data/x.mp3",
            // is wrapped as a file URI.
            Uri uri = next.path.contains("://") ? Uri.parse(next.path) : Uri.fromFile(new File(next.path));
            mediaPlayer.setDataSource(context, uri);
            // Blocks the calling thread until the file is ready.
            mediaPlayer.prepare();
            // Volume is read from meta only here, so a changed meta.volume reaches the next track
            // that is opened.
            mediaPlayer.setVolume(meta.volume, meta.volume);
            // MediaPlayer reports milliseconds. The duration is written into the track and
            // mirrored into meta.
            next.duration = mediaPlayer.getDuration();
            meta.length = next.duration;
            return true;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            release();
            return false;
        }
    }

    private void applySpeed() {
        // setPlaybackParams exists from API 23 (M). On older versions playback stays at the normal
        // rate.
        if (mediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    private void finish() {
        // The player is released and mode set before the listener is told, so a listener that
        // queries the state sees a stopped player.
        release();
        mode = MODE_STOPPED;
        listener.onPlaybackFinished();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
