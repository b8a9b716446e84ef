/*
 * Represents one book's game data together with the ids of the engines and themes of its warm-up
 * and wrap-up games. getDependencies packs those four ids into JSON for the installed record.
 */
package com.taldaro.game.asset;

import com.google.gson.JsonObject;

/**
 * The game data of one book (its id is the bid), with the engine and theme each of its two games
 * is played in.
 */
public class Content extends AbsGameAsset {

    /**
     * Gson fills these four ids from the content entry's keys of the same names. Any of them is
     * null when its key is missing.
     */
    public String warmup_engine_id;
    public String warmup_theme_id;
    public String wrapup_engine_id;
    public String wrapup_theme_id;

    @Override
    public String type() {
        return T_GAME_ASSET.TYPE_CONTENT;
    }

    /** The four engine/theme ids as JSON, which GameAssets.loadContent parses back into a Content. */
    @Override
    public String getDependencies() {
        // A null id is added as JSON null, so the text stays parseable with all four keys, for
        // example {"warmup_engine_id":"e1","warmup_theme_id":null,...}.
        JsonObject json = new JsonObject();
        json.addProperty("warmup_engine_id", warmup_engine_id);
        json.addProperty("warmup_theme_id", warmup_theme_id);
        json.addProperty("wrapup_engine_id", wrapup_engine_id);
        json.addProperty("wrapup_theme_id", wrapup_theme_id);
        return json.toString();
    }
}
