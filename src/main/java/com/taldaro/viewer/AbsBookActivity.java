/*
 * Base reader activity that ties the open book's static configuration to the activity lifecycle
 * and saves the reading position and layout preferences. onCreate opens the book named by the
 * launch intent when it differs from the one already loaded, stores the start page and page limit,
 * starts the reading session and points the page controller at the stored page. onPause writes the
 * current page and, when it changed, the pages-per-view count; onDestroy clears caches and tells a
 * real finish apart from a recreation. The static flags expose that lifecycle state to other code,
 * and subclasses supply applyPagingAnimation, which runs again whenever the paging-animation
 * preference changes.
 */
package com.taldaro.viewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.taldaro.session.ReadingSession;
import com.taldaro.storage.PageStore;
import com.taldaro.viewer.page.PageCache;
import com.taldaro.viewer.page.PagingState;
import com.taldaro.viewer.page.ViewState;
import com.taldaro.viewer.quiz.util.QuizCache;
import com.taldaro.viewer.video.VideoManager;

public abstract class AbsBookActivity extends AppCompatActivity {
  private static final String PAGE_PER_VIEW_KEY = "page_per_view";
  private static final String PAGING_ANIMATION_KEY = "paging_animation";

  /**
   * True from the end of onCreate until onDestroy, not between onResume and onPause.
   */
  private static boolean sResumed = false;
  /**
   * Set when the activity is destroyed without finishing, so the next onCreate does not overwrite
   * the stored page and page limit from the intent it receives again.
   */
  private static boolean sRecreating = false;
  /**
   * The most recently created instance, cleared in onDestroy; finishCurrentActivity closes it from
   * static code.
   */
  private static AppCompatActivity sActivity = null;

  private ViewState pageController;
  /**
   * Kept in a field so that register and unregister pass the same listener instance.
   */
  private OnSharedPreferenceChangeListener preferenceListener = (pref, key) -> onPreferenceChanged(pref, key);

  public static boolean isRecreating() {
    return sRecreating;
  }

  public static boolean isReaderResumed() {
    return sResumed;
  }

  private void onPreferenceChanged(SharedPreferences pref, String key) {
    if (PAGING_ANIMATION_KEY.equals(key)) {
      // Paging state is reset before the animation is chosen again, and getPagingAnimation still
      // applies the view-mode check rather than the raw preference.
      PagingState.reset();
      applyPagingAnimation(getPagingAnimation());
    }
  }

  public static void finishCurrentActivity() {
    if (sActivity != null) {
      sActivity.finish();
    }
  }

  protected void registerPreferenceListener() {
    if (preferenceListener != null) {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      pref.registerOnSharedPreferenceChangeListener(preferenceListener);
    }
  }

  protected int getPagePerView() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    // Two pages per view when no count has been saved yet.
    return pref.getInt(PAGE_PER_VIEW_KEY, 2);
  }

  protected int getSavedPage() {
    return PageStore.getInstance(this).getPage(getBookKey());
  }

  protected int getPagingAnimation() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    int animation = pref.getBoolean(PAGING_ANIMATION_KEY, false) ? ViewerConfig.PAGING_ANIMATION_ON : ViewerConfig.PAGING_ANIMATION_OFF;
    // View mode 2 forces animation off whatever the stored preference says.
    if (pageController != null && pageController.getViewMode() == 2) {
      return ViewerConfig.PAGING_ANIMATION_OFF;
    }
    return animation;
  }

  protected abstract void applyPagingAnimation(int animation);

  protected String getBookKey() {
    // Blind mode keeps its position under a separate key, so a book id "B1" stores the blind page
    // under "B1BLIND" and the reading page under "B1".
    if (ViewerConfig.sBlindMode) {
      return ViewerConfig.sBookId + "BLIND";
    }
    return ViewerConfig.sBookId;
  }

  @Override
  public void onCreate(Bundle savedState) {
    Intent intent = getIntent();
    String bookDir = intent.getStringExtra("book_base_dir");
    String bookId = intent.getStringExtra("bid");

    int maxPage = intent.getIntExtra("max_page", -1);
    int startPage = intent.getIntExtra("start_page", -1);
    // The book is opened only when both extras are present and the id differs from the loaded one;
    // openBook also returns early when id and directory both match.
    if (bookDir != null
            && bookId != null && !bookId.equals(ViewerConfig.sBookId)) {
      ViewerConfig.openBook(this, bookDir, bookId);
    }

    // Set before the start page is saved, so that goes under this mode's key.
    ViewerConfig.sBlindMode = intent.getBooleanExtra("blind_mode", false);
    // On recreation the same intent comes back, so without this check progress saved in onPause
    // would be replaced by the original start page.
    if (startPage != -1 && !sRecreating) {
      savePage(startPage);
    }
    if (maxPage != -1 && !sRecreating) {
      // setMaxPage stores the end page plus one as the page-limit override.
      ViewerConfig.setMaxPage(maxPage);
    }
    ViewerConfig.applyOrientation(this);
    QuizCache.clear();
    super.onCreate(savedState);
    ReadingSession.start(this, ViewerConfig.sBookId, ViewerConfig.sTitle);
    {
      // Runs after savePage above, so a start page from the intent is the page the controller
      // opens on.
      pageController = ViewState.getInstance(this);
      pageController.setCurrentPage(getSavedPage());
    }
    sResumed = true;
    sActivity = this;
    registerPreferenceListener();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    ReadingSession.stop(this);
    {
      PageCache.getInstance(this).clear();
      ViewState.getInstance(this).release();
      unregisterPreferenceListener();
    }
    // Only a real finish resets paging state, releases video and clears sRecreating; a destroy for
    // recreation sets the flag instead.
    if (isFinishing()) {
      {
        PagingState.reset();
        VideoManager.release();
        sRecreating = false;
      }
    } else {
      sRecreating = true;
    }
    sResumed = false;
    sActivity = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    {
      saveCurrentPage();
      markBookOpened();
      // Pages-per-view is written only when the controller reports a change, which keeps the
      // stored preference unchanged otherwise.
      if (pageController != null && pageController.isPagePerViewChanged()) {
        saveCurrentPagePerView();
      }
    }
  }

  protected void unregisterPreferenceListener() {
    if (preferenceListener != null) {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      pref.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }
  }

  protected void saveCurrentPage() {
    // With no controller the stored page is 0; nothing is stored at all while no book id is set.
    int page = pageController != null ? pageController.getCurrentPage() : 0;
    if (ViewerConfig.sBookId != null) {
      PageStore.getInstance(this).putPage(getBookKey(), page);
    }
  }

  protected void savePage(int page) {
    if (ViewerConfig.sBookId != null) {
      PageStore.getInstance(this).putPage(getBookKey(), page);
    }
  }

  protected void applyPagePerView() {
    if (pageController != null) {
      pageController.setPagePerView(getPagePerView());
    }
  }

  protected void saveCurrentPagePerView() {
    // Falls back to one page per view when there is no controller.
    int currentPagePerView = pageController != null ? pageController.getPagePerView() : 1;
    savePagePerView(currentPagePerView);
  }

  protected void savePagePerView(int currentPagePerView) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    Editor editor = pref.edit();
    editor.putInt(PAGE_PER_VIEW_KEY, currentPagePerView);
    // apply commits to memory at once and writes to disk in the background.
    editor.apply();
  }

  protected void markBookOpened() {
    com.taldaro.cache.CacheManager.getInstance(this).markOpened(ViewerConfig.sBookId);
  }
}
