/*
 * Records which game engines, themes and contents are installed, one SQLite row per asset keyed by
 * type and id. Readers look rows up by type and id or by type alone, all through one private query
 * that maps each row to a T_GAME_ASSET. saveAsset overwrites the row with the same type and id,
 * and removeAsset drops it. The helper is a shared instance that is rebuilt only when a different
 * application context is passed.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldaro.game.asset.T_GAME_ASSET;

import java.util.ArrayList;

/**
 * The installed game assets: one row per engine, theme and content (type + id), with the version
 * whose files are unpacked and, for a content, the JSON of the engines and themes it plays in.
 */
public class GameAssetDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "game_asset.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "game_asset";

    /**
     * Shared by every caller, including GameAssetStore and FileStore, which compare against this
     * object to decide when to rebuild themselves.
     */
    private static GameAssetDatabase instance;

    private final Context context;

    private GameAssetDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /** One helper per application context. */
    public static synchronized GameAssetDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The application context is compared by identity, so repeated calls from any activity of
        // the same app return the same helper.
        if (instance == null || instance.context != app) {
            instance = new GameAssetDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows at most one row per asset, which is what makes the
        // CONFLICT_REPLACE insert in saveAsset overwrite the row instead of adding another.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "type TEXT NOT NULL, id TEXT NOT NULL, version INTEGER NOT NULL, "
                + "dependencies TEXT, PRIMARY KEY (type, id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The primary key covers type and id, so this list holds at most one asset, and it is empty
     * when the engine is not installed.
     */
    public ArrayList<T_GAME_ASSET> getEngineAssets(String id) {
        return query("type = ? AND id = ?", new String[] {T_GAME_ASSET.TYPE_ENGINE, id});
    }

    public ArrayList<T_GAME_ASSET> getThemeAssets(String id) {
        return query("type = ? AND id = ?", new String[] {T_GAME_ASSET.TYPE_THEME, id});
    }

    public ArrayList<T_GAME_ASSET> getContentAssets(String id) {
        return query("type = ? AND id = ?", new String[] {T_GAME_ASSET.TYPE_CONTENT, id});
    }

    /** Every installed asset of one type (T_GAME_ASSET.TYPE_*). */
    public ArrayList<T_GAME_ASSET> getAssets(String type) {
        return query("type = ?", new String[] {type});
    }

    /** Records an installed asset, replacing the row of an older version of it. */
    public void saveAsset(T_GAME_ASSET asset) {
        ContentValues values = new ContentValues();
        values.put("type", asset.type);
        values.put("id", asset.id);
        values.put("version", asset.version);
        values.put("dependencies", asset.dependencies);
        // A conflict on type and id replaces the whole row whatever its stored version. For
        // example, saving engine e1 at version 1 over a row at version 2 leaves version 1.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Forgets an installed asset, so the next update installs it again. */
    public void removeAsset(String type, String id) {
        getWritableDatabase().delete(TABLE, "type = ? AND id = ?", new String[] {type, id});
    }

    /**
     * The columns are read by position: 0 type, 1 id, 2 version, 3 dependencies. The list is empty
     * when no row matches.
     */
    private ArrayList<T_GAME_ASSET> query(String where, String[] args) {
        ArrayList<T_GAME_ASSET> assets = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[] {"type", "id", "version", "dependencies"}, where, args, null, null,
                null)) {
            while (cursor.moveToNext()) {
                // The signed URL is only good for one download, so it is not kept.
                assets.add(new T_GAME_ASSET(cursor.getString(0), cursor.getString(1),
                        cursor.getInt(2), null, cursor.getString(3)));
            }
        }
        // The cursor has already been closed by try-with-resources, but the assets were copied out
        // of it first.
        return assets;
    }
}
