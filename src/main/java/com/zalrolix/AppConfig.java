/*
 * Central constants and the server base URLs. The URL fields start with built-in defaults and are
 * overwritten from string resources once the application starts, so any code that reads them
 * before that sees the defaults.
 */
package com.zalrolix;

import android.content.Context;

import com.zalrolix.config.AppResources;

public class AppConfig {
    public static final int MODE_NONE = 0;
    public static final int MODE_TWO = 2;
    public static final int MODE_SEVEN = 7;
    public static final int MODE_EIGHT = 8;
    public static final int MODE_NINE = 9;

    // Transitions settings
    public static final String TRANSITION_THUMBNAIL = "transition:thumbnail";
    public static final int DEFAULT_LIMIT = 30;


    // Server URLs, replaced from resources in loadServerUrls
    public static String signedUrlBase;
    public static String cmsUrl = "https://cms.reader.example";
    public static String dictionaryUrl = "https://api.reader.example/dictionary/";
    public static String gameUrl = "https://game.reader.example";
    public static String gateUrl = "https://gate.reader.example";

    static {
        // Computed once at class load from the default cmsUrl; loadServerUrls recomputes it, so it
        // always follows the current cmsUrl.
        signedUrlBase = cmsUrl + "/api/v1/signed_url?url=";
    }

    /**
     * Must run after resources are available, which is why ZalroLixApplication.onCreate calls it;
     * signedUrlBase is rebuilt right after cmsUrl so the two never disagree once the method
     * returns.
     */
    public static void loadServerUrls(Context context) {
        cmsUrl = context.getString(AppResources.Strings.cms_url);
        signedUrlBase = cmsUrl + "/api/v1/signed_url?url=";
        dictionaryUrl = context.getString(AppResources.Strings.dictionary_url);
        gameUrl = context.getString(AppResources.Strings.game_url);
        gateUrl = context.getString(AppResources.Strings.gate_url);
    }

}
