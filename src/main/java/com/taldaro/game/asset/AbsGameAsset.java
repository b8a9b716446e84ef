/*
 * Gives the common shape of engines, themes and contents as Gson reads them from the server's
 * lists. Subclasses only name their type, and Content also adds its dependency JSON.
 * T_GAME_ASSET.convert reads every asset through these accessors.
 */
package com.taldaro.game.asset;

import java.io.Serializable;

/**
 * One downloadable game asset as the game server lists it. Gson fills the fields from the answer
 * of {@code GET <game_url>/api/content/details?bids=<bid>[,<bid>...]}:
 *
 * <pre>
 * {
 *   "result": "true",
 *   "data": {
 *     "engines":  [ { "id": "e1", "version": 2, "signed_url": "http://.../e1.zip" } ],
 *     "themes":   [ { "id": "t1", "version": 1, "signed_url": "http://.../t1.zip" } ],
 *     "contents": [ { "id": "&lt;bid&gt;", "version": 3, "signed_url": "http://.../&lt;bid&gt;.zip",
 *                     "warmup_engine_id": "e1", "warmup_theme_id": "t1",
 *                     "wrapup_engine_id": "e2", "wrapup_theme_id": "t2" } ]
 *   }
 * }
 * </pre>
 *
 * All three lists are present (empty when there is nothing). A content's id is the bid of its
 * book. An asset of version 0 or less is skipped by the outdated-check (GameAssets), but a forced
 * update takes every listed asset, so each one carries a signed_url: a plain GET URL of a zip
 * file, fetched as is. The kind of an asset (engine, theme, content) comes from the list it is in,
 * not from the JSON.
 *
 * Each zip is unpacked into {@code ContentRoot.getRoot(0) + type() + "/" + id() + "/"}: an engine zip
 * must hold {@code index.html} at its top level (the game page GameActivity opens), a theme zip
 * and a content zip hold the files the page reads through {@code ../../theme/<id>} and
 * {@code ../../content/<bid>}.
 */
public abstract class AbsGameAsset implements Serializable {

    /**
     * The field names must match the JSON keys, because Gson maps them by name, which is why
     * signed_url keeps its underscore.
     */
    protected String id;
    protected int version;
    /**
     * Null when the JSON has no signed_url key.
     */
    protected String signed_url;

    /** "engine", "theme" or "content": also the name of the folder the asset is unpacked under. */
    public abstract String type();

    public String id() {
        return id;
    }

    public int version() {
        return version;
    }

    public String getSignedURL() {
        return signed_url;
    }

    /**
     * JSON text of the other assets this one needs, kept with the installed record. Engines and
     * themes need nothing.
     */
    public String getDependencies() {
        // Returning null here leaves the dependencies column null for engines and themes.
        return null;
    }
}
