/*
 * Writes and reads rows of the "readinglog" table through BaseDao's insert, delete and raw query
 * helpers, using one shared instance. Every public log method passes through insertLog, which
 * fills each column and adds the user id when one exists. Reads append a where clause from
 * ReaderContract to a SELECT and map each cursor row to a ReadingLog. Deletes pass ReaderContract
 * where clauses straight to BaseDao.
 */
package com.zalrolix.readinglog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.taldaro.database.BaseDao;
import com.taldaro.database.ReaderContract;
import com.taldaro.prefs.PreferenceStore;
import com.zalrolix.rest.response.dao.ReadingLog;
import com.zalrolix.util2.DateUtils;

import java.util.ArrayList;

public class ReadingLogStore extends BaseDao {

	/**
	 * volatile makes a fully built instance visible to threads that pass the unsynchronized null
	 * check.
	 */
	private static volatile ReadingLogStore instance = null;

	/**
	 * Stage value stored by logPageRead.
	 */
	private static int defaultStage = 3;

	private ReadingLogStore(final Context context) {
		super(context);
		this.context = context;
		tableName = "readinglog";
	}

	/**
	 * Only the context from the first call is kept; later contexts are ignored.
	 */
	public static ReadingLogStore getInstance(final Context context) {
		if (instance == null) {
			synchronized (ReadingLogStore.class) {
				if (instance == null) {
					instance = new ReadingLogStore(context);
				}
			}
		}
		return instance;
	}

	private void insertLog(final String bid, final int apiType, final int stage, final int page, final long duration, final String time) {
		final ContentValues data = new ContentValues();

		// Without a user id the uid column is left out of the row.
		if (PreferenceStore.hasUserId()) {
			data.put("uid", PreferenceStore.getUserId(context));
		}
		data.put("bid", bid);
		data.put("stage", stage);
		data.put("api_type", apiType);
		data.put("page", page);
		data.put("duration", duration);
		data.put("read_time", time);

		insert(data);
	}

	private ArrayList<ReadingLog> queryLogs(String selection) {
		ArrayList<ReadingLog> list = new ArrayList<>();
		Cursor c = null;
		try {
			StringBuilder sb = new StringBuilder();
			// The selection follows "readinglog.", so it must begin with a column name.
			sb.append("SELECT * FROM readinglog WHERE readinglog.").append(selection);
			String query = sb.toString();

			c = getReadableDb().rawQuery(query, null);
			while (c != null && c.moveToNext()) {
				ReadingLog log = new ReadingLog(c);
				list.add(log);
			}

		} catch (RuntimeException e) {
			e.printStackTrace();

		} finally {
			closeCursor(c);
		}
		return list;
	}

	public void deleteLog(final int apiType, final int page, final String readTime) {
		delete(ReaderContract.getWhereForLog(apiType, page, readTime));
	}

	public void deleteLogsByPair(final String apiType, final String bid) {
		delete(ReaderContract.getWhereForPair(apiType, bid));
	}

	public void deleteLogsOfUser(final String uid) {
		delete(ReaderContract.getWherePairs(uid));
	}

	public void logSession(final String bid, final int apiType, final int stage, final long amount) {
		// The current time is stored as a UTC ISO string with milliseconds, and the amount goes in
		// the duration column with page 0.
		final String time = DateUtils.formatIsoMillisUtc(System.currentTimeMillis());
		insertLog(bid, apiType, stage, 0, amount, time);
	}

	public void logPageRead(final String bid, final int apiType, final int page, final long duration, final String time) {
		insertLog(bid, apiType, defaultStage, page, duration, time);
	}

	public void logStage(final String bid, final int apiType, final int stage, final String time) {
		// A stage marker row with page 0 and duration 0.
		insertLog(bid, apiType, stage, 0, 0L, time);
	}

	public ArrayList<ReadingLog> getLogsOfUser(final String uid) {
		return queryLogs(ReaderContract.getWherePairs(uid));
	}

	public ArrayList<ReadingLog> getLogsOfUserAndType(final String uid, final int apiType) {
		return queryLogs(ReaderContract.getWhereAccess(uid, apiType));
	}

}
