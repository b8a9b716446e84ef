/*
 * Flattens a server asset or a database row into one mutable record of type, id, version, URL and
 * dependency JSON. convert maps whole server lists, and GameAssetDatabase builds records from its
 * rows.
 */
package com.taldaro.game.asset;

import java.util.ArrayList;

/**
 * A game asset as it is installed (from GameAssetDatabase) or about to be (from the server's
 * lists). dependencies is the JSON text of AbsGameAsset.getDependencies.
 */
public class T_GAME_ASSET {

    /**
     * The type values double as database type values and, per AbsGameAsset, as unpack folder
     * names, so changing one orphans installed rows.
     */
    public static final String TYPE_ENGINE = "engine";
    public static final String TYPE_THEME = "theme";
    public static final String TYPE_CONTENT = "content";

    public String type;
    public String id;
    public int version;
    /**
     * Null for records read from GameAssetDatabase, and set only for records converted from the
     * server's lists.
     */
    public String signedURL;
    public String dependencies;

    public T_GAME_ASSET(String type, String id, int version, String signedURL, String dependencies) {
        this.type = type;
        this.id = id;
        this.version = version;
        this.signedURL = signedURL;
        this.dependencies = dependencies;
    }

    /** Every listed asset, whatever its version. A null list (missing in the JSON) gives none. */
    public static ArrayList<T_GAME_ASSET> convert(ArrayList<? extends AbsGameAsset> assets) {
        // The result keeps the input order. For example, two engines e1 and e2 give two records of
        // type "engine" in that order.
        ArrayList<T_GAME_ASSET> result = new ArrayList<>();
        if (assets != null) {
            for (AbsGameAsset asset : assets) {
                result.add(new T_GAME_ASSET(asset.type(), asset.id(), asset.version(),
                        asset.getSignedURL(), asset.getDependencies()));
            }
        }
        return result;
    }
}
