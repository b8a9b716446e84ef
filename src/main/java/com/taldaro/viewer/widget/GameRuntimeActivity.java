/*
 * Opens the index page of one content folder in a WebView and, each time a page finishes loading,
 * injects a loader script from the app assets and hands it the engine folder URL. onCreate reads
 * the content id from the intent and builds both URLs from PathHelper paths. It finishes at once
 * when the id's index page would resolve outside the content folder. Only after that check is the
 * WebView set up and loaded, and the page-finished callback then uses the engineUrl field set
 * earlier.
 */
package com.taldaro.viewer.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taldaro.storage.PathHelper;
import com.taldaro.viewer.config.ConfigResources;

import java.io.File;
import java.io.IOException;

public class GameRuntimeActivity extends Activity {

    private WebView webView;
    private String engineUrl;
    private String contentUrl;
    private String contentId;
    private static final String filePrefix = "file://";
    private static final String indexFile = "index.html";

    // Loads the engine loader script from the app assets and points it at the engine directory
    private void injectEngineLoader() {
        if (webView != null) {
            // The javascript: URL runs inside the page already shown, which is why it is only
            // called from onPageFinished. setBaseURL is called from the script's onload handler
            // because engineLoader exists only once the asset script has run; engineUrl already
            // ends in a slash.
            webView.loadUrl("javascript: (function() {"
                    + "var script = document.createElement('script');"
                    + "script.setAttribute('type', 'text/javascript');"
                    + "script.setAttribute('src', '" + filePrefix + "/android_asset/engine_loader/engine_loader.js');"
                    + "script.onload = function() { "
                    + " engineLoader.setBaseURL('" + engineUrl + "'); "
                    + "};"
                    + "document.getElementsByTagName('head')[0].appendChild(script);"
                    + "})();");
        }
    }

    // Checks that the index page of the given content stays inside the content directory
    private static boolean isWithinContent(String id) {
        try {
            File base = new File(PathHelper.getPath("content")).getCanonicalFile();
            // Both paths are made canonical so ".." parts are resolved before comparing. For
            // example, with base /a/content, the id "../b" gives /a/b/index.html, which fails the
            // prefix test. A null id becomes the text "null" and is checked as a folder of that
            // name.
            File page = new File(new File(base, String.valueOf(id)), indexFile).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator keeps a sibling such as /a/content2 from passing as inside
            // /a/content.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return page.getPath().startsWith(prefix);
        } catch (IOException e) {
            // A failure while resolving counts as outside, so onCreate closes the activity.
            return false;
        }
    }

    @SuppressLint("SdCardPath")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ConfigResources.LayoutRes.activity_widget);

        contentId = getIntent().getStringExtra("content_id");
        contentUrl = filePrefix + PathHelper.getPath("content");
        engineUrl = filePrefix + PathHelper.getPath("engine") + "/";

        // Runs before any view or WebView setup, so a rejected id leaves webView null and loads
        // nothing.
        if (!isWithinContent(contentId)) {
            finish();
            return;
        }

        findViewById(ConfigResources.IdRes.widget_close).setOnClickListener(v -> finish());
        webView = findViewById(ConfigResources.IdRes.widget_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // File access stays on for the index page and asset script, but scripts on file pages
            // may not read other file URLs or other origins.
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.clearCache(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                injectEngineLoader();
            }
        });

        webView.loadUrl(contentUrl + "/" + contentId + "/" + indexFile);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // webView is still null when onCreate finished early at the id check.
        if (webView != null) {
            ViewGroup group = (ViewGroup) webView.getParent();
            if (group != null) {
                group.removeView(webView);
            }
            webView.destroy();
        }
    }
}
