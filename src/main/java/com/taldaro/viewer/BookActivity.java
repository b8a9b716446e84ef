/*
 * Concrete reader screen that builds the book layout, connects it to the event bus and adds
 * blind-mode audio on top of the base lifecycle handling. onCreate reads the Book extra, finds the
 * container and menu views, queues layout setup on the container, registers for bus events and, in
 * blind mode, shows the listening dialog and gives a background-music player to the read panel.
 * Bus subscribers handle keyboard, immersive-mode, permission, word-adding and close events;
 * lifecycle callbacks forward pause and resume to the container and post matching state events.
 * For academy users, isForeground decides whether leaving the screen finishes it.
 */
package com.taldaro.viewer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.taldaro.analytics.Analytics;
import com.taldaro.event.EventBus;
import com.taldaro.event.PermissionResult;
import com.taldaro.common.util.AppUtils;
import com.taldaro.viewer.events.DisplayEvent;
import com.taldaro.viewer.model.Downloads;
import com.taldaro.viewer.model.Placeholders;
import com.taldaro.viewer.model.States;
import com.taldaro.viewer.main.BookContainer;
import com.taldaro.viewer.menu.MainMenu;
import com.taldaro.viewer.read.BgmPlayer;
import com.taldaro.viewer.read.ReadPanel;
import com.taldaro.viewer.reading.ReadAnalyzer;
import com.taldaro.viewer.reading.ReadDialogs;
import com.taldaro.viewer.word.WordSearcher;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.util2.PackageUtils;
import com.zalrolix.dialogs.MessageDialog;
import com.taldaro.viewer.model.Status;
import com.zalrolix.payload.Codes;
import com.zalrolix.payload.Counts;
import com.zalrolix.payload.Words;
import com.zalrolix.rest.delivery.WordDTO;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.User;

import java.io.Serializable;
import com.squareup.otto.Subscribe;

public class BookActivity extends AbsBookActivity {
  private MainMenu mainMenu;
  private BookContainer bookContainer;
  private ReadAnalyzer readAnalyzer;
  private BgmPlayer bgmPlayer;
  private ReadPanel readPanel;
  private PageRecorder pageRecorder;
  /**
   * Set true in onResume and false only by a PausedOnPurpose event; onPause reads it to decide
   * whether to finish.
   */
  private boolean isForeground;
  /**
   * Assigned only when the intent carries a Book extra.
   */
  private Book book;

  /**
   * Runs from the container's message queue, so the view already exists when pages-per-view and
   * animation are applied; LayoutInitialized is posted only after both are set.
   */
  private void setupReadingView() {
    applyPagePerView();
    bookContainer.setPagingAnimation(getPagingAnimation());
    EventBus.post(new Downloads.LayoutInitialized());
  }

  @Override
  protected void applyPagingAnimation(int animation) {
    if (bookContainer != null) {
      bookContainer.setPagingAnimation(animation);
    }
  }

  @Override
  public void onBackPressed() {
    // While the menu is busy, back is handed to the menu instead of closing the activity.
    if (mainMenu != null && mainMenu.isMenuBusy()) {
      mainMenu.handleBack();
    }
    else {
      super.onBackPressed();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // A configuration change re-reads the stored pages-per-view before the container relays out.
    applyPagePerView();
    bookContainer.relayout();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Immersive mode and locale are applied before super.onCreate, which opens the book and starts
    // the session.
    if (getResources().getBoolean(R.bool.immersive_mode)) {
      AppUtils.setImmersiveMode(this);
    }

    ClientUtils.applyLocale(this);
    super.onCreate(savedInstanceState);
    super.setContentView(R.layout.activity_book);
    // Keeps the screen on for as long as the reader window is shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Intent intent = getIntent();
    Serializable extra = intent.getSerializableExtra("book");
    // Only a Book extra sets book, readAnalyzer and the title. Any other extra leaves them
    // unchanged.
    if (extra instanceof Book) {
      book = (Book) extra;
      readAnalyzer = new ReadAnalyzer(this, book);
      ViewerConfig.sTitle = book.title;
    }

    // Runs after the base onCreate applied the book's orientation, so phones stay in portrait
    // whatever the book requests.
    if (AppUtils.isPhone(this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    {
      bookContainer = (BookContainer) findViewById(R.id.book_container);
      // Posting defers setup until the container is attached and the current layout work has run.
      bookContainer.post(() -> setupReadingView());
      mainMenu = (MainMenu) findViewById(R.id.main_menu);
    }

    // Paired with EventBus.unregister in onDestroy; subscriber methods receive events only between
    // the two.
    EventBus.register(this);
    pageRecorder = new PageRecorder(this);

    // Only blind mode shows the listening dialog (its dismissal starts blind reading) and creates
    // bgmPlayer and readPanel. Outside it, both stay null.
    if (ViewerConfig.sBlindMode) {
      // Thumbnail path inside the current book directory.
      String thumbnailPath = ViewerConfig.sBookDir + "/thumbnail/t_0001.ipf";
      ReadDialogs
              .showListeningDialog(this, 2, book, thumbnailPath, getSavedPage());
      // The player and read panel exist only in blind mode; outside it both fields stay null,
      // which the release check in onDestroy relies on.
      bgmPlayer = new BgmPlayer(ViewerConfig.sIntroAudio, ViewerConfig.sBgmAudio);
      readPanel = (ReadPanel) findViewById(R.id.read_panel);
      readPanel.setBgmPlayer(bgmPlayer);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Runs only on a real finish. onPause has already saved the final page, so for blind mode or
    // academy users a book read to its end is reset: start_page 5, end_page 20 and saved page 20
    // store page 4, while start_page 0 stores 0 through Math.max.
    if (isFinishing()) {
      if (ViewerConfig.sBlindMode || ClientUtils.isAcademyUser(User.get(this))) {
        int currentPage = getSavedPage();
        if (currentPage >= book.end_page) {
          savePage(Math.max(0, book.start_page - 1));
        }
      }
      // Analysis ends only when the activity finishes, not when it is recreated.
      readAnalyzer.finishAnalysis();
    }

    if (bgmPlayer != null && ViewerConfig.sBlindMode) {
      bgmPlayer.release();
    }
    // The recorder is released on every destroy, including one for recreation, because onCreate
    // creates a new one.
    pageRecorder.release();
    EventBus.unregister(this);
  }

  @Subscribe
  public void onImmersiveModeEnable(DisplayEvent.ImmersiveModeEnable event) {
    AppUtils.setImmersiveMode(this);
  }

  @Subscribe
  public void onKeyboardClose(Status.KeyboardClosed event) {
    if (getResources().getBoolean(R.bool.immersive_mode)) {
      AppUtils.setImmersiveMode(this);
    }
  }

  @Subscribe
  public void onKeyboardOpen(Status.KeyboardOpened event) {
    if (getResources().getBoolean(R.bool.immersive_mode)) {
      AppUtils.setImmersiveMode(this);
    }
  }

  @Subscribe
  public void onPagePerViewChanged(Downloads.PagesPerViewChanged event) {
    // The count from the event is written to preferences at once, not only on pause.
    savePagePerView(event.count);
  }

  @Override
  public void onPause() {
    super.onPause();
    bookContainer.pause();
    EventBus.post(new States.Paused());
    EventBus.post(new Placeholders.AudioPaused());
    // An academy user leaving the screen finishes the reader unless PausedOnPurpose has already
    // cleared isForeground; onResume sets it back.
    if (ClientUtils.isAcademyUser(User.get(this)) && isForeground) {
      finish();
    }
  }

  @Subscribe
  @TargetApi(Build.VERSION_CODES.M)
  public void onRequestPermissions(Counts.NamedCount event) {
    // The event's count becomes the request code; onRequestPermissionsResult reacts only to 5000.
    requestPermissions(new String[]{event.name}, event.count);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Empty results, as from a cancelled request, are ignored, and only the first permission's
    // result is checked.
    if (grantResults.length > 0 && requestCode == 5000) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        EventBus.post(new PermissionResult.Granted());
      } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
        Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.permission_failed, Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    bookContainer.resume();
    EventBus.post(new States.Resumed());
    isForeground = true;
  }

  @Subscribe
  public void onStageClose(Codes.Pending event) {
    finish();
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (PackageUtils.isTrackingEnabled(this)) {
      // The screen name logged depends on blind mode.
      Analytics.logScreen(this, ViewerConfig.sBlindMode ? "MDR_ListenUp" : "MDR_Read");
    }
  }

  @Subscribe
  public void onStartWordAdding(Words.WordHolder event) {
    FrameLayout sibling = (FrameLayout) findViewById(R.id.word_layer);
    LayoutInflater inflater = LayoutInflater.from(this);
    // Inflated with attachToRoot false so the word layer supplies layout parameters; the view is
    // added explicitly below, and each event adds one more view.
    View wordAdd = inflater.inflate(ResourceIds.LayoutIds.word_searcher, sibling, false);
    // Words are set only when the inflated view is a WordSearcher; the view is added either way.
    if (wordAdd != null && wordAdd instanceof WordSearcher) {
      WordSearcher wordSearcher = (WordSearcher) wordAdd;
      wordSearcher.setWords(event.words);
    }
    sibling.addView(wordAdd);
  }

  @Subscribe
  public void onViewerPaused(States.PausedOnPurpose event) {
    isForeground = false;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (getResources().getBoolean(R.bool.immersive_mode)) {
      AppUtils.setImmersiveMode(this);
    }
  }

  @Subscribe
  public void onWordAdded(WordDTO.Added event) {
    MessageDialog messageSmall = new MessageDialog(this, R.drawable.ic_word_added,
            R.string.word_added);
    messageSmall.show();
    // The confirmation closes itself after 1400 milliseconds.
    messageSmall.dismissAfter(1400L);
  }
}
