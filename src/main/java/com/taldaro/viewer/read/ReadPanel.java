/*
 * Controls page narration in the reader. It loads each page's narration, drives the play button,
 * the position and speed bars and two progress wheels, and plays short word clips on a separate
 * MediaPlayer. changePage stops the current audio and schedules loadPage one second later on the
 * handler. loadPage gets a PlaybackTarget from ReadHelper and plays its main or repeat path
 * through an AudioFragment. In blind mode, narration waits for a blind-reading Range event, and
 * finished or silent pages advance through ReadHelper.advance. Pause, play and resume post bus
 * events that BgmPlayer follows.
 */
package com.taldaro.viewer.read;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import com.taldaro.event.EventBus;
import com.taldaro.util.TimeFormat;
import com.taldaro.common.util.AppUtils;
import com.taldaro.util.view.ViewSizeUtils;
import com.taldaro.viewer.R;
import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.page.ViewState;
import com.taldaro.viewer.model.Placeholders;
import com.taldaro.viewer.model.States;
import com.taldaro.viewer.model.ViewerModels;
import com.taldaro.viewer.player.AudioPlayer;
import com.taldaro.viewer.view.audio.AudioFragment;
import com.zalrolix.dialogs.MessageDialog;
import com.zalrolix.payload.Codes;
import com.zalrolix.view.ProgressWheel;

import java.io.IOException;

import lib.xmlparser.LObject;

public class ReadPanel extends RelativeLayout implements View.OnClickListener, AudioPlayer.PlayerListener {
    /**
     * getAudioStatus reports these values. ReadTool loads the page on IDLE and resumes on PAUSED
     * when the panel is shown.
     */
    public static final int STATUS_IDLE = 100;
    public static final int STATUS_PLAYING = 200;
    public static final int STATUS_PAUSED = 300;
    private static final int NO_PAGE = 0;
    /**
     * Highest speed bar index, which is SPEEDS.length - 1.
     */
    private static final int MAX_SPEED_INDEX = 4;
    private static final int MSG_TICK = 100;
    private static final int MSG_STOP = 200;
    private static final int MSG_LOAD_PAGE = 300;
    /**
     * Speed multipliers indexed by the speed bar's progress; index 2 is normal speed.
     */
    private static final float[] SPEEDS = new float[] {
            0.55f, 0.7f, 1f, 1.5f, 1.75f
    };

    private Context context;

    private BgmPlayer bgmPlayer;
    private PlaybackTarget playbackTarget;
    private MediaPlayer mediaPlayer;
    private AudioFragment audioFragment;
    private SeekBar positionBar;
    private ImageView playButton;
    private SeekBar speedBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressWheel progressWheel;
    private ProgressWheel minimizedProgressWheel;
    private View gbButton;
    private View usButton;
    private ViewState viewerState;
    /**
     * True while a clip player from playClip is live; releaseMediaPlayer stops and releases the
     * player only when this is set.
     */
    private boolean mediaActive;
    /**
     * Narration length in milliseconds, cached by updateProgress so that showCompletedState can
     * show the full time.
     */
    private long totalDuration;

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TICK:
                    // Polling continues only while the fragment reports playing. Once it stops, no
                    // new tick is queued, and the loop stays idle until playAudio or
                    // resumePlayback sends another tick.
                    if (audioFragment != null && audioFragment.isPlaying()) {
                        updateProgress(audioFragment.getCurrentPosition());
                        // Clearing queued ticks first keeps a single polling chain running when
                        // several ticks were sent, for example by both play and resume.
                        removeMessages(MSG_TICK);
                        sendEmptyMessageDelayed(MSG_TICK, 300);
                    }
                    break;

                // startPreparedClip sends this after the clip's duration to cut the clip off.
                case MSG_STOP:
                    releaseMediaPlayer();
                    break;

                case MSG_LOAD_PAGE:
                    // This is a delayed message, time to load the audio.
                    loadPage(msg.arg1);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * currentPage 0 equals NO_PAGE. The completion and intro handlers treat it as the position
     * before the first page.
     */
    private int currentPage = NO_PAGE;
    private int audioStatus = STATUS_IDLE;
    /**
     * ReadTool sets this to true when the panel shows and to false when it hides; changePage loads
     * nothing while it is false.
     */
    private boolean readEnabled = false;
    /**
     * loadPage plays nothing unless this is set, so a detached panel stays silent.
     */
    private boolean attached = false;
    private boolean blindReadingActive = false;

    public ReadPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public int getAudioStatus() {
        return audioStatus;
    }

    public boolean isPlaying() {
        return audioFragment != null && audioFragment.isPlaying();
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;
        EventBus.register(this);
    }

    @Subscribe
    public void onAudioClicked(ViewerModels.Snapshot model) {
        // With several objects, ReadHelper.selectObject picks the one to play. A single object
        // plays directly, and an empty list does nothing.
        if (model.objects != null) {
            if (model.objects.size() > 1) {
                LObject elementToPlay = ReadHelper.selectObject(getContext(), model.objects);
                AudioClip clip = new AudioClip(elementToPlay);
                playClip(clip);
            } else if (model.objects.size() == 1) {
                playClip(new AudioClip(model.objects.get(0)));
            }
        }
    }

    @Subscribe
    public void onAudioPlayingCompleted(ViewerModels.Label model) {
        // Modes 1 and 2 differ only in that mode 2 plays the repeat track after the main track;
        // any other mode ignores the completion.
        switch (viewerState.getViewMode()) {
            case 1:
                if (readEnabled && ViewerConfig.sBlindMode) {

                    // On page 0 while the intro music is still playing, advancing is left to
                    // onIntroBgmFinished, so reading waits for the intro to end.
                    if (currentPage != NO_PAGE || !bgmPlayer.isIntroPlaying()) {
                        ReadHelper.advance(1, currentPage);
                    }

                } else {
                    showCompletedState();
                }
                break;

            case 2:
                // When the main track ends and a repeat path exists, the repeat track plays 400 ms
                // later. When isMainPath is false for the finished track, the blind-mode or
                // completed branch runs.
                if (playbackTarget.isMainPath(model.text) && playbackTarget.hasRepeatPath()) {
                    new Handler().postDelayed(() -> playRepeatTrack(), 400);

                } else if (readEnabled && ViewerConfig.sBlindMode) {
                    if (currentPage != NO_PAGE || !bgmPlayer.isIntroPlaying()) {
                        ReadHelper.advance(2, currentPage);
                    }

                } else {
                    showCompletedState();
                }
                break;

            default:
        }
    }

    private void playRepeatTrack() {
        playAudio(playbackTarget.repeatPath);
    }

    @Subscribe
    public void onBlindReadingStart(Codes.Range model) {
        // Uses the same start 2 condition as BgmPlayer. It enables reading and loads the current
        // page at once, without changePage's delay.
        if (model.start == 2) {
            readEnabled = true;
            blindReadingActive = true;
            loadPage(currentPage);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.read_play) {
            if (audioFragment == null || TextUtils.isEmpty(audioFragment.getAudioPath())) {
                Toast.makeText(getContext(), getContext().getString(R.string.read_no_audio), Toast.LENGTH_LONG).show();

            } else {
                // The fragment's state picks the action: playing pauses with notification, stopped
                // replays from the path, and paused resumes with notification.
                switch (audioFragment.getState()) {
                    case PLAYING:
                        pauseAudio(true);
                        break;

                    case STOP:
                        playAudio(audioFragment.getAudioPath());
                        break;

                    case PAUSE:
                        resumePlayback(true);
                        break;

                    default:
                }
            }

        } else if (id == R.id.read_gb_button) {
            if (ViewerConfig.sUsesGbPronunciation) {
                if (!gbButton.isSelected()) {
                    gbButton.setSelected(true);
                    usButton.setSelected(false);

                    ReadHelper.setRegion(getContext(), "GB");
                    // Reloads the current page so that its narration is fetched again for the new
                    // region.
                    refreshPage();
                }

            } else {
                new MessageDialog(getContext(), R.string.read_gb_unavailable)
                        .dismissAfter(1500)
                        .show();
            }

        } else if (id == R.id.read_us_button) {
            if (ViewerConfig.sEnglishUs) {
                if (!usButton.isSelected()) {
                    usButton.setSelected(true);
                    gbButton.setSelected(false);

                    ReadHelper.setRegion(getContext(), "US");
                    refreshPage();
                }

            } else {
                new MessageDialog(getContext(), R.string.read_us_unavailable)
                        .dismissAfter(1500)
                        .show();
            }

        } else if (id == R.id.read_speed_down) { // slower
            // Clamped to the range 0 to MAX_SPEED_INDEX. setProgress triggers the speed bar
            // listener, which applies SPEEDS[progress].
            speedBar.setProgress(Math.max(speedBar.getProgress() - 1, 0));

        } else if (id == R.id.read_speed_up) { // faster
            speedBar.setProgress(Math.min(speedBar.getProgress() + 1, MAX_SPEED_INDEX));
        }
    }

    /**
     * Stops narration and runs changePage again on the same page, which reloads its audio after
     * the usual delay when reading is enabled.
     */
    public void refreshPage() {
        if (isPlaying()) {
            stopPlayback();
        }

        changePage(currentPage);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        attached = false;

        // Speed returns to 1x and any clip is released, so nothing keeps playing after the view
        // leaves the window.
        resetPlayback();
        releaseMediaPlayer();
        EventBus.unregister(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        bindViews();
        updateRegionSelection();
    }

    @Subscribe
    public void onIntroBgmFinished(Placeholders.Group.GroupEntry model) {
        // Reached through BgmPlayer's GroupEntry when the intro finishes. It advances only while
        // still on page 0 with no narration playing, which is the case onAudioPlayingCompleted
        // skipped.
        if (currentPage == NO_PAGE && !isPlaying()) {
            ReadHelper.advance(viewerState.getViewMode(), currentPage);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            // Applied only when the bounds changed: compact screens get -1, other screens get the
            // panel size from AppUtils.
            ViewSizeUtils.setLayoutSize(this, AppUtils.isCompactScreen(getContext()) ? -1 : AppUtils.getPanelSize(getContext()));
        }
    }

    @Subscribe
    public void onViewerPaused(States.Paused model) {
        if (isPlaying()) {
            stopPlayback();
        }
    }

    public void changePage(int pageNum) {
        // Load the new page's audio after a delay.
        if (readEnabled && (blindReadingActive || !ViewerConfig.sBlindMode)) {
            Message message = new Message();
            message.what = MSG_LOAD_PAGE;
            message.arg1 = pageNum;

            // Removing a pending load first means quick flips load only the last page; for
            // example, flipping 3, 4, 5 within one second loads only page 5.
            handler.removeMessages(MSG_LOAD_PAGE);
            handler.sendMessageDelayed(message, 1000);
        }

        if (isPlaying()) {
            stopPlayback();
        }

        if (mediaActive) {
            releaseMediaPlayer();
        }

        positionBar.setProgress(0);
        minimizedProgressWheel.setProgress(0);
        progressWheel.setProgress(0);
        // currentPage updates now although the audio loads later; loadPage sets it again from the
        // message's arg1.
        currentPage = pageNum;
    }

    public void setBgmPlayer(BgmPlayer player) {
        bgmPlayer = player;
    }

    public void setMinimizedProgress(ProgressWheel wheel) {
        minimizedProgressWheel = wheel;
    }

    public void setReadEnabled(boolean enabled) {
        readEnabled = enabled;
    }

    public void loadPage(int pageNum) {
        // Do not play audio if it's detached.
        if (attached) {
            int viewMode = viewerState.getViewMode();
            currentPage = pageNum;

            // In blind mode, audio loads only after blind reading has started.
            if (blindReadingActive || !ViewerConfig.sBlindMode) {
                playbackTarget = ReadHelper.getPlaybackTarget(getContext(), viewMode, pageNum);

                if (AppUtils.isTablet(getContext()) && audioStatus == STATUS_PAUSED && playbackTarget.hasMainPath()) {
                    // On tablets, a paused narration stays paused when the page changes.
                    return;
                }

                if (playbackTarget.hasMainPath()) {
                    playAudio(playbackTarget.mainPath);

                } else if (viewMode == 2 && playbackTarget.hasRepeatPath()) {
                    playAudio(playbackTarget.repeatPath);

                } else {
                    // A page without audio clears the UI. In blind mode, resetPlaybackUi also
                    // schedules an advance, so silent pages are passed over.
                    stopPlayback();
                    resetPlaybackUi();

                }
            }
        }
    }

    /**
     * needsNotify posts AudioPaused, which pauses the background music as well.
     */
    public void pauseAudio(boolean needsNotify) {
        if (audioFragment != null) {
            audioFragment.pause();
        }

        playButton.setImageResource(R.drawable.ic_read_play);
        handler.removeMessages(0);
        audioStatus = STATUS_PAUSED;

        if (needsNotify) {
            EventBus.post(new Placeholders.AudioPaused());
        }
    }

    public void resumePlayback(boolean needsNotification) {
        // Any word clip is released first so it cannot overlap the resumed narration.
        releaseMediaPlayer();

        if (audioFragment != null) {
            // Resumes from the fragment's own current position.
            audioFragment.resume(audioFragment.getCurrentPosition());
        }

        playButton.setImageResource(R.drawable.ic_read_pause);
        // Restarts the progress polling loop after 64 ms.
        handler.sendEmptyMessageDelayed(MSG_TICK, 64);
        audioStatus = STATUS_PLAYING;

        if (needsNotification) {
            // AudioResumed restarts the background music if a notifying pause stopped it.
            EventBus.post(new Placeholders.AudioResumed());
        }
    }

    /**
     * Any clip is released first, and the AudioFragment is created on first use. AudioPlayed restarts
     * background music that a notifying pause stopped.
     */
    public void playAudio(String path) {
        // Releases any word clip so it cannot overlap the new narration.
        releaseMediaPlayer();

        if (audioFragment == null) {
            audioFragment = AudioFragment.newInstance();
        }

        audioFragment.play(context, path);
        playButton.setImageResource(R.drawable.ic_read_pause);
        handler.sendEmptyMessageDelayed(MSG_TICK, 64);
        audioStatus = STATUS_PLAYING;

        // Registers this panel for the fragment's onPlaybackPaused and onPlaybackFinished
        // callbacks.
        addListener(this);
        EventBus.post(new Placeholders.AudioPlayed());
    }

    public void playClip(final AudioClip clip) {
        try {
            // stopClip releases any earlier clip and pauses narration without notifying, so the
            // background music keeps playing under the clip.
            stopClip();

            // Set before setup, so a later releaseMediaPlayer reaches this player even if
            // setDataSource throws.
            mediaActive = true;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(clip.path);
            mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                ReadPanel.this.startPreparedClip(clip, mediaPlayer);
            });
            // prepareAsync returns at once; startPreparedClip seeks and starts the clip once
            // preparation completes.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                mediaPlayer.stop();
                mediaPlayer.release();
            });

        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    public void stopClip() {
        releaseMediaPlayer();

        if (isPlaying()) {
            pauseAudio(false);
        }

        handler.removeMessages(MSG_STOP);
    }

    public void stopPlayback() {
        // Only a playing fragment is stopped. A paused fragment keeps its position, while the
        // status still becomes IDLE.
        if (audioFragment != null && audioFragment.isPlaying()) {
            audioFragment.stop();
        }

        playButton.setImageResource(R.drawable.ic_read_play);
        handler.removeMessages(MSG_TICK);
        audioStatus = STATUS_IDLE;
    }

    public void releaseMediaPlayer() {
        handler.removeMessages(MSG_STOP);

        // The mediaActive guard makes repeated calls harmless. stop on a player in the wrong state
        // throws IllegalStateException, which is caught.
        if (mediaActive) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            mediaActive = false;
        }
    }

    public void resetPlayback() {
        if (audioFragment != null) {
            audioFragment.setSpeed(1f);
        }

        stopPlayback();
    }

    @Override
    public void onPlaybackPaused() {
        playButton.setImageResource(R.drawable.ic_read_play);
        handler.removeMessages(MSG_TICK);
        audioStatus = STATUS_PAUSED;
    }

    @Override
    public void onPlaybackFinished() {
        // Only a finish during PLAYING updates the UI, so a finish after stopPlayback has set IDLE
        // does not show the completed state.
        if (audioStatus == STATUS_PLAYING) {
            showCompletedState();
            playButton.setImageResource(R.drawable.ic_read_play);
            handler.removeMessages(MSG_TICK);
            audioStatus = STATUS_IDLE;
        }
    }

    private void startPreparedClip(AudioClip clip, MediaPlayer mediaPlayer) {
        // clip.start is the offset in milliseconds. A positive duration schedules MSG_STOP to cut
        // the clip off; zero or less plays the clip to its end.
        mediaPlayer.seekTo(clip.start);
        mediaPlayer.start();

        if (clip.duration > 0) {
            handler.sendEmptyMessageDelayed(MSG_STOP, clip.duration);
        }
    }

    private void scheduleAutoAdvance(int pageNum) {
        // After 1.6 s, autoAdvance moves on only if the page is unchanged and the view is still
        // attached, so a callback left over from an earlier page does nothing.
        postDelayed(() -> autoAdvance(pageNum), 1600);
    }

    private void autoAdvance(int pageNum) {
        if (currentPage == pageNum && attached) {
            ReadHelper.advance(viewerState.getViewMode(), currentPage);
        }
    }

    private void resetPlaybackUi() {
        currentTimeText.setText("");
        totalTimeText.setText("");
        positionBar.setProgress(0);
        progressWheel.setProgress(0);
        minimizedProgressWheel.setProgress(0);
        playButton.setImageResource(R.drawable.ic_read_play);

        if (audioFragment != null) {
            audioFragment.clear();
        }

        if (ViewerConfig.sBlindMode) {
            scheduleAutoAdvance(currentPage);
        }
    }

    private void showCompletedState() {
        playButton.setImageResource(R.drawable.ic_read_play);
        // 360 is a full wheel and 1000 a full position bar, on the same scales that updateProgress
        // uses.
        minimizedProgressWheel.setProgress(360);
        progressWheel.setProgress(360);
        currentTimeText.setText(TimeFormat.format(totalDuration));
        positionBar.setProgress(1000);
    }

    private void updateProgress(long time) {
        totalDuration = audioFragment.getDuration();

        if (totalDuration > 0) {
            // Example: 15000 ms into a 60000 ms track gives a wheel value of 15000*360/60000 = 90
            // and a bar value of 15000*1000/60000 = 250. Multiplying before dividing keeps
            // precision, and the positive-duration check avoids dividing by zero.
            int wheelProgress = (int) (time * 360 / totalDuration);

            currentTimeText.setText(TimeFormat.format(time));
            totalTimeText.setText(TimeFormat.format(totalDuration));
            positionBar.setProgress((int) (time * 1000 / totalDuration));
            progressWheel.setProgress(wheelProgress);
            minimizedProgressWheel.setProgress(wheelProgress);
        }
    }

    private void bindViews() {
        viewerState = ViewState.getInstance(getContext());

        gbButton = findViewById(R.id.read_gb_button);
        gbButton.setOnClickListener(this);
        usButton = findViewById(R.id.read_us_button);
        usButton.setOnClickListener(this);
        speedBar = findViewById(R.id.read_speed_bar);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bounds check keeps a progress value past the table from indexing outside
                // SPEEDS.
                if (audioFragment != null && SPEEDS.length > progress) {
                    audioFragment.setSpeed(SPEEDS[progress]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        progressWheel = findViewById(R.id.read_progress);
        playButton = findViewById(R.id.read_play_icon);
        currentTimeText = findViewById(R.id.read_current_time);
        totalTimeText = findViewById(R.id.read_total_time);
        positionBar = findViewById(R.id.read_position_bar);
        positionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long lastUpdate = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User drags seek at most once every 300 ms, and onStopTrackingTouch applies the
                // final position. For example, progress 500 of a 1000 maximum on a 60000 ms track
                // seeks to 30000.
                if (audioFragment != null && fromUser && (System.currentTimeMillis() - lastUpdate) > 300) {
                    audioFragment.seekTo(audioFragment.getDuration() * seekBar.getProgress() / seekBar.getMax());
                    lastUpdate = System.currentTimeMillis();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (audioFragment != null) {
                    audioFragment.seekTo(audioFragment.getDuration() * seekBar.getProgress() / seekBar.getMax());
                }
            }
        });

        findViewById(R.id.read_play).setOnClickListener(this);
        findViewById(R.id.read_speed_down).setOnClickListener(this);
        findViewById(R.id.read_speed_up).setOnClickListener(this);
    }

    protected void addListener(AudioPlayer.PlayerListener listener) {
        if (audioFragment != null) {
            audioFragment.addListener(listener);
        }
    }

    protected void removeListener(AudioPlayer.PlayerListener listener) {
        if (audioFragment != null) {
            audioFragment.removeListener(listener);
        }
    }

    public void updateRegionSelection() {
        // With both regions available, the stored region is read, written back, and mirrored in
        // the selection. With only one region available, only that button is selected.
        if (ViewerConfig.sUsesGbPronunciation && ViewerConfig.sEnglishUs) {
            String regionCode = ReadHelper.getRegion(getContext());

            ReadHelper.setRegion(getContext(), regionCode);
            gbButton.setSelected("GB".equals(regionCode));
            usButton.setSelected("US".equals(regionCode));

        } else if (ViewerConfig.sUsesGbPronunciation) {
            gbButton.setSelected(true);

        } else if (ViewerConfig.sEnglishUs) {
            usButton.setSelected(true);

        }
    }
}
