/*
 * Decides when the device should refresh its game data and requests up-to-date game details for
 * sets of books. The flags and the last timestamp sit in the "ComprehensiveGame" SharedPreferences
 * file, reached through a static handle that is opened from the first Context passed in.
 * needsGameUpdate combines the first-update flag with a day comparison of the stored timestamp.
 * updateGames and syncGamesByStatus filter books by status, join their bids and call
 * fetchUpToDateGames, whose result reaches listeners only through the EventBus.
 */
package com.zalrolix.api.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldaro.event.EventBus;
import com.zalrolix.api.GameRetrofitFactory;
import com.zalrolix.api.GamesApi;
import com.zalrolix.game.GameAssets.GameUpdateCache;
import com.zalrolix.util2.DateUtils;
import com.zalrolix.rest.delivery.GameDTO;
import com.zalrolix.rest.response.GamesResponse;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.BookUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GamePrefs {
  /**
   * Filled by the first getter or setter that finds it null. setUpdatePending opens the file
   * directly instead, but writes to the same file.
   */
  private static SharedPreferences prefs;
  private static final String gamePrefsName = "ComprehensiveGame";
  private static final String firstUpdateKey = "first_game_update";
  private static final String latestTimestampKey = "latest_timestamp";
  // GameAssets.isGameUpdatePending reads the same file and key.
  private static final String updatePendingKey = "game_update_pending";

  public static boolean isFirstGameUpdate(Context context) {
    if (prefs == null) {
      prefs = context.getSharedPreferences(gamePrefsName,
          Context.MODE_PRIVATE);
    }
    // Defaults to true, so a fresh install needs its first update until setFirstGameUpdate(false)
    // is called.
    return prefs.getBoolean(firstUpdateKey, true);
  }

  public static void fetchUpToDateGames(final String bids, final boolean isForUpdate,
      final boolean needCache) {
    Retrofit retrofit =
        GameRetrofitFactory.createRetrofit();
    GamesApi gamesApi = retrofit.create(GamesApi.class);
    Call<GamesResponse> call = gamesApi.getGameDetails(bids);
    call.enqueue(new Callback<GamesResponse>() {
      @Override
      public void onResponse(Call<GamesResponse> call, Response<GamesResponse> response) {
        // isForUpdate and needCache are passed through unchanged so the subscriber can tell which
        // caller asked.
        EventBus.post(new GameDTO.GetUpToDateGames(response.code(), response.body(), isForUpdate,
            needCache));
      }

      @Override
      public void onFailure(Call<GamesResponse> call, Throwable t) {
        // On transport failure both flags are sent as false whatever the caller passed, and the
        // body is null.
        EventBus.post(
            new GameDTO.GetUpToDateGames(GameRetrofitFactory.NO_RESPONSE, null, false, false));
      }
    });
  }

  /**
   * Get the stored latest timestamp
   *
   * @param context Context
   */
  public static long getLatestTimestamp(Context context) {
    if (prefs == null) {
      prefs = context.getSharedPreferences(gamePrefsName,
          Context.MODE_PRIVATE);
    }
    // Returns 0 when no timestamp has been stored.
    return prefs.getLong(latestTimestampKey, 0);
  }

  /**
   * @param context Context
   * @return Whether this user need to update games
   */
  public static boolean needsGameUpdate(Context context) {
    return isFirstGameUpdate(context) || isTimestampStale(context);
  }

  /**
   * @param context Context
   * @return Whether today is a different day from the day of the most recent timestamp
   */
  public static boolean isTimestampStale(Context context) {
    String today =
        DateUtils.formatIsoDate(System.currentTimeMillis());
    String lastDay = DateUtils.formatIsoDate(getLatestTimestamp(context));
    // Compares formatted day strings, not milliseconds: a stored 09:00 and a current 23:00 on the
    // same day give false, while 23:59 and 00:01 the next day give true.
    return !today.equals(lastDay);
  }

  public static void updateGames(Context context, ArrayList<Book> books) {
    ArrayList<Book> filteredByStatusBooks =
        BookUtils.filterByStatus(books, 4);
    // On the first update only, the filtered books are saved and the pending flag is raised before
    // the request is sent, so a failed fetch leaves them pending.
    if (isFirstGameUpdate(context)) {
      GameUpdateCache.save(context, filteredByStatusBooks);
      setUpdatePending(context, true);
    }
    fetchUpToDateGames(BookUtils.serializeBids(filteredByStatusBooks), false, true);
  }

  /**
   * Request the up-to-date games for the books with status 7
   */
  public static void syncGamesByStatus(Context context, ArrayList<Book> booksByStatus) {
    String bids = BookUtils.serializeBids(
        BookUtils.filterByStatus(booksByStatus, 7));
    // Unlike updateGames it neither caches the books nor touches the pending flag, and it passes
    // needCache as false.
    GamePrefs.fetchUpToDateGames(bids, false, false);
  }

  public static void setFirstGameUpdate(Context context, boolean isFirstGameUpdate) {
    if (prefs == null) {
      prefs = context.getSharedPreferences(gamePrefsName,
          Context.MODE_PRIVATE);
    }
    prefs.edit().putBoolean(firstUpdateKey, isFirstGameUpdate).apply();
  }

  public static void setLatestTimestamp(Context context, long timestamp) {
    if (prefs == null) {
      prefs = context.getSharedPreferences(gamePrefsName,
          Context.MODE_PRIVATE);
    }
    prefs.edit().putLong(latestTimestampKey, timestamp).apply();
  }

  /**
   * Marks whether the books cached by GameUpdateCache still wait for their games. Read back by
   * GameAssets.isGameUpdatePending.
   */
  public static void setUpdatePending(Context context, boolean pending) {
    context.getSharedPreferences(gamePrefsName, Context.MODE_PRIVATE).edit()
        .putBoolean(updatePendingKey, pending).apply();
  }
}
