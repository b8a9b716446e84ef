/*
 * Turns microphone recording for the current page on and off with each Granted event, and ends it
 * on a page change or on release. The recorder field is non-null exactly while a take runs. stop
 * saves the take under the book id and the page read when the take started, and deletes the file
 * when stopping fails. The constructor registers on the bus, so release must be called to
 * unregister.
 */
package com.taldaro.viewer;

import android.content.Context;
import android.media.MediaRecorder;

import com.squareup.otto.Subscribe;
import com.taldaro.database.RecordingDatabase;
import com.taldaro.event.EventBus;
import com.taldaro.event.PermissionResult;
import com.taldaro.viewer.model.Signals;
import com.taldaro.viewer.page.ViewState;

import java.io.File;
import java.io.IOException;

/**
 * The reader's voice for the page on screen. Record (PermissionResult.Granted) starts a take,
 * MPEG-4/AAC into the book's recording folder; Record again, a page turn or release() ends it, and
 * the take gets its row in RecordingDatabase. A page keeps its last take.
 */
public class PageRecorder {
  private final Context context;
  private MediaRecorder recorder;
  private File take;
  private int page;

  public PageRecorder(Context context) {
    this.context = context;
    EventBus.register(this);
  }

  @Subscribe
  public void onRecord(PermissionResult.Granted event) {
    // A second Granted during a take ends it instead of starting another.
    if (recorder != null) {
      stop();
      return;
    }
    page = ViewState.getInstance(context).getCurrentPage();
    // The name depends only on the page, so a new take for the same page overwrites the old file.
    take = new File(ViewerConfig.getRecordingDir(), "page_" + page + ".m4a");
    take.getParentFile().mkdirs();
    recorder = new MediaRecorder();
    // MediaRecorder needs this order: source, then format, then encoder and output settings, then
    // prepare and start.
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    recorder.setAudioEncodingBitRate(65536);
    recorder.setAudioSamplingRate(44100);
    recorder.setOutputFile(take.getAbsolutePath());
    try {
      recorder.prepare();
      recorder.start();
    } catch (IOException | IllegalStateException e) {
      recorder.release();
      // Clearing the field leaves no take running, so the next Granted starts afresh.
      recorder = null;
    }
  }

  @Subscribe
  public void onPageChanged(Signals.PageShown cursor) {
    stop();
  }

  /** Ends any take and leaves the bus; the reader calls it when it closes. */
  public void release() {
    stop();
    EventBus.unregister(this);
  }

  private void stop() {
    if (recorder == null) {
      return;
    }
    try {
      recorder.stop();
      RecordingDatabase.getInstance(context).save(ViewerConfig.sBookId, page, take.getAbsolutePath());
    } catch (RuntimeException e) {
      // stop() throws when nothing was recorded yet.
      take.delete();
    }
    recorder.release();
    recorder = null;
  }
}
