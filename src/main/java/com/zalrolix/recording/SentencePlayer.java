package com.zalrolix.recording;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one sentence clip. It starts itself once prepared and releases its MediaPlayer on
 * completion or error.
 */
public class SentencePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private MediaPlayer mediaPlayer;
    private int durationMs = 0;

    private String dataPath;

    /**
     * Recording 시각화를 위한 progress 를 가져오는 함수
     *
     * @return 현재 진행하는 비율을 0~100사이로 반환
     */
    public int getProgress() {
        if (mediaPlayer != null && durationMs > 0) {
            // Percent of duration: 1500 of 3000 ms gives 50. It stays 0 until prepared.
            return mediaPlayer.getCurrentPosition() * 100 / durationMs;
        }
        return 0;
    }

    public boolean isPlaying() {
        if (mediaPlayer != null) {
            try {
                // MediaPlayer.isPlaying throws IllegalStateException in some states, which is
                // reported here as not playing.
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 주어진 데이터 소스를 미디어 플레이어에 등록한다.
     *
     * @param dataSource 절대 경로가 들어와야 한다.
     */
    public void load(String dataSource) {
        try {
            dataPath = dataSource;

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            mediaPlayer.setDataSource(dataSource);

            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);

            // Playback begins in onPrepared, not here.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 오디오 재생이 끝나면 Media플레이어는 stop, release 시킨다.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            // stop throws in the error state; the player is released all the same.
            e.printStackTrace();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        durationMs = player.getDuration();
        mediaPlayer.start();
    }
}
