/*
 * Holds two font ids in a nested FontIds. The name matches AppResources.FontIds, so the import
 * decides which set a caller gets.
 */
package com.zalrolix.resources;

import com.taldaro.zalrolix.R;

/**
 * Font resource ids shared by the app and the reader.
 */
public final class CommonResourceIds {

    private CommonResourceIds() {
    }

    public static final class FontIds {
        public static final int open_sans = R.font.open_sans;
        public static final int roboto = R.font.roboto;
    }
}
