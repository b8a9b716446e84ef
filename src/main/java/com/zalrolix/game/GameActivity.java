/*
 * Runs a book's warm-up or wrap-up game page inside a WebView and reports how the game ended.
 * onCreate reads the intent extras and asks GameAssets.isStageReady whether the engine and theme
 * assets for the stage are stored. It then configures the WebView and loads the content path. When
 * the page finishes loading, one JavaScript call is injected: fileLoad when the assets are ready,
 * otherwise setType. The page answers through the "tapas" object, whose exit and fileError close
 * the activity. onPause silences the page's music, and onDestroy submits the stage result and logs
 * completion.
 */
package com.zalrolix.game;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.taldaro.analytics.EventTracker;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.zalrolix.R;
import com.zalrolix.BaseActivity;
import com.zalrolix.api.auth.StudyApi;
import com.zalrolix.dialogs.MessageDialog;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.util2.PackageUtils;

import java.util.Locale;

public class GameActivity extends BaseActivity {
  private static final String FILE_PREFIX = "file://";
  /**
   * Comes from the class object's hashCode and is passed to StudyApi.submitStage as its id
   * argument.
   */
  private static final int GAME_ID = GameActivity.class.hashCode();

  private WebView webView;

  private Context hostContext;

  private String bookId;
  private String seriesId;
  private String contentPath;
  private String bookLevel;
  private String themeId;
  private String themeUrl;
  private String contentUrl;

  /**
   * Set once in onCreate, this picks both the startup call made in onPageFinished and the
   * music-stop script used in onPause.
   */
  private boolean assetsReady;
  /**
   * These three defaults reach the page only inside the fileLoad call; onCreate overrides all
   * three together for guaranteed-log users.
   */
  private boolean playAgain = true;
  private boolean guaranteeLog = false;
  private String language = "";
  private long startTime;
  /**
   * Stage 1 selects the "WarmUp" names, and every other value, including the default 0 for a
   * missing extra, selects "WrapUp".
   */
  private int stage;
  /**
   * Stays 0 unless the page calls exit(1); onDestroy sends it as the boolean exitCode == 1 and
   * logs it as the event value.
   */
  private int exitCode = 0;

  @Override
  protected String getScreenName() {
    return stage == 1 ? "MDR_WarmUp" : "MDR_WrapUp";
  }

  /**
   * Handler for the "yes" button: it dismisses the dialog before finish() so no window outlives
   * the activity.
   */
  private void onExitConfirmed(DialogInterface dialog, int which) {
    dialog.dismiss();
    finish();
  }

  @Override
  public void onBackPressed() {
    // Back does not close the game directly; "no" only dismisses the dialog, and only "yes"
    // finishes the activity.
    try {
      MessageDialog confirm = new MessageDialog(this, R.string.game_confirm_exit);
      confirm.setPrimaryButton(R.string.no, (d, w) -> d.dismiss());
      confirm.setSecondaryButton(R.string.yes, this::onExitConfirmed);
      confirm.show();
    } catch (RuntimeException e) {
      finish();  // Fail-safe
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_game);

    // Kept so the anonymous clients and the JS interface can open dialogs, show toasts and read
    // preferences with this activity.
    hostContext = this;

    Intent intent = getIntent();
    stage = intent.getIntExtra("stage", 0);
    bookId = intent.getStringExtra("bid");
    seriesId = intent.getStringExtra("series");
    contentPath = intent.getStringExtra("path");
    bookLevel = intent.getStringExtra("level");
    themeId = intent.getStringExtra("theme");

    // Evaluated once, before the page loads, because onPageFinished reads it; assets stored later
    // while this screen is open are not noticed.
    assetsReady = GameAssets.isStageReady(this, bookId, stage);
    startTime = System.currentTimeMillis();

    // Relative paths that the page resolves against its own location, so a themeId "t3" gives
    // "../../theme/t3".
    themeUrl = "../../theme/" + themeId;
    contentUrl = "../../content/" + bookId;

    if (ClientUtils.isGuaranteedLogUser(User.get(this))) {
      language = "en";
      playAgain = false;
      guaranteeLog = true;
    }

    webView = findViewById(R.id.game_view);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setAllowContentAccess(true);
    webView.getSettings().setAllowFileAccess(true);

    // The SDK checks gate settings that need newer WebViews: 16 for file-URL access, 17 to 20 for
    // autoplay, and 19 for debugging and evaluateJavascript.
    int versionCode = Build.VERSION.SDK_INT;
    if (versionCode >= 16) {
      // The game page reads its theme and content files beside it; it is given no other origin.
      webView.getSettings().setAllowFileAccessFromFileURLs(true);
      webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }
    if (versionCode >= 17 && versionCode < 21) {
      webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    if (versionCode >= 19) {
      // debug build
      if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
        // Only in a debuggable build: the cache is cleared so edited page files reload, and remote
        // inspection is enabled.
        webView.clearCache(true);
        WebView.setWebContentsDebuggingEnabled(true);
      }
    }

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Replaces the page's confirm() with a dialog that cannot be cancelled, so the JsResult is
        // always settled by exactly one of the two buttons; returning true tells WebView the
        // answer will come through result.
        new AlertDialog.Builder(hostContext)
            .setTitle("Retry")
            .setPositiveButton("retry", (dialog, which) -> result.confirm())
            .setNegativeButton("cancel", (dialog, which) -> result.cancel())
            .setMessage(message).setCancelable(false)
            .create().show();
        return true;
      }
    });
    webView.getSettings().setDomStorageEnabled(true);
    // Registered before any loadUrl, so the page can reach window.tapas from its first load.
    webView.addJavascriptInterface(new GameJsInterface(), "tapas");
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The access key is read again on every finished load. With assets ready, the call embeds
        // a single-quoted JSON string whose booleans become text, such as 'playGameAgain':'true'.
        // Otherwise it sends setType('android', bookId, device language), for example 'en'.
        String accessKey = PreferenceStore.getString(hostContext, "access_key");
        String call;
        if (assetsReady) {
          call = "javascript:fileLoad(JSON.stringify({"
              + "'content_fullPath':'" + contentUrl + "',"
              + "'theme_fullPath':'" + themeUrl + "',"
              + "'theme_id':'" + themeId + "',"
              + "'bid':'" + bookId + "',"
              + "'book_level':'" + bookLevel + "',"
              + "'accesskey':'" + accessKey + "',"
              + "'playGameAgain':'" + playAgain + "',"
              + "'guaranteeGameLog':'" + guaranteeLog + "',"
              + "'lang':'" + language + "' }))";
        } else {
          // USE LOCALE LANGUAGE
          call = "javascript:setType('android', '" + bookId + "' , '"
              + Locale.getDefault().getLanguage() + "');";
        }
        webView.loadUrl(call);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every navigation itself instead of passing it to
        // another app.
        return false;
      }
    });

    webView.clearHistory();

    if (contentPath.startsWith("http")) {
      webView.loadUrl(contentPath);
    } else {
      webView.loadUrl(FILE_PREFIX + contentPath);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (webView != null) {
      webView.destroy();
    }

    // submitStage runs on every destroy, but the analytics event is sent only when the activity is
    // really finishing and tracking is enabled.
    StudyApi.submitStage(this, GAME_ID, bookId, stage, exitCode == 1);
    if (isFinishing() && PackageUtils.isTrackingEnabled(this)) {
      String game = stage == 1 ? "WarmUp" : "WrapUp";
      EventTracker.logEvent(game, "Complete", exitCode);
    }
  }

  @Override
  protected void onPause() {
    int versionCode = Build.VERSION.SDK_INT;
    super.onPause();
    // With assets ready one allMusicStop() call is enough; otherwise the intro and game background
    // sounds are stopped separately. API 19+ uses evaluateJavascript, and older devices use
    // javascript: URLs.
    if (webView != null) {
      if (assetsReady) {
        if (versionCode >= 19) {
          webView.evaluateJavascript("allMusicStop();", null);
        } else {
          webView.loadUrl("javascript:allMusicStop();");
        }
      } else {
        if (versionCode >= 19) {
          webView.evaluateJavascript("root.soundManager.introBG.stop();", null);
          webView.evaluateJavascript("root.soundManager.gameBG.stop();", null);
        } else {
          webView.loadUrl("javascript:root.soundManager.introBG.stop();");
          webView.loadUrl("javascript:root.soundManager.gameBG.stop();");
        }
      }
    }
  }

  final class GameJsInterface {
    @JavascriptInterface
    public void exit(int code) {
      // Any code other than 1 leaves exitCode as it was, so once the page reports 1 it is never
      // reset.
      if (code == 1) {
        exitCode = 1;
      }
      finish();
    }

    @JavascriptInterface
    public void fileError() {
      runOnUiThread(() -> Toast.makeText(hostContext, R.string.alert_game_need_update, Toast.LENGTH_SHORT).show());
      finish();
    }
  }
}
