package com.zalrolix.note;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.kit.network.NetworkUtils;
import com.taldaro.zalrolix.R;
import com.zalrolix.dialogs.TextDialog;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Sentence;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays sentence recordings through one MediaPlayer shared by all rows. playingIndex holds the
 * sidx of the sentence being played, and -1 before a play and after a stop. playingHolder is the
 * row currently showing that sentence.
 */
public class RecordingAdapter extends RecyclerView.Adapter {

    // Updates the progress bar of the playing row every 200 ms while playing
    @SuppressLint("HandlerLeak")
    private Handler progressHandler =
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (player.isPlaying()
                            && playingHolder != null
                            && playingHolder.isCurrent()) {

                        playingHolder.progressBar.setProgress(getProgress());
                        // Clears any pending tick before posting the next one, so only one update
                        // loop runs. The loop ends once playback stops or the row no longer shows
                        // the playing sentence.
                        removeMessages(0);
                        sendEmptyMessageDelayed(0, 200);
                    }
                }
            };

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Sentence> sentences;
    private int playingIndex = -1;
    private Book book;

    private MediaPlayer player;

    private RecordingViewHolder playingHolder;

    public RecordingAdapter(Context context, Book book, ArrayList<Sentence> sentences) {
        this.context = context;
        this.book = book;
        this.sentences = sentences;
        this.inflater = LayoutInflater.from(context);

        this.player = new MediaPlayer();
        this.player.setOnCompletionListener(this::onPlaybackCompleted);
        this.player.setOnPreparedListener(this::onPlayerPrepared);
    }

    @Override
    public int getItemCount() {
        return sentences != null ? sentences.size() : 0;
    }

    public Sentence getSentence(int position) {
        return sentences.get(position);
    }

    public int getProgress() {
        // Returns a whole percentage. For example, 3000 ms into a 12000 ms clip gives 25. A
        // duration of 0 or less gives 0 instead of dividing. The int product stays exact for
        // positions below about 21 million ms.
        return player != null && player.getDuration() > 0
                ? player.getCurrentPosition() * 100 / player.getDuration()
                : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecordingViewHolder) {
            RecordingViewHolder viewHolder = (RecordingViewHolder) holder;
            viewHolder.bind(getSentence(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordingViewHolder(
                inflater.inflate(R.layout.note_sentence_item, parent, false));
    }

    /**
     * Resets the player and the row at the end of a clip, so the next play can set a new data
     * source.
     */
    private void onPlaybackCompleted(MediaPlayer mediaPlayer) {
        if (playingHolder != null) {
            playingHolder.stop();
        }
    }

    /**
     * Playback starts only here, after the asynchronous prepare, and only then does the progress
     * loop begin.
     */
    private void onPlayerPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        progressHandler.sendEmptyMessage(0);
    }

    /**
     * Stops a clip that is playing or still preparing, even when the row that started it now
     * shows another sentence.
     */
    public void stopPlayback() {
        if (playingHolder != null) {
            playingHolder.stop();
        }
    }

    /**
     * Frees the shared player once the screen no longer shows this adapter.
     */
    public void release() {
        progressHandler.removeMessages(0);
        player.release();
    }

    public class RecordingViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ProgressBar progressBar;
        private ImageButton playButton;
        private TextView sentenceView;
        private TextView sentenceFromView;
        private Sentence sentence;
        private boolean playing;

        public RecordingViewHolder(View itemView) {
            super(itemView);
            this.progressBar = itemView.findViewById(R.id.sentence_progress);
            this.playButton = itemView.findViewById(R.id.play_sentence);
            this.sentenceView = itemView.findViewById(R.id.sentence);
            this.sentenceFromView = itemView.findViewById(R.id.sentence_from);
            this.playing = false;
            itemView.setOnClickListener(this);
        }

        /**
         * Compares by sidx rather than holder identity, because recycled holders change sentences
         * as the list scrolls.
         */
        private boolean isCurrent() {
            return sentence != null && sentence.sidx == playingIndex;
        }

        public void bind(Sentence item) {
            sentence = item;
            sentenceView.setText(item.sentence);
            sentenceFromView.setText(context.getString(R.string.note_sentence_from,
                    book.ser_title, book.lev_title, book.title));
            // When a recycled holder is bound to the playing sentence, it takes over as
            // playingHolder, so progress and stop reach the visible row. A row's icon, progress bar
            // and playing flag follow the sentence it now shows.
            playButton.setImageResource(isCurrent() ? R.drawable.ic_note_pause : R.drawable.ic_note_play);
            progressBar.setVisibility(isCurrent() ? View.VISIBLE : View.GONE);
            playing = isCurrent();
            if (isCurrent()) {
                playingHolder = this;
            }
        }

        public void play() {
            // setDataSource needs an idle player, so an active or preparing clip is stopped and
            // reset first.
            if (playingHolder != null) {
                playingHolder.stop();
            }

            try {
                player.setDataSource(sentence.sound_url);
                player.prepareAsync();
                // The row state changes right after prepareAsync, so the pause icon and progress
                // bar show while the clip is still preparing. If setDataSource or prepareAsync
                // throws, none of this is set.
                playingHolder = this;
                playingIndex = sentence.sidx;
                progressBar.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.drawable.ic_note_pause);
                playing = true;
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        }

        public void stop() {
            // reset() returns the player to idle so another data source can be set, and also
            // ends a clip still preparing, where stop() would throw. Removing pending messages
            // ends the progress loop.
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            playingHolder = null;
            playingIndex = -1;
            progressHandler.removeMessages(0);
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
            playButton.setImageResource(R.drawable.ic_note_play);
            playing = false;
        }

        @Override
        public void onClick(View v) {
            // Uses this row's own flag to toggle between stop and play.
            if (playing) {
                stop();
            } else {
                // sound_url is loaded over the network, so play is attempted only when a network
                // is available. Otherwise a message is shown.
                if (NetworkUtils.isConnected(context)) {
                    play();
                } else {

                    TextDialog.TextDialogLauncher.showMessageRes(context,
                            R.string.offline_play_recording_require_network);
                }
            }
        }
    }
}
