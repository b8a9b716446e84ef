/*
 * Holds one reading-log row read from a database cursor and renders it as text.
 */
package com.zalrolix.rest.response.dao;

import android.database.Cursor;

import java.util.Locale;

public class ReadingLog {
    public String bid;
    public int type;
    public int stage;
    public int page;
    public long duration;
    public String read_time;

    /**
     * The cursor must be positioned on a row that has these columns; type comes from the api_type
     * column, and a null cursor leaves every field at its default.
     */
    public ReadingLog(Cursor cursor) {
        if (cursor != null) {
            bid = cursor.getString(cursor.getColumnIndex("bid"));
            type = cursor.getInt(cursor.getColumnIndex("api_type"));
            stage = cursor.getInt(cursor.getColumnIndex("stage"));
            page = cursor.getInt(cursor.getColumnIndex("page"));
            duration = cursor.getLong(cursor.getColumnIndex("duration"));
            read_time = cursor.getString(cursor.getColumnIndex("read_time"));
        }
    }

    @Override
    public String toString() {
        // Locale.US keeps the number formatting the same under every device locale.
        return String.format(Locale.US, "bid=%s , type=%d , stage=%d , page=%d , duration=%s , read_time=%s",
                bid, type, stage, page, duration, read_time);
    }

}
