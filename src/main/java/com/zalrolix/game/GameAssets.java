/*
 * Static helpers that decide from GameAssetDatabase records whether game files are present and
 * what must be downloaded. isStageReady parses the book's Content from its first content asset and
 * checks that engine and theme assets exist for stage 1 or 5. allBooksDownloaded checks every book
 * in the GameUpdateCache list for content assets. filterOutdatedAssets compares offered assets
 * with local records to build a download list. GameUpdateCache keeps that book list in ObjectCache
 * under one key.
 */
package com.zalrolix.game;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.taldaro.database.GameAssetDatabase;
import com.taldaro.game.asset.AbsGameAsset;
import com.taldaro.game.asset.Content;
import com.taldaro.game.asset.T_GAME_ASSET;
import com.taldaro.storage.cache.ObjectCache;
import com.zalrolix.rest.response.dao.Book;

import java.util.ArrayList;

public class GameAssets {
  public static boolean isStageReady(Context context, String bookId, int stage) {
    boolean ready = false;
    Content content = loadContent(context, bookId);
    if (content != null) {
      String engineId = "";
      String themeId = "";
      // Only stages 1 and 5 map to ids; any other stage, such as 3, keeps empty ids and is
      // reported not ready.
      switch (stage) {
        case 1:
          engineId = content.warmup_engine_id;
          themeId = content.warmup_theme_id;
          break;
        case 5:
          engineId = content.wrapup_engine_id;
          themeId = content.wrapup_theme_id;
          break;
      }

      GameAssetDatabase database = GameAssetDatabase.getInstance(context);
      // Ready needs both ids non-empty and at least one stored asset for each of them.
      ready = !(TextUtils.isEmpty(engineId) || TextUtils.isEmpty(themeId)) && database.getEngineAssets(engineId).size() > 0 && database.getThemeAssets(themeId).size() > 0;
    }

    return ready;
  }

  public static boolean allBooksDownloaded(Context context) {
    ArrayList<Book> books = GameUpdateCache.load(context);
    boolean loadFlag = true;
    GameAssetDatabase database = GameAssetDatabase.getInstance(context);
    // With no list cached, no book waits for its games.
    if (books != null) {
      for (Book book : books) {
        // A single book with null or empty content assets makes the result false; the loop keeps
        // going, but the result cannot change back.
        if (database.getContentAssets(book.bid) == null || database.getContentAssets(book.bid).size() == 0) {
          loadFlag = false;
        }
      }
    }
    return loadFlag;
  }

  public static ArrayList<T_GAME_ASSET> filterOutdatedAssets(ArrayList<? extends AbsGameAsset> selections, ArrayList<T_GAME_ASSET> localAssets) {
    ArrayList<T_GAME_ASSET> outdatedAssets = new ArrayList<>();
    for (AbsGameAsset selection : selections) {
      // Offers with version 0 or below are skipped. For a local version 2, an offer of 3 is listed
      // while an offer of 2 is not, and each entry is built from the offer's own values.
      if (selection.version() > 0) {
        T_GAME_ASSET existingAsset = findAssetById(selection, localAssets);
        // Missing locally or older than the available version
        if (existingAsset == null || existingAsset.version < selection.version()) {
          outdatedAssets.add(new T_GAME_ASSET(selection.type(), selection.id(), selection.version(), selection.getSignedURL(), selection.getDependencies()));
        }
      }
    }

    return outdatedAssets;
  }

  /**
   * Linear scan that returns the first local record whose id equals the offer's id, or null;
   * localAssets must be non-null.
   */
  private static T_GAME_ASSET findAssetById(AbsGameAsset selection, ArrayList<T_GAME_ASSET> localAssets) {
    T_GAME_ASSET found = null;
    for (T_GAME_ASSET localAsset : localAssets) {
      if (localAsset.id.equals(selection.id())) {
        found = localAsset;
        break;
      }
    }
    return found;
  }

  /** The flag GamePrefs.setUpdatePending writes (prefs file "ComprehensiveGame"). */
  public static boolean isGameUpdatePending(Context context) {
    return context.getSharedPreferences("ComprehensiveGame", Context.MODE_PRIVATE)
        .getBoolean("game_update_pending", false);
  }

  public static Content loadContent(Context context, String bookId) {
    GameAssetDatabase database = GameAssetDatabase.getInstance(context);
    ArrayList<T_GAME_ASSET> assets = database.getContentAssets(bookId);
    // Only the first content asset's dependencies are parsed, and the "" + concatenation turns
    // null into "null". Gson returns null for both "" and "null", so a book with no content assets
    // yields null and isStageReady returns false.
    String json = assets != null && assets.size() > 0 ? "" + assets.get(0).dependencies : "";
    return new Gson().fromJson(json, Content.class);
  }

  public static class GameUpdateCache {
    private static final String LIST_KEY = "GameUpdateList";

    public static void save(final Context context, final ArrayList<Book> books) {
      // Clearing first means each save replaces the stored list rather than adding to it.
      clear(context);
      ObjectCache.save(context, LIST_KEY, books);
    }

    public static ArrayList<Book> load(Context context) {
      // The cast checks only for ArrayList; element types are not checked here.
      return (ArrayList<Book>) ObjectCache.load(context, LIST_KEY);
    }

    public static void clear(Context context) {
      ObjectCache.remove(context, LIST_KEY);
    }
  }
}
