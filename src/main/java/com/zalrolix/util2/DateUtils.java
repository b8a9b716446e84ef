/*
 * Converts between millisecond timestamps, ISO-8601 text and display strings. formatRelativeTime
 * measures the gap to now with the truncating unit helpers, walks a ladder of range checks from a
 * year down to minutes, and formats with patterns or messages from app resources. Each method
 * builds its own SimpleDateFormat, so no formatter is shared between calls or threads.
 */
package com.zalrolix.util2;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zalrolix.config.AppResources;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats built here without a locale use the device's default one.
 */
@SuppressLint("SimpleDateFormat")
public class DateUtils {

    private static final int MS_PER_SECOND = 1000;
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int MINUTES_PER_HOUR = 60;
    private static final int HOURS_PER_DAY = 24;
    private static final int DAYS_PER_YEAR = 365;

    /**
     * Integer division truncates at each step, so 47 hours gives 1 day.
     */
    private static long toDays(long ms) {
        return (ms / MS_PER_SECOND)
                / SECONDS_PER_MINUTE
                / MINUTES_PER_HOUR
                / HOURS_PER_DAY;
    }

    private static long toHours(long ms) {
        return (ms / MS_PER_SECOND)
                / SECONDS_PER_MINUTE
                / MINUTES_PER_HOUR;
    }

    private static long toMinutes(long ms) {
        return (ms / MS_PER_SECOND)
                / SECONDS_PER_MINUTE;
    }

    private static long toYears(long ms) {
        return (ms / MS_PER_SECOND)
                / SECONDS_PER_MINUTE
                / MINUTES_PER_HOUR
                / HOURS_PER_DAY
                / DAYS_PER_YEAR;
    }

    private static boolean isOverOneYear(long diffMs) {
        return toYears(diffMs) >= 1;
    }

    /**
     * Two or more whole days; with truncation that starts at 48 hours, right where isYesterday's
     * range ends.
     */
    private static boolean isDaysAgo(long diffMs) {
        return toDays(diffMs) >= 2;
    }

    private static boolean isYesterday(long diffMs) {
        long hours = toHours(diffMs);
        return (hours >= 24 && hours < 48);
    }

    private static boolean isHoursAgo(long diffMs) {
        long hours = toHours(diffMs);
        return (hours >= 1 && hours < 24);
    }

    /**
     * Only 6 to 59 whole minutes count here.
     */
    private static boolean isMinutesAgo(long diffMs) {
        long minutes = toMinutes(diffMs);
        return (minutes >= 6 && minutes < 60);
    }

    private static String formatShortDate(Context context, long localTs) {
        Date d = new Date();
        d.setTime(localTs);
        return new SimpleDateFormat(context.getString(AppResources.Strings.shortDateFormat)).format(d);
    }

    private static String formatMediumDate(Context context, long localTs) {
        Date d = new Date();
        d.setTime(localTs);
        return new SimpleDateFormat(context.getString(AppResources.Strings.mediumDateFormat)).format(d);
    }

    private static String formatLongDate(Context context, long localTs) {
        Date d = new Date();
        d.setTime(localTs);
        return new SimpleDateFormat(context.getString(AppResources.Strings.longDateFormat)).format(d);
    }

    public static String formatRelativeTime(Context context, long localTs) {

        long nowMs = System.currentTimeMillis();
        long diffMs = nowMs - localTs;
        String formattedTime;

        // Checks run from the longest span down, and each later range relies on the earlier ones
        // failing; a 30-hour gap fails the year and days checks and lands on yesterday.
        if (isOverOneYear(diffMs)) {
            formattedTime = formatMediumDate(context, localTs);
        } else if (isDaysAgo(diffMs)) {
            formattedTime = formatLongDate(context, localTs);
        } else if (isYesterday(diffMs)) {
            formattedTime = context.getString(AppResources.Strings.yesterdayAt, formatShortDate(context, localTs));
        } else if (isHoursAgo(diffMs)) {
            // Exactly one whole hour picks the singular message: a 90-minute gap truncates to 1
            // and uses hourAgo.
            if (toHours(diffMs) > 1) {
                formattedTime = context.getString(AppResources.Strings.hoursAgo, toHours(diffMs));
            } else {
                formattedTime = context.getString(AppResources.Strings.hourAgo, toHours(diffMs));
            }
        } else if (isMinutesAgo(diffMs)) {
            formattedTime = context.getString(AppResources.Strings.minutesAgo, toMinutes(diffMs));
        } else {
            // Reached for gaps under 6 minutes and for timestamps in the future, whose negative
            // gap fails every range.
            formattedTime = context.getString(AppResources.Strings.justNow);
        }

        return formattedTime;
    }

    public static long parseIsoToMillis(String iso) {
        // The Z is a quoted literal, so the text is read as local time in the default zone, not as
        // UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        long millis = 0;
        try {
            long date = dateFormat.parse(iso).getTime();
            // The default zone's offset at that instant is then added, so with an offset of +1
            // hour the result is 3,600,000 ms past the parsed instant; failed parsing returns 0.
            int offsetFromUtc = TimeZone.getDefault().getOffset(date);
            millis = date + offsetFromUtc;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    /**
     * Parsing and formatting both use the default zone, so the date fields carry over unchanged.
     * Text that can't be parsed gives an empty string.
     */
    public static String formatDotDate(String isoDate) {
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date date = null;
        try {
            date = iso8601Format.parse(isoDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        SimpleDateFormat dotFormat = new SimpleDateFormat("yyyy.MM.dd");
        return dotFormat.format(date);
    }

    public static String toIsoUtc(long localTimestamp) {
        // Takes seconds, not milliseconds: an input of 1 becomes 1000 ms and prints
        // 1970-01-01T00:00:01.000Z.
        SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormatUtc.format(new Date(localTimestamp * 1000));
    }

    public static String formatIsoDate(long localTimestamp) {
        Date d = new Date();
        d.setTime(localTimestamp);

        // Uses the default zone, so the day shown is the local calendar day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(d);
    }

    public static String formatIsoMillisUtc(long localTimeStamp) {
        // Takes milliseconds, unlike toIsoUtc; 1000 here prints the same 1970-01-01T00:00:01.000Z.
        SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateFormatUtc.format(new Date(localTimeStamp));
        return date;
    }

    public static String monthAbbreviation(int month) {

        // Only 1 through 12 pass.
        if (month < 1 || month > 12) return "";

        String monthAbbreviation = "";
        try {

            Calendar calendar = Calendar.getInstance();
            // Pin the day so that short months do not roll over
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Calendar months are zero-based, so month 1 sets January.
            calendar.set(Calendar.MONTH, month - 1);
            SimpleDateFormat monthDate = new SimpleDateFormat("MMM", Locale.ENGLISH);
            monthDate.setCalendar(calendar);
            monthAbbreviation = monthDate.format(calendar.getTime());
            // English MMM output is upper-cased, so month 3 gives MAR; any exception leaves the
            // empty string.
            monthAbbreviation = monthAbbreviation.toUpperCase();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return monthAbbreviation;
    }

    /**
     * Text that can't be parsed gives an empty string.
     */
    public static String formatDotDateTime(String isoDate) {
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date date = null;
        try {
            date = iso8601Format.parse(isoDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        // HH is the 24-hour clock, so 15:30 prints as 15:30.
        SimpleDateFormat dotFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        // Formatting also uses the default zone, so the fields read in come out unchanged.
        return dotFormat.format(date);
    }
}
