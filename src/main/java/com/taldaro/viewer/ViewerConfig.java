/*
 * Process-wide static settings for the open book, filled from the book's XML description and read
 * throughout the viewer. openBook switches to a new book directory and reloads contents, index,
 * XML, session id, book properties and quizzes in that order, returning early when the same id and
 * directory are already loaded. loadBookInfo turns the XML book element into the static fields and
 * hands its width and height to PageLayout. Other helpers derive note and recording directories
 * from a book path, the effective page limit, the paging-animation mode and the requested screen
 * orientation.
 */
package com.taldaro.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.taldaro.viewer.page.BookResources;
import com.taldaro.viewer.page.BookSession;
import com.taldaro.viewer.page.BookXml;
import com.taldaro.viewer.quiz.util.QuizLoader;

import java.io.File;

import lib.xmlparser.LObject;

@SuppressLint("SdCardPath")
public class ViewerConfig {
  public static final boolean DEFAULT_ON = true;
  public static final boolean DEFAULT_OFF = false;
  /**
   * Paging modes stored in sPagingMode; AbsBookActivity also returns them from getPagingAnimation.
   */
  public static final int PAGING_ANIMATION_ON = 1000;
  public static final int PAGING_ANIMATION_OFF = 1001;
  public static String sHomeDir = "";
  public static String sBookUrl;

  private static int sPagingMode = PAGING_ANIMATION_ON;
  private static boolean sEduMode;
  private static boolean sOriginalMode;
  public static boolean sLeftToRight = true;
  public static String sBookDir;
  public static String sTitle;
  public static String sAuthor;
  public static String sBookId;
  public static String sFontPath;
  public static int sTotalPage;
  public static int sBeginningPageNum;
  public static int sOrientation;
  public static String sTarget;
  public static String sDefaultPronunciation = "US";
  public static boolean sUsesGbPronunciation = true;
  public static boolean sEnglishUs = true;
  public static String sIntroAudio;
  public static String sBgmAudio;
  public static boolean sBlindMode;
  public static boolean sFlagU;
  public static boolean sFlagV;
  public static boolean sFlagW;
  public static String sTheme;
  public static String sSubject;
  /**
   * -1 means no override; setMaxPage stores an end page plus one.
   */
  public static int sMaxPageOverride = -1;

  private static int parseOrientation(LObject child) {
    // Undefined unless the attribute is "landscape" or "portrait", compared without case.
    int rotation = Configuration.ORIENTATION_UNDEFINED;
    String orientation = child.getValue("orientation");
    if (orientation != null) {
      if ("landscape".equalsIgnoreCase(orientation)) {
        rotation = Configuration.ORIENTATION_LANDSCAPE;
      } else if ("portrait".equalsIgnoreCase(orientation)) {
        rotation = Configuration.ORIENTATION_PORTRAIT;
      }
    }
    return rotation;
  }

  public static void applyOrientation(Activity act) {
    // An undefined orientation leaves the activity's requested orientation unchanged.
    switch (ViewerConfig.sOrientation) {
      case Configuration.ORIENTATION_LANDSCAPE:
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case Configuration.ORIENTATION_PORTRAIT:
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
    }
  }

  public static String getPageNotesDir() {
    // The trailing separator lets callers append a file name directly.
    return sBookDir + File.separator + "pagenotes" + File.separator;
  }

  public static String getPageNotesDir(String bookDir) {
    return bookDir + File.separator + "pagenotes" + File.separator;
  }

  public static String getPhotoNotesDir() {
    return sBookDir + File.separator + "photonotes" + File.separator;
  }

  public static String getRecordingDir() {
    return sBookDir + File.separator + "recording" + File.separator;
  }

  public static String getRecordingDir(String bookDir) {
    return bookDir + File.separator + "recording" + File.separator;
  }

  public static boolean isEduMode() {
    return sEduMode;
  }

  public static boolean isNoAnimation() {
    return sPagingMode == PAGING_ANIMATION_OFF;
  }

  public static boolean isOriginalMode() {
    return sOriginalMode;
  }

  public static boolean isPagingAnimation() {
    return sPagingMode == PAGING_ANIMATION_ON;
  }

  public static void openBook(Context context, String path, String bid) {
    // Returns early only when both id and directory match; the same id under a new directory is
    // reloaded.
    if (sBookId != null && sBookId.equals(bid)) {
      if (sBookDir != null && sBookDir.equals(path)) {
        return;
      }
    }
    {
      setBookDir(path);
      BookResources.resetContents();
      BookResources.loadContents(context);
      BookResources.resetIndex();
      BookResources.loadIndex(context);
      BookXml.load(context, bid);
      BookSession.setBookId(bid);
      // loadBookInfo reads BookXml.getRoot(), so BookXml.load must run before it; it also replaces
      // sBookId with the bid found in the XML.
      loadBookInfo(context);
      QuizLoader.load(context);
    }
  }

  public static int getPageLimit() {
    // With sTotalPage 120 and setMaxPage(49) the override is 50 and the limit is 50; an override
    // above 120 still yields 120.
    int maxPage = sTotalPage;
    if (sMaxPageOverride != -1) {
      return Math.min(sMaxPageOverride, maxPage);
    }
    return maxPage;
  }

  private static void setBookDir(String directory) {
    sBookDir = directory;
  }

  public static void loadBookInfo(Context context) {
    String beginningPageNum;
    String firstPagePosition;
    String pronunciation;
    LObject root = BookXml.getRoot();
    LObject bookProperty = root.getChildObject("spindlebook");
    beginningPageNum = bookProperty.getValue("beginningPageNum");
    firstPagePosition = bookProperty.getValue("firstPagePosition");
    pronunciation = bookProperty.getValue("pronunciation");
    sTarget = bookProperty.getValue("target");
    sBookId = bookProperty.getChildObject("bid").value;
    // totalPage is parsed without a fallback, as are width and height below, so a non-numeric
    // value throws NumberFormatException out of loadBookInfo, unlike beginningPageNum.
    sTotalPage = Integer.parseInt(bookProperty.getValue("totalPage"));
    sOrientation = parseOrientation(bookProperty);
    sTitle = bookProperty.getChildObject("title").value;
    // Author is optional and becomes null when the element is absent.
    sAuthor = bookProperty.getChildObject("author") != null ? bookProperty.getChildObject("author").value : null;
    // Any value other than "right", including none, means pages run left to right.
    sLeftToRight = !"right".equals(firstPagePosition);

    sIntroAudio = bookProperty.getValue("introAudio");
    sBgmAudio = bookProperty.getValue("bgmAudio");
    sDefaultPronunciation = bookProperty.getValue("defaultPronunciation");

    try {
      // An empty or missing value gives 1, and a non-numeric one is caught and also gives 1.
      sBeginningPageNum = TextUtils.isEmpty(beginningPageNum) ? 1
              : Integer.parseInt(beginningPageNum);
    } catch (NumberFormatException e) {
      sBeginningPageNum = 1;
    }
    // Both modes are cleared first so flags from the previous book do not carry over; the
    // package-name check below forces edu mode whatever the target says.
    sOriginalMode = false;
    sEduMode = false;
    if ("original".equals(sTarget)) {
      sOriginalMode = true;
    }
    if ("edu".equals(sTarget)) {
      sEduMode = true;
    }
    if (context.getPackageName().contains("eplis") || context.getPackageName().contains("oxford")) {
      sEduMode = true;
    }

    applyPronunciation(pronunciation);
    // Hands the book's page size to PageLayout, whose layout methods divide by it.
    PageLayout.setScreenSize(Integer.parseInt(bookProperty.getValue("width")),
            Integer.parseInt(bookProperty.getValue("height")));
  }

  public static void setMaxPage(int endPage) {
    // endPage 49 becomes an override of 50, which getPageLimit compares with sTotalPage.
    sMaxPageOverride = endPage + 1;
  }

  public static void setPagingMode(int inPagingMode) {
    sPagingMode = inPagingMode;
  }

  private static void applyPronunciation(String pronunciation) {
    // "en" enables only US, "gb" only GB, and any other value or null enables both.
    if (pronunciation != null) {
      if ("en".equalsIgnoreCase(pronunciation)) {
        sEnglishUs = true;
        sUsesGbPronunciation = false;
      } else if ("gb".equalsIgnoreCase(pronunciation)) {
        sEnglishUs = false;
        sUsesGbPronunciation = true;
      } else {
        sEnglishUs = true;
        sUsesGbPronunciation = true;
      }
    } else {
      sEnglishUs = true;
      sUsesGbPronunciation = true;
    }
  }
}
