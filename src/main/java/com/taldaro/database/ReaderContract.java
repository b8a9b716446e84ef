/*
 * Builds SQL WHERE fragments as text for readinglog queries. String values are passed through
 * DatabaseUtils.sqlEscapeString, a null string becomes an IS NULL test, and ints are joined in as
 * digits.
 */
package com.taldaro.database;

import android.database.DatabaseUtils;

/**
 * WHERE clauses over the readinglog table. Each begins with a column name (ReadingLogStore puts
 * "readinglog." in front) and string values are escaped. A null user id matches the rows stored
 * without one.
 */
public final class ReaderContract {

    private ReaderContract() {
    }

    /**
     * A null value needs IS NULL because "column = NULL" is never true in SQL and would match no
     * rows.
     */
    private static String equalsText(String column, String value) {
        if (value == null) {
            return column + " IS NULL";
        }
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
        // O'Neil becomes 'O''Neil'.
        return column + " = " + DatabaseUtils.sqlEscapeString(value);
    }

    /** One log entry: its api type, page and read time (what ReadingLogSender/Uploader pass). */
    public static String getWhereForLog(int apiType, int page, String readTime) {
        // For example, getWhereForLog(2, 5, null) gives "api_type = 2 AND page = 5 AND read_time
        // IS NULL".
        return "api_type = " + apiType + " AND page = " + page
                + " AND " + equalsText("read_time", readTime);
    }

    /** The logs of one book with one api type. */
    public static String getWhereForPair(String apiType, String bid) {
        // apiType arrives as text and is quoted, for example '3'. SQLite's INTEGER affinity on
        // api_type converts such a numeric string before comparing.
        return equalsText("api_type", apiType) + " AND " + equalsText("bid", bid);
    }

    /** All logs of one user (callers pass the current user id). */
    public static String getWherePairs(String uid) {
        return equalsText("uid", uid);
    }

    /** The logs of one user with one api type (ReadingLogUtils passes the user id first). */
    public static String getWhereAccess(String uid, int apiType) {
        // For example, a null uid with apiType 1 gives "uid IS NULL AND api_type = 1".
        return equalsText("uid", uid) + " AND api_type = " + apiType;
    }
}
