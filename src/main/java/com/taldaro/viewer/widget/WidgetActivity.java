/*
 * Shows a local HTML page in a WebView, taken from the "path" and "index" intent extras, and after
 * each page finishes loading injects an asset script whose onload handler calls memento.bootStrap.
 * onCreate configures the WebView, installs the page-finished callback and loads the page. It then
 * wires the close button only if the layout has one, and onDestroy detaches and destroys the
 * WebView.
 */
package com.taldaro.viewer.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taldaro.viewer.ViewerConfig;
import com.taldaro.viewer.config.ConfigResources;

public class WidgetActivity extends Activity implements View.OnClickListener {

    private WebView webView;
    private String path;
    private String indexPage;

    private static final String filePrefix = "file://";
    private static final String indexFile = "index.html";

    // Loads the memento script from the app assets and boots it once loaded
    private void injectMemento() {
        if (webView != null) {
            // Injected as a javascript: URL into the loaded page, so it runs again on every page
            // load; bootStrap is called only after the script tag has loaded.
            webView.loadUrl("javascript: (function() { "
                    + "var script = document.createElement('script');"
                    + "script.setAttribute('type', 'text/javascript');"
                    + "script.setAttribute('src', '" + filePrefix + "/android_asset/js/memento.js');"
                    + "script.onload = function() { "
                    + "memento.bootStrap(); "
                    + "};"
                    + "document.getElementsByTagName('head')[0].appendChild(script);"
                    + "})()");
        }
    }

    @SuppressLint("SdCardPath")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        ViewerConfig.applyOrientation(this);
        super.onCreate(savedInstanceState);
        super.setContentView(ConfigResources.LayoutRes.activity_widget);


        path = getIntent().getStringExtra("path");
        indexPage = getIntent().getStringExtra("index");

        // isEmpty covers both a missing extra (null) and an empty string, and either falls back to
        // index.html.
        if (TextUtils.isEmpty(indexPage)) {
            indexPage = indexFile;
        }


        webView = findViewById(ConfigResources.IdRes.widget_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.clearCache(true);
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                injectMemento();
            }
        });

        webView.loadUrl(filePrefix + path + indexPage);

        // getIdentifier returns 0 when the package defines no widget_close id, and findViewById
        // returns null when this layout lacks the view; in either case no listener is set.
        if (getResources().getIdentifier("widget_close", "id", getPackageName()) != 0) {
            if (findViewById(ConfigResources.IdRes.widget_close) != null) {
                findViewById(ConfigResources.IdRes.widget_close).setOnClickListener(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            ViewGroup group = (ViewGroup) webView.getParent();
            if (group != null) {
                group.removeView(webView);
            }
            webView.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close view is handled; clicks on any other view are ignored.
        if (ConfigResources.IdRes.widget_close == v.getId()) {
            finish();
        }
    }
}
