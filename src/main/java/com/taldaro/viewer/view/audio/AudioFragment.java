/*
 * Wraps one AudioPlayer from this package and passes the panel's controls straight through to it,
 * while itself acting as that player's listener. Each pause or end the player reports is fanned
 * out to a list of registered listeners, so several views can follow one narration. The state is
 * read from the player's mode field each time rather than kept here, so it always matches the
 * player. play is the call that gives the player its context, so resume after a stop works only
 * once play has run.
 */
package com.taldaro.viewer.view.audio;

import android.content.Context;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.model.ViewerModels;

import java.util.ArrayList;

/**
 * The read panel's narration player. It keeps the path it was last asked to play, so the panel can
 * play it again after a stop. When a track ends, the listeners hear of it and a
 * {@link ViewerModels.Label} with the track's path is posted on the bus.
 */
public class AudioFragment implements com.taldaro.viewer.player.AudioPlayer.PlayerListener {

    public enum State {
        PLAYING, STOP, PAUSE
    }

    /**
     * Created with this object as its listener, so every player callback arrives in
     * onPlaybackPaused or onPlaybackFinished below.
     */
    private final AudioPlayer player = new AudioPlayer(this);
    private final ArrayList<com.taldaro.viewer.player.AudioPlayer.PlayerListener> listeners = new ArrayList<>();
    private String audioPath;

    public static AudioFragment newInstance() {
        return new AudioFragment();
    }

    public void play(Context context, String path) {
        // The path is stored before playing, so a file that fails to open is still remembered. Its
        // failure is later reported as a finish, which posts a Label with this path.
        audioPath = path;
        player.play(context, path);
    }

    public void pause() {
        player.pause();
    }

    public void resume(long position) {
        player.resume(position);
    }

    public void stop() {
        player.stop();
    }

    /**
     * Stops and forgets the path, for a page with nothing to read.
     */
    public void clear() {
        // stop reports no finish, so clearing posts no Label.
        stop();
        audioPath = null;
    }

    public boolean isPlaying() {
        return player.mode == AudioPlayer.MODE_PLAYING;
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public void seekTo(long position) {
        player.seekTo(position);
    }

    public void setSpeed(float speed) {
        player.setSpeed(speed);
    }

    public String getAudioPath() {
        return audioPath;
    }

    public State getState() {
        // MODE_STOPPED and any other value map to STOP.
        switch (player.mode) {
            case AudioPlayer.MODE_PLAYING:
                return State.PLAYING;
            case AudioPlayer.MODE_PAUSED:
                return State.PAUSE;
            default:
                return State.STOP;
        }
    }

    /**
     * A listener added twice is kept once.
     */
    public void addListener(com.taldaro.viewer.player.AudioPlayer.PlayerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(com.taldaro.viewer.player.AudioPlayer.PlayerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onPlaybackPaused() {
        // Iterates over a copy, so a listener may add or remove itself during the callback without
        // breaking the loop.
        for (com.taldaro.viewer.player.AudioPlayer.PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onPlaybackPaused();
        }
    }

    @Override
    public void onPlaybackFinished() {
        for (com.taldaro.viewer.player.AudioPlayer.PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onPlaybackFinished();
        }
        // Posted after all listeners have run. A finish that arrives after clear posts a Label
        // with a null path.
        EventBus.post(new ViewerModels.Label(audioPath));
    }
}
