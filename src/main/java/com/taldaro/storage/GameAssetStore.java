/*
 * Reads installed game assets of each type through the shared GameAssetDatabase. It is rebuilt
 * whenever that helper instance changes.
 */
package com.taldaro.storage;

import android.content.Context;

import com.taldaro.database.GameAssetDatabase;
import com.taldaro.game.asset.T_GAME_ASSET;

import java.util.ArrayList;

/**
 * The installed versions of the game engines, themes and contents, to compare with the server's
 * lists before an update.
 */
public class GameAssetStore {

    private static GameAssetStore instance;

    private final GameAssetDatabase database;

    private GameAssetStore(GameAssetDatabase database) {
        this.database = database;
    }

    public static synchronized GameAssetStore getInstance(Context context) {
        GameAssetDatabase current = GameAssetDatabase.getInstance(context);
        // Rebuilt whenever GameAssetDatabase hands out a different helper.
        if (instance == null || instance.database != current) {
            instance = new GameAssetStore(current);
        }
        return instance;
    }

    public ArrayList<T_GAME_ASSET> getEngines() {
        // Each call queries the database anew and returns a fresh list, empty when nothing of that
        // type is installed.
        return database.getAssets(T_GAME_ASSET.TYPE_ENGINE);
    }

    public ArrayList<T_GAME_ASSET> getThemes() {
        return database.getAssets(T_GAME_ASSET.TYPE_THEME);
    }

    public ArrayList<T_GAME_ASSET> getContents() {
        return database.getAssets(T_GAME_ASSET.TYPE_CONTENT);
    }
}
