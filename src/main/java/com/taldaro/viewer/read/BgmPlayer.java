/*
 * Plays background music during blind reading: a one-shot intro track for page 0 and a looping
 * page track for other pages, both driven by event bus events. Each play builds a fresh
 * MediaPlayer through createPlayer, which releases the previous one, and then prepares it
 * synchronously. onPrepared starts playback unless a narration pause is in effect. The paused flag
 * is shared by the pause, play and resume handlers and onPrepared, so the music follows narration
 * pauses. When the intro ends, onCompletion posts GroupEntry so the reading panel can move on.
 */
package com.taldaro.viewer.read;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.common.PathResolver;
import com.taldaro.viewer.model.Placeholders;
import com.taldaro.viewer.model.Signals;
import com.zalrolix.payload.Codes;

import java.io.IOException;

public class BgmPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * playState records which track the current player holds; onCompletion and onPageChanged read
     * it to decide whether to announce the intro's end or to leave an already looping page track
     * alone.
     */
    private static final int STATE_NONE = -1;
    private static final int STATE_INTRO = 1;
    private static final int STATE_PAGE = 2;

    private String introPath;
    private String pagePath;
    private MediaPlayer player;
    /**
     * Set once a Range with start 2 arrives; until then onPageChanged plays nothing.
     */
    private boolean blindReadingActive = false;
    private boolean paused = false;
    private boolean introPlaying = false;
    private int playState = STATE_NONE;

    public BgmPlayer(String introAudioPath, String pageAudioPath) {
        introPath = PathResolver.resolve(introAudioPath);
        pagePath = PathResolver.resolve(pageAudioPath);

        EventBus.register(this);
    }

    private void playPageAudio() {
        if (TextUtils.isEmpty(pagePath)) {
            return;
        }

        try {
            createPlayer();
            // The state is set before setDataSource, so a later onPageChanged sees PAGE and does
            // not restart the loop on every page turn.
            playState = STATE_PAGE;
            player.setDataSource(pagePath);
            player.setLooping(true);
            // prepare is synchronous and throws IOException for an unreadable source, which the
            // catch below handles.
            player.prepare();

        } catch (IOException e) {
            e.printStackTrace();
            // No page track plays, so the next page change tries again.
            playState = STATE_NONE;
        }
    }

    private void playIntroAudio() {
        if (TextUtils.isEmpty(introPath)) {
            return;
        }

        try {
            createPlayer();
            playState = STATE_INTRO;
            player.setDataSource(introPath);
            // The intro does not loop, so onCompletion fires and can signal that the intro has
            // ended.
            player.setLooping(false);
            player.prepare();
            // introPlaying becomes true only after prepare succeeds. A failed intro leaves it
            // false, so ReadPanel's completion handler still advances from page 0.
            introPlaying = true;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void createPlayer() {
        // Releasing first keeps at most one player alive and resets playState to NONE; callers set
        // the new state afterwards.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
    }

    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        playState = STATE_NONE;
    }

    public void release() {
        if (player != null) {
            player.release();
        }

        // Unregisters from the bus so no further events reach this instance.
        EventBus.unregister(this);
    }

    public boolean isIntroPlaying() {
        return introPlaying;
    }

    @Subscribe
    public void onAudioPaused(Placeholders.AudioPaused model) {
        paused = true;

        if (player != null) {
            player.pause();
        }
    }

    @Subscribe
    public void onAudioPlayed(Placeholders.AudioPlayed model) {
        // Restarts only a player that a notifying pause stopped; a play event with no earlier
        // pause just clears the flag.
        if (paused && player != null && !player.isPlaying()) {
            player.start();
        }

        paused = false;
    }

    @Subscribe
    public void onAudioResumed(Placeholders.AudioResumed model) {
        if (paused) {
            if (player != null) {
                player.start();
            }
        }

        paused = false;
    }

    @Subscribe
    public void onBlindReadingStart(Codes.Range model) {
        // Only start 2 activates the music: end 0 selects the intro track and any other end
        // selects the page track.
        if (model.start == 2) {
            if (model.end == 0) {
                playIntroAudio();

            } else {
                playPageAudio();

            }

            blindReadingActive = true;

        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only the intro can end, because the page track loops. Its end clears introPlaying and
        // posts GroupEntry, which ReadPanel.onIntroBgmFinished handles.
        if (playState == STATE_INTRO) {
            introPlaying = false;
            EventBus.post(new Placeholders.Group.GroupEntry());
        }
    }

    @Subscribe
    public void onPageChanged(Signals.PageShown model) {
        if (blindReadingActive) {
            // Page 0 restarts the intro, or stops the music when there is no intro. Other pages
            // start the page loop only if it is not already playing, so the music continues across
            // page turns.
            if (model.page == 0) {
                if (TextUtils.isEmpty(introPath)) {
                    releasePlayer();

                } else {
                    playIntroAudio();
                }

            } else if (playState != STATE_PAGE) {
                playPageAudio();

            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Music paused by AudioPaused stays paused until AudioPlayed or AudioResumed starts it again.
        if (!paused) {
            mediaPlayer.start();
        }
    }
}
