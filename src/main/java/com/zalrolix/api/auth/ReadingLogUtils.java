/*
 * Holds the reading-stage constants and helpers that read the current user's logs from
 * ReadingLogStore and group them by book id.
 */
package com.zalrolix.api.auth;

import android.content.Context;

import com.taldaro.prefs.PreferenceStore;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.rest.response.dao.ReadingLog;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadingLogUtils {
  public static final int STAGE_NONE = 0;
  public static final int STAGE_START = 1;
  public static final int STAGE_MIDDLE = 2;
  public static final int STAGE_REVIEW = 3;
  public static final int STAGE_DONE = 4;

  /**
   * Keeps input order within each book: logs for A, B, A map A to the first and third and B to the
   * second. An empty list gives an empty map.
   */
  public static HashMap<String, ArrayList<ReadingLog>> groupLogsByBook(ArrayList<ReadingLog> logs) {
    HashMap<String, ArrayList<ReadingLog>> logsByBook = new HashMap<>();
    for (ReadingLog log : logs) {
      if (!logsByBook.containsKey(log.bid)) {
        // New book appearing
        logsByBook.put(log.bid, new ArrayList<ReadingLog>());
      }
      logsByBook.get(log.bid).add(log);
    }
    return logsByBook;
  }

  public static ArrayList<ReadingLog> getLogsByType(Context context, int apiType) {
    String uid = PreferenceStore.getUserId(context);
    return ReadingLogStore.getInstance(context).getLogsOfUserAndType(uid, apiType);
  }

  /**
   * Joins the per-type results in argument order, so a repeated type repeats its logs. No types
   * gives an empty list, and a null element throws when unboxed.
   */
  public static ArrayList<ReadingLog> getLogsForTypes(Context context, Integer... apiTypes) {
    ArrayList<ReadingLog> logs = new ArrayList<>();
    for (int apiType : apiTypes) {
      logs.addAll(getLogsByType(context, apiType));
    }
    return logs;
  }
}
