/*
 * Runs a read-aloud recording stage that fetches a book's sentence keywords, shows them one at a
 * time, plays each sentence's reference audio, records the learner and lets them play the take
 * back. Book detail arrives through event bus subscriptions that fill keywords and show the first
 * sentence. Clicks then drive a SentencePlayer for the reference audio and a SentenceRecorder, and
 * the recorder's state decides whether a tap stops recording, pauses playback or starts it. A
 * Handler runs two reposting loops: decibel bars while recording and a progress wheel while
 * playing. When the screen finishes, onDestroy stops any recording and submits stage 4 with the
 * completion flag.
 */
package com.zalrolix.recording;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.taldaro.analytics.EventTracker;
import com.taldaro.zalrolix.R;
import com.taldaro.kit.network.NetworkUtils;
import com.taldaro.util.view.ViewSizeUtils;
import com.taldaro.viewer.reading.ReadDialogs;
import com.zalrolix.BaseActivity;
import com.zalrolix.api.auth.BookApi;
import com.zalrolix.api.auth.StudyApi;
import com.zalrolix.dialogs.BookActionDialog;
import com.zalrolix.dialogs.TextDialog;
import com.zalrolix.payload.Codes;
import com.zalrolix.payload.Results;
import com.zalrolix.payload.Tokens;
import com.zalrolix.rest.delivery.AuthDTO;
import com.zalrolix.rest.delivery.BookDTO;
import com.zalrolix.rest.response.dao.Keyword;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.util2.PackageUtils;
import com.zalrolix.util2.PermissionUtils;
import com.zalrolix.view.ProgressWheel;

import java.util.ArrayList;
import java.util.Locale;
import com.squareup.otto.Subscribe;

public class RecordingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * @return 문장 텍스트 View
     */
    private View createSentenceView() {
        // attachToRoot is false because the TextSwitcher adds each view that its factory returns
        // by itself.
        return LayoutInflater.from(this).inflate(R.layout.record_sentence, sentenceSwitcher, false);
    }

    /**
     * Built from the class hash, so the API calls here and the access key renewal event can be
     * matched to this screen by request code.
     */
    public static final int REQUEST_CODE = RecordingActivity.class.hashCode();

    /**
     * Stays null until a successful book detail response, so every handler that walks the
     * sentences checks it first.
     */
    private ArrayList<Keyword> keywords;
    private Keyword currentKeyword;

    private SentenceRecorder recorder;
    private SentencePlayer player;

    private static final int MSG_ANIMATE_DECIBEL = 1;
    private static final int MSG_UPDATE_PROGRESS = 2;

    private static final int STAGE_RECORD = 1;
    private static final int STAGE_LISTEN = 2;

    private static final int DECIBEL_ANIMATION_MS = 240;
    private static final int PROGRESS_INTERVAL_MS = 100;

    private TextView cursorText;
    private TextSwitcher sentenceSwitcher;

    private ImageButton statusButton;
    private ImageButton playButton;
    private ProgressWheel progressWheel;

    private TextView guideText;

    private View recordView;
    private View listenView;

    private View decibelView;
    private View secondDecibelView;

    private String bookId;
    private String series;

    /**
     * sentenceIndex is the position in keywords. sentenceIdx is that keyword's sent_idx, which
     * names the recording file and keys its upload.
     */
    private int sentenceIndex;
    private int sentenceIdx;

    /**
     * Set to 1 only by the done button. onDestroy reports completion from it, and EventTracker
     * receives the raw 0 or 1.
     */
    private int completed = 0;

    private long startTime;

    /**
     * 일정 간격으로 음성 입력의 크기(Animation)와 재생 progress를 업데이트하기 위해 사용하는 Handler
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            // Both cases are self-repeating loops that re-post their own message while their state
            // lasts.
            switch (message.what) {
                // Runs only while the recorder is recording, so the loop ends by itself on the
                // first tick after recording stops or fails to start.
                case MSG_ANIMATE_DECIBEL:
                    if (recorder != null && recorder.getState() == SentenceRecorder.STATE_RECORDING) {

                        // The inner bar starts 50 px narrower than the status button, and the
                        // growth is bounded by the record panel's width.
                        int baseWidth = statusButton.getWidth() - 50;
                        int maxWidth = recordView.getWidth();

                        int toWidth = ExpandAnimation.computeBarWidth(baseWidth, maxWidth, recorder.getAmplitude());
                        ExpandAnimation decibelAnimation = new ExpandAnimation(decibelView, toWidth, DECIBEL_ANIMATION_MS);
                        decibelView.startAnimation(decibelAnimation);

                        // The outer bar aims 50 px wider than the inner one, so the two bars grow
                        // and shrink together with a fixed gap.
                        ExpandAnimation secondDecibelAnimation = new ExpandAnimation(secondDecibelView, toWidth + 50, DECIBEL_ANIMATION_MS);
                        secondDecibelView.startAnimation(secondDecibelAnimation);

                        // Removing first keeps only one pending tick, even when startRecording
                        // sends a message while a loop is already running.
                        removeMessages(MSG_ANIMATE_DECIBEL);
                        // The repost delay equals the animation length, so each new animation
                        // starts about when the previous one ends.
                        sendEmptyMessageDelayed(MSG_ANIMATE_DECIBEL, DECIBEL_ANIMATION_MS);
                    }
                    break;
                case MSG_UPDATE_PROGRESS:
                    // The progress loop ends itself too: once playback leaves STATE_PLAYING (paused
                    // or finished), no new message is posted.
                    if (recorder != null && recorder.getState() == SentenceRecorder.STATE_PLAYING) {
                        // getPlaybackProgress returns degrees from 0 to 360, the same scale as the
                        // full wheel that is set elsewhere.
                        progressWheel.setProgress(recorder.getPlaybackProgress());

                        removeMessages(MSG_UPDATE_PROGRESS);
                        sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL_MS);
                    }
                    break;
            }
        }
    };

    /**
     * 자동으로 0.5초 뒤에 문장 오디오를 재생하도록 한다.
     */
    private void scheduleSentenceAutoPlay() {
        // Posted on messageHandler (the main thread), so onDestroy drops it with the loops'
        // messages once the screen is gone.
        messageHandler.postDelayed(this::playSentenceAudio, 500);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recording);

        bookId = getIntent().getStringExtra("bid");
        series = getIntent().getStringExtra("series");
        startTime = System.currentTimeMillis();

        cursorText = (TextView) findViewById(R.id.sentence_cursor);
        guideText = (TextView) findViewById(R.id.record_guide);

        statusButton = (ImageButton) findViewById(R.id.record_status);
        statusButton.setOnClickListener(this);

        progressWheel = (ProgressWheel) findViewById(R.id.record_play_progress);
        // A full wheel (360) shows the idle state before any playback.
        progressWheel.setProgress(360);

        playButton = (ImageButton) findViewById(R.id.record_play);
        playButton.setOnClickListener(this);

        recordView = findViewById(R.id.recording_record);
        listenView = findViewById(R.id.recording_listen);

        decibelView = findViewById(R.id.record_decibel);
        secondDecibelView = findViewById(R.id.record_second_decibel);

        sentenceSwitcher = (TextSwitcher) findViewById(R.id.sentence_switcher);
        // The factory is called by the switcher to build the views it alternates between, each
        // with the sentence layout.
        sentenceSwitcher.setFactory(this::createSentenceView);
        sentenceSwitcher.setInAnimation(this, R.anim.sentence_in);
        sentenceSwitcher.setOutAnimation(this, R.anim.sentence_out);

        findViewById(R.id.record_close).setOnClickListener(this);
        findViewById(R.id.sentence_listen).setOnClickListener(this);
        findViewById(R.id.record_again).setOnClickListener(this);
        findViewById(R.id.record_next).setOnClickListener(this);
        findViewById(R.id.record_done).setOnClickListener(this);
        findViewById(R.id.record_status).setOnClickListener(this);

        String baseDir = getIntent().getStringExtra("baseDir");

        // The dialog gets stage number 4 and the cover thumbnail path. Its cover listener finishes
        // the screen.
        BookActionDialog dialog = new BookActionDialog(this, 4, baseDir + "/thumbnail/t_0001.ipf");
        dialog.setCoverListener(this::onExitConfirmed);

        dialog.show();

        // 초기 진입시 Blur 처리한 Cover Image를 배경으로 표시
        ImageView blurImageView = (ImageView) findViewById(R.id.blur_bg);
        // Decoding and blurring run on a background thread, and the blurred image is set when the
        // task finishes.
        new ThumbnailBlurTask(this, blurImageView).execute(baseDir);

        // The response comes back as a BookDTO.Detail event handled by onBookDetailReady.
        BookApi.fetchBookDetail(this, REQUEST_CODE, bookId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears both loop messages and any pending auto-play runnable, so nothing touches the
        // views after destruction.
        messageHandler.removeCallbacksAndMessages(null);

        // Skipped on configuration changes. Only a real finish stops recording and reports the
        // stage result.
        if (isFinishing()) {
            if (recorder != null && recorder.getState() == SentenceRecorder.STATE_RECORDING) {
                recorder.stopRecording();
            }

            // Only the done button sets completed to 1. Closing by any other path reports the
            // stage as not completed.
            boolean isCompleted = completed == 1;
            StudyApi.submitStage(this, REQUEST_CODE, bookId, 4, isCompleted);

            if (PackageUtils.isTrackingEnabled(this)) {
                String category = "Speak";
                String action = "Complete";
                EventTracker.logEvent(category, action, completed);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reference audio is stopped and take playback is paused, so no sound goes on while the
        // screen is in the background, and resuming continues from the same point.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (recorder != null && recorder.getState() == SentenceRecorder.STATE_PLAYING) {
            pauseRecordingPlayback();
        }

        // Restricted users are sent out of the stage each time the screen pauses.
        if (ClientUtils.isRestrictedUser(User.get(this))) finish();
    }

    /**
     * 다이얼로그에서 호출되면 현재 Stage를 종료한다
     */
    private void onExitConfirmed(DialogInterface dialogInterface, int which) {
        finish();
    }

    /**
     * 현재 문장의 오디오를 새로 로드하여 재생
     */
    private void playSentenceAudio() {
        // Reference audio always restarts from the beginning. Any current player is stopped and
        // released before a new one loads.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        // Calls the activity's stopRecording, so the take is also uploaded and the listen panel
        // shows before the reference audio plays.
        if (recorder != null && recorder.getState() == SentenceRecorder.STATE_RECORDING) {
            stopRecording();
        }

        if (currentKeyword != null) {
            // A fresh player each time. load prepares asynchronously and starts playing once it is
            // prepared.
            player = new SentencePlayer();
            player.load(currentKeyword.audio_path);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.record_close:
                finish();
                break;

            case R.id.record_status:
                // The same button toggles: it stops a running recording, otherwise it goes through
                // the permission check to start one.
                if (recorder != null && recorder.getState() == SentenceRecorder.STATE_RECORDING) {
                    stopRecording();
                } else {
                    requestRecordPermission();
                }
                break;

            case R.id.sentence_listen:
                playSentenceAudio();
                break;

            case R.id.record_again:
                if (recorder != null && recorder.getState() == SentenceRecorder.STATE_PLAYING) {
                    // stopPlayback resets the media player, so the new take's playback prepares
                    // from scratch.
                    recorder.stopPlayback();
                }
                showStage(STAGE_RECORD);

                requestRecordPermission();
                break;

            case R.id.record_next:
                // Moving on is blocked while offline, and a message dialog is shown instead.
                if (NetworkUtils.isConnected(this)) {
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }
                    if (recorder != null && recorder.getState() == SentenceRecorder.STATE_PLAYING) {
                        recorder.pausePlayback();
                    }

                    // showSentence schedules auto-play for any index other than 0, so the next
                    // sentence's audio starts half a second later.
                    showSentence(sentenceIndex + 1);
                    showStage(STAGE_RECORD);
                } else {
                    TextDialog.TextDialogLauncher.showMessageRes(this, R.string.offline_stage_4_drop_network);
                }
                break;

            case R.id.record_play:
                if (recorder != null && recorder.getState() == SentenceRecorder.STATE_PLAYING) {
                    pauseRecordingPlayback();
                } else {
                    startPlayback();
                }
                break;

            case R.id.record_done:
                // The flag must be set here, because onDestroy reads it when the screen finishes.
                completed = 1;
                finishRecording();
                break;
        }
    }

    /**
     * 재생 중인 오디오를 멈추고 다이얼로그를 표시한다.
     */
    private void finishRecording() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (recorder != null && recorder.getState() == SentenceRecorder.STATE_PLAYING) {
            pauseRecordingPlayback();
        }

        ReadDialogs.showSubscribeDialog(this);
    }

    /**
     * 녹음 재생이 끝나면 progress 바를 채우고 재생 버튼 아이콘으로 되돌린다
     */
    @Subscribe
    public void onRecordPlayComplete(Tokens.Token e) {
        // Sent by SentenceRecorder when playback of a take completes. The wheel refills and the
        // icon goes back to play.
        progressWheel.setProgress(360);
        playButton.setImageResource(R.drawable.ic_record_play);
    }

    /**
     * SDK 23버전 이상에서 녹음 권한이 없으면 요청하고, 있으면 녹음을 시작한다
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestRecordPermission() {
        // Below API 23, permissions are granted at install, so the check skips the request and
        // starts recording directly.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PermissionUtils.REQUEST_CODE_RECORD_AUDIO);
        } else {
            startRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request can return empty results. In that case nothing happens and
        // recording does not start.
        if (grantResults.length > 0) {
            if (requestCode == PermissionUtils.REQUEST_CODE_RECORD_AUDIO) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /*
                     * PackageManager.PERMISSION_GRANTED란 권한을 부여 받았다는 뜻
                     */

                    startRecording();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    /*
                     * PackageManager.PERMISSION_DENIED은 권한을 거절 했다는 뜻
                     */
                    Toast.makeText(this, R.string.runtime_permission_has_been_denied, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(this, R.string.runtime_permission_check_settings, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 접근 키가 갱신되면 책 상세 정보를 다시 요청한다.
     */
    @Subscribe
    public void onAccessKeyRenewed(AuthDTO.AccessKeyRenewed e) {
        // Only a successful renewal for this screen's request code triggers the fetch again.
        if (e.requestCode == REQUEST_CODE && e.success) {
            BookApi.fetchBookDetail(this, REQUEST_CODE, bookId);
        }
    }


    @Subscribe
    public void onAutoPlayStart(Codes.Range e) {
        // Reacts only to a range whose start is 4, this stage's number, and only once the
        // sentences are loaded.
        if (e.start == 4 && keywords != null) {
            playSentenceAudio();
        }
    }

    @Subscribe
    public void onStageReStart(Codes.Nothing e) {
        // showSentence(0) never schedules auto-play, so the restart schedules it explicitly.
        if (keywords != null) {
            showSentence(0);
            scheduleSentenceAutoPlay();
        }

        guideText.setText(R.string.record_start_guide);

        decibelView.setVisibility(View.GONE);
        secondDecibelView.setVisibility(View.GONE);

        playButton.setImageResource(R.drawable.ic_record_play);

        // Stops the decibel loop. Its views were hidden above.
        messageHandler.removeMessages(MSG_ANIMATE_DECIBEL);

        showStage(STAGE_RECORD);

        // Undoes the swap that showSentence makes on the last sentence.
        findViewById(R.id.record_next).setVisibility(View.VISIBLE);
        findViewById(R.id.record_done).setVisibility(View.GONE);
    }

    @Override
    protected String getScreenName() {
        return "MDR_SpeakUp";
    }

    /**
     * 녹음 기능을 사용하기 위해 요청된 문장의 필터링 리스트를 받아온 경우
     */
    @Subscribe
    public void onBookDetailReady(BookDTO.Detail e) {
        if (e.success) {
            // Keywords are replaced only on success. A failed response leaves any earlier list in
            // place.
            keywords = Keyword.filter(e.response.keywords);
            if (keywords != null) {
                showSentence(0);
            }
        }
        // Shows a toast when the request failed with no earlier list, or when the filter returned
        // null.
        if (keywords == null) {
            Toast.makeText(this, R.string.alert_sentence_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 지정한 문장으로 이동한다. 첫 문장이 아니면 자동으로 문장의 오디오 재생
     */
    private void showSentence(int index) {
        // An index past the end leaves the current sentence shown. It still schedules auto-play
        // and checks the last-sentence swap. keywords must be non-null here.
        if (keywords.size() > index) {
            sentenceIndex = index;
            currentKeyword = keywords.get(index);
            sentenceIdx = currentKeyword.sent_idx;

            sentenceSwitcher.setText(currentKeyword.sentence);
            // Locale.US keeps the digits ASCII. Example: index 2 of 3 keywords shows "3/3".
            cursorText.setText(String.format(Locale.US, "%d/%d", index + 1, keywords.size()));
        }

        if (index != 0) {
            scheduleSentenceAutoPlay();
        }

        // On the last sentence, next is swapped for done. Example: with 3 keywords, index 2 gives
        // 2 + 1 == 3.
        if (index + 1 == keywords.size()) {
            findViewById(R.id.record_next).setVisibility(View.GONE);
            findViewById(R.id.record_done).setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onStageClose(Codes.Pending e) {
        finish();
    }

    @Subscribe
    public void onLogout(Results.BoolResult e) {
        finish();
    }

    private void showStage(int stage) {
        switch (stage) {
            case STAGE_RECORD:
                listenView.setVisibility(View.GONE);
                recordView.setVisibility(View.VISIBLE);
                break;
            case STAGE_LISTEN:
                // Refills the wheel, so the listen panel opens showing no partial progress.
                progressWheel.setProgress(360);

                recordView.setVisibility(View.GONE);
                listenView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void startRecording() {
        // The reference audio is stopped so it is not recorded into the take.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (recorder != null && recorder.getState() == SentenceRecorder.STATE_RECORDING) {
            recorder.stopRecording();
        }

        // Recorder를 실행하기 전에 기존의 오디오재생을 중지 시키고 새로운 Recorder를 재생

        recorder = new SentenceRecorder();
        // A new SentenceRecorder has no output file yet, so each take gets its own temp file.
        recorder.startRecording(this, bookId, sentenceIdx);

        guideText.setText(R.string.record_stop_guide);

        decibelView.setVisibility(View.VISIBLE);
        secondDecibelView.setVisibility(View.VISIBLE);

        // Starts the decibel loop. If recording failed, the recorder state is not RECORDING and
        // the loop ends on its first tick.
        messageHandler.sendEmptyMessage(MSG_ANIMATE_DECIBEL);
    }

    private void stopRecording() {
        if (recorder != null) {
            recorder.stopRecording();
        }

        guideText.setText(R.string.record_start_guide);

        decibelView.setVisibility(View.GONE);
        secondDecibelView.setVisibility(View.GONE);

        playButton.setImageResource(R.drawable.ic_record_play);

        // Ends the decibel loop right away, without waiting for the state check on the next tick.
        messageHandler.removeMessages(MSG_ANIMATE_DECIBEL);

        // Switching to listen also refills the progress wheel.
        showStage(STAGE_LISTEN);

        // 음성 크기 표시 View의 크기를 초기화
        ViewSizeUtils.resize(decibelView, 0, 0);
        ViewSizeUtils.resize(secondDecibelView, 0, 0);

        // The finished take is uploaded under this book and sentence index.
        StudyApi.uploadRecording(this, bookId, sentenceIdx, recorder.getOutputFile());
    }

    private void pauseRecordingPlayback() {
        if (recorder != null) {
            // The recorder state becomes PAUSED, so the next play resumes instead of preparing
            // again.
            recorder.pausePlayback();
        }

        playButton.setImageResource(R.drawable.ic_record_play);
    }

    private void startPlayback() {
        if (recorder != null) {
            // 녹음 중이면 녹음을 멈춘 뒤 재생한다.
            if (recorder.getState() == SentenceRecorder.STATE_RECORDING) {
                // Stops recording so the file is finished before it is opened for playback.
                recorder.stopRecording();
            }

            recorder.startPlayback();
        }
        // Starts the progress loop. It posts itself again only while the recorder state is
        // PLAYING.
        messageHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);

        playButton.setImageResource(R.drawable.ic_record_pause);
    }

}
