/*
 * Static store of screen and page geometry with helpers that convert coordinates between device
 * pixels and page content. setScreenSize records the book's width, height and aspect ratio, and
 * setLayoutMetrics derives a density scale and margins from the laid-out page size.
 * computePageRect and computeTopOffset fit the book's aspect ratio into a device area, while the
 * scale, margin and divider helpers convert single values with the stored fields. Because the
 * fields are shared global state, setScreenSize must run before any method that divides by
 * sScreenWidth or sScreenHeight, and setLayoutMetrics before the scale and offset helpers.
 */
package com.taldaro.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;

import com.taldaro.viewer.page.ViewState;

public class PageLayout {
  public static float sAspectRatio;
  public static int sScreenHeight;
  public static int sScreenWidth;
  public static int sContentWidth;
  public static int sContentHeight;

  /**
   * Ratio of a book dimension to the laid-out page dimension; the scale helpers multiply by it and
   * truncate.
   */
  public static float sDensityScale;
  public static int sOffsetX;

  /**
   * Added to and subtracted from x by the divider helpers, so it acts as a horizontal shift.
   */
  public static int sOffsetY;
  public static int sDisplayHeight;
  public static int sDisplayWidth;

  public static final int PAGE_MODE_NONE = 0;
  public static final int PAGE_MODE_SINGLE = 1;
  public static final int PAGE_MODE_DOUBLE = 2;
  public static final int PAGE_MODE_TRIPLE = 3;

  private static Rect computeCenteredRect(Rect origRect, int deviceW, int deviceH) {
    // center origRect on device
    int yOffset = Math.max(0, (deviceH - origRect.height()) / 2);
    int xOffset = Math.max(0, (deviceW - origRect.width()) / 2);
    return new Rect(xOffset,
            yOffset,
            xOffset + Math.min(deviceW, origRect.width()),
            Math.min(deviceH, origRect.height()) + yOffset);
  }

  private static Rect computeLandscapeRect(Rect origRect, int deviceW, int deviceH) {
    // In landscape a rect that fits the width is centred horizontally at full height, otherwise
    // centred vertically at full width; any other orientation gives a full-width rect at the top.
    if (ViewerConfig.sOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (deviceW >= origRect.width()) {
        int center = Math.max(0, (deviceW - origRect.width()) / 2);
        return new Rect(center,
                0,
                origRect.width() + center,
                deviceH);
      } else {
        int center = Math.max(0, (deviceH - origRect.height()) / 2);
        return new Rect(0,
                center,
                deviceW,
                origRect.height() + center);
      }
    } else {
      return new Rect(0,
              0,
              deviceW,
              origRect.height());
    }
  }

  private static Rect computeRightHalfRect(Rect origRect, int deviceW, int deviceH) {
    Rect screenRect = new Rect(0, 0, sScreenWidth, sScreenHeight);
    // Width one page gets at full device height. With a 600x800 book on a 1280x800 device it is
    // 600, which fits half the width, so the page sits at (40, 0, 640, 800); on a 1000x800 device
    // 600 exceeds 500, so the height shrinks to 666 and the page sits at (0, 67, 500, 733).
    int adjustedWidth = screenRect.width() * deviceH / screenRect.height();
    if (adjustedWidth > deviceW / 2) {
      int adjustedHeight = (screenRect.height() * (deviceW / 2)) / screenRect.width();
      int center = Math.max(0, (deviceH - adjustedHeight) / 2);
      return new Rect(0, center, deviceW / 2, adjustedHeight + center);
    } else {
      int myOffset = Math.max(0, (deviceW - adjustedWidth * 2) / 2);
      return new Rect(myOffset, 0, adjustedWidth + myOffset, deviceH);
    }
  }

  public static int addMarginX(int x) {
    return x + sOffsetX;
  }

  public static int addDividerOffset(Context context, int pageNum, int x) {
    ViewState pageController = ViewState.getInstance(context);
    // A page counts as the right half when its number equals the controller's right page.
    boolean isRightHalf = (pageController.getRightPage() == pageNum);
    // Single mode shifts every page, double mode only the right page, and none or any other mode
    // returns 0 in place of x.
    switch (pageController.getPagePerView()) {
      case PAGE_MODE_SINGLE:
        x += sOffsetY;
        break;
      case PAGE_MODE_DOUBLE:
        if (isRightHalf) {
          x += sOffsetY;
        }
        break;
      case PAGE_MODE_NONE:
      default:
        return 0;
    }
    return x;
  }

  public static int computeTopOffset(int deviceW, int deviceH) {
    // Width is the book width scaled to the device height; height is the book height scaled to the
    // device width. A 600x800 book on a 600x1000 device gives height 800, so the offset is (1000 -
    // 800) / 2 = 100.
    Rect origRect = new Rect(0, 0, (sScreenWidth * deviceH) / sScreenHeight, (sScreenHeight * deviceW) / sScreenWidth);
    if (origRect.height() < deviceH) {
      return Math.max(0, (deviceH - origRect.height()) / 2);
    } else {
      return 0;
    }
  }

  /**
   * The int cast truncates toward zero, so 1.9 scaled by 1.0 gives 1; all four scale helpers
   * compute the same way.
   */
  public static int scaleFloat(float x) {
    return (int) (x * sDensityScale);
  }

  public static int scaleFloat2(float x) {
    return (int) (x * sDensityScale);
  }

  public static int scaleInt(int x) {
    return (int) (x * sDensityScale);
  }

  public static int scaleInt2(int x) {
    return (int) (x * sDensityScale);
  }

  public static int subtractDividerOffset(Context context, int pageNum, int x) {
    ViewState pageController = ViewState.getInstance(context);
    boolean isRightHalf = (pageController.getRightPage() == pageNum);
    switch (pageController.getPagePerView()) {
      case PAGE_MODE_SINGLE:
        x -= sOffsetY;
        break;
      case PAGE_MODE_DOUBLE:
        if (isRightHalf) {
          x -= sOffsetY;
        }
        break;
      case PAGE_MODE_NONE:
      default:
        return 0;
    }
    return x;
  }

  public static int subtractDividerOffsetFloat(Context context, int pageNum, float x) {
    // The float is truncated toward zero before the offset is subtracted.
    return subtractDividerOffset(context, pageNum, (int) x);
  }

  /**
   * Subtracts sOffsetX from x.
   *
   * @param x value to convert
   * @return x without the horizontal margin sOffsetX.
   */
  public static int subtractMarginX(int x) {
    return x - sOffsetX;
  }

  public static int subtractMarginXFloat(float x) {
    return subtractMarginX((int) x);
  }

  public static Rect computePageRect(int orientation, int pageMode, int deviceW, int deviceH) {
    Rect origRect = new Rect(0, 0, (sScreenWidth * deviceH) / sScreenHeight, (sScreenHeight * deviceW) / sScreenWidth);
    // Portrait always gets a centred rect whatever the page mode.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      return computeCenteredRect(origRect, deviceW, deviceH);
    }
    switch (pageMode) {
      case PAGE_MODE_SINGLE:
        return computeLandscapeRect(origRect, deviceW, deviceH);
      case PAGE_MODE_DOUBLE:
        return computeRightHalfRect(origRect, deviceW, deviceH);
      case PAGE_MODE_NONE:
      case PAGE_MODE_TRIPLE:
      default:
        // None, triple and unknown modes use the full device width and the book height scaled to
        // that width.
        return new Rect(0, 0, deviceW, origRect.height());
    }

  }

  public static void setDisplaySize(int w, int h) {
    sDisplayWidth = w;
    sDisplayHeight = h;
  }

  public static void setLayoutMetrics(int orientation, int pageHeight, int pageWidth, int offsetX, int offsetY, int orientedDisplayWidth) {
    // The scale comes from the screen height and page width when there is a vertical offset,
    // otherwise from the screen width and page height: sScreenWidth 600 with pageHeight 1200 gives
    // 0.5.
    if (offsetY > 0) {
      sDensityScale = (float) sScreenHeight / pageWidth;
    } else {
      sDensityScale = (float) sScreenWidth / pageHeight;
    }

    sContentWidth = pageWidth;
    sContentHeight = pageHeight;
    sOffsetX = offsetX;
    sOffsetY = offsetY;

    // In landscape the passed offsets can be replaced. With sScreenHeight 800 and scale 0.5 the
    // book spans 1600 page units, so pageWidth 2000 sets sOffsetX to 200; display width 2560 and
    // pageHeight 1000 set sOffsetY to 1280 - 1000 = 280.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (pageWidth > (sScreenHeight / sDensityScale)) {
        sOffsetX = (int) ((pageWidth - (sScreenHeight / sDensityScale)) / 2.0f);
      }
      int halfW = orientedDisplayWidth / 2;
      if (pageHeight < halfW) {
        sOffsetY = Math.max(0, halfW - pageHeight);
      }
    }
  }

  public static void setScreenSize(int width, int height) {
    // Float division keeps the fractional ratio.
    sAspectRatio = (float) height / width;
    sScreenWidth = width;
    sScreenHeight = height;
  }

}
