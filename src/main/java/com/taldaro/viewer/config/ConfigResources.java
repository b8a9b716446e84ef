/*
 * Holds the widget screen's layout and view ids in nested classes, each field copying the R field
 * of this package.
 */
package com.taldaro.viewer.config;

/**
 * Resource ids of the web widget screen.
 */
public final class ConfigResources {

    private ConfigResources() {
    }

    public static final class LayoutRes {
        public static final int activity_widget = R.layout.activity_widget;
    }

    public static final class IdRes {
        public static final int widget_webview = R.id.widget_webview;
        public static final int widget_close = R.id.widget_close;
    }
}
