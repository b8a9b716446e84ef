/*
 * Records one microphone take into an AAC file under the app's external recording folder, plays
 * that file back with MediaPlayer, and keeps a single state that the activity polls.
 * startRecording moves state to RECORDING and stopRecording back to IDLE. Playback moves through
 * PLAYING, PAUSED and FINISHED, and completion posts a Tokens.Token on the event bus. The output
 * file is created on the first recording of an instance and reused by later takes on that
 * instance.
 */
package com.zalrolix.recording;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.taldaro.event.EventBus;
import com.zalrolix.payload.Tokens;

import java.io.File;
import java.io.IOException;

public class SentenceRecorder {
    public static final int SAMPLE_RATE = 16000;
    private static final String FILE_EXTENSION = ".m4a";

    /**
     * Recorder 와 Player 모두 처리하기 위해 상태 기반으로 재생을 멈출지 녹음을 종료할지 결정한다.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_FINISHED = 4;

    /**
     * Set synchronously by each control method. It does not wait for the asynchronous media
     * callbacks.
     */
    private int state = STATE_IDLE;
    /**
     * Null until the first successful createOutputFile. Playback reads its path.
     */
    private File outputFile = null;
    private MediaRecorder recorder = null;

    /**
     * Stays 0 until the player is prepared, so progress reads 0 until then.
     */
    private int durationMs = 0;
    private MediaPlayer player = null;

    public File getOutputFile() {
        return outputFile;
    }

    /**
     * 파일경로에 맞게 Context file을 생성
     */
    public File createOutputFile(Context context, String bookName, int sent_idx) {
        File file = null;

        // createTempFile adds a unique part between the prefix and the ".m4a" suffix. Any
        // IOException is caught, and null is returned.
        try {
            File dir = context.getExternalFilesDir(null);
            File file_dir = new File(dir + "/recording");

            if (!file_dir.exists()) {
                file_dir.mkdirs();
            }

            // 이전 음성녹음이 덮어 씌워지지 않도록 임시 파일로 생성
            file = File.createTempFile(bookName + "_" + sent_idx, FILE_EXTENSION, file_dir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    public int getAmplitude() {
        if (state == STATE_RECORDING) {
            // getMaxAmplitude returns the peak since the previous call, so each tick of the
            // activity's loop sees a fresh peak.
            return recorder.getMaxAmplitude();
        }
        return 0;
    }

    public int getPlaybackProgress() {
        if (player != null && durationMs > 0) {
            // Progress is in degrees. Example: 1500 ms into a 3000 ms take gives 1500*360/3000 =
            // 180.
            return player.getCurrentPosition() * 360 / durationMs;
        }
        return 0;
    }

    public int getState() {
        return state;
    }

    public void pausePlayback() {
        if (player != null) {
            player.pause();
        }
        // PAUSED is set even when there is no player, so the next startPlayback takes the resume
        // branch.
        state = STATE_PAUSED;
    }

    public void startPlayback() {
        // A paused player is resumed in place, with no new data source or prepare step.
        if (state == STATE_PAUSED) {
            if (player != null) {
                player.start();
            }
        } else {
            try {
                // A player left in place after stopPlayback or onPlaybackComplete has been reset,
                // so setting the data source again is allowed.
                if (player == null) {
                    player = new MediaPlayer();
                }

                player.setOnErrorListener((mediaPlayer, what, extra) -> false);
                player.setOnCompletionListener(this::onPlaybackComplete);
                player.setOnPreparedListener(this::onPlayerPrepared);

                player.setDataSource(outputFile.getAbsolutePath());
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // PLAYING is set before preparation finishes. The actual start happens in
        // onPlayerPrepared.
        state = STATE_PLAYING;
    }

    /**
     * 재생을 멈추고 플레이어를 초기화한다.
     */
    public void stopPlayback() {
        if (player != null) {
            player.stop();
            player.reset();
        }
        state = STATE_IDLE;
    }

    public void startRecording(Context context, String bookId, int sentIdx) {
        // Releases any running recorder before a new one is built.
        stopRecording();

        if (outputFile == null) {
            outputFile = createOutputFile(context, bookId, sentIdx);
        }

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOnErrorListener((mr, what, extra) -> {
        });
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The take is AAC in an MPEG-4 container at 65536 bps and 44.1 kHz.
        recorder.setAudioEncodingBitRate(65536);
        recorder.setAudioSamplingRate(44100);
        recorder.setOutputFile(outputFile.getAbsolutePath());

        try {
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            // On failure the recorder is released and set to null, and state stays as it was, so
            // the activity's decibel loop does not run.
            recorder.reset();
            recorder.release();
            recorder = null;

            return;
        } catch (IOException e) {
            recorder.reset();
            recorder.release();
            recorder = null;

            return;
        }
        state = STATE_RECORDING;
    }

    public void stopRecording() {
        if (recorder == null) {
            return;
        }

        try {
            // MediaRecorder.stop throws RuntimeException when nothing valid was recorded. The
            // recorder is still released and state still becomes IDLE.
            recorder.stop();
            recorder.release();
            recorder = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
        // Reached on both paths, so the state always returns to IDLE once a recorder existed.
        state = STATE_IDLE;
    }

    private void onPlaybackComplete(MediaPlayer mediaPlayer) {
        // FINISHED is not PLAYING or PAUSED, so the activity's progress loop stops and the next
        // play prepares again.
        state = STATE_FINISHED;

        EventBus.post(new Tokens.Token());

        mediaPlayer.stop();
        // The reset allows startPlayback to set the data source on the same player again.
        mediaPlayer.reset();
    }

    private void onPlayerPrepared(MediaPlayer mediaPlayer) {
        // The duration is stored before the start, so progress is computed from the first position
        // read.
        durationMs = mediaPlayer.getDuration();
        player.start();
    }
}
