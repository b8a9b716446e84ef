/*
 * Describes a series entry with an id, difficulty, title and book count, and passes it between
 * Android components as a Parcelable. Fixed ids, difficulty values and titles mark special
 * entries, and the public constructor turns folderble off for a title equal to SAMPLE.
 */
package com.zalrolix.rest.response.dao;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class Series implements Parcelable {
    public int id;
    public int difficult;
    public String title;
    public int count;

    public boolean folderble;

    public static final int ID_ALL = 65921;
    public static final int ID_BACKDOOR = -2108899019;
    public static final int ID_EXPIRED = -1864571711;

    /**
     * Integer.MIN_VALUE and Integer.MAX_VALUE are the extremes of int, so these values compare
     * below or above any other difficulty.
     */
    public static final int ALL_DIFFICULT = Integer.MIN_VALUE;
    public static final int BACKDOOR_DIFFICULT = Integer.MAX_VALUE;
    public static final int EXPIRED_DIFFICULT = Integer.MAX_VALUE;

    public static final String ALL = "All";
    public static final String BACKDOOR = "Backdoor";
    public static final String EXPIRED = "\uB9CC\uB8CC\uB41C \uCC45";
    public static final String SAMPLE = "Sample Book";

    public Series(String title, int id, int difficult, int count, boolean folderble) {
        this.title = title;
        this.id = id;
        this.difficult = difficult;
        this.count = count;
        this.folderble = folderble;
        // Checked after the assignments so that it overrides the folderble argument; calling
        // equals on the constant also handles a null title.
        if (SAMPLE.equals(title)) {
            this.folderble = false;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "bookCount=%d , id=%d, difficult=%d, title=%s",
                count, id, difficult, title);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes folderble as one byte, then count, id, difficult and title; the Parcel
        // constructor must read them in exactly this order.
        dest.writeByte(this.folderble ? (byte) 1 : (byte) 0);
        dest.writeInt(this.count);
        dest.writeInt(this.id);
        dest.writeInt(this.difficult);
        dest.writeString(this.title);
    }

    protected Series(Parcel in) {
        // A nonzero byte reads as true, which matches the 1 or 0 written in writeToParcel.
        this.folderble = in.readByte() != 0;
        this.count = in.readInt();
        this.id = in.readInt();
        this.difficult = in.readInt();
        this.title = in.readString();
    }

    public static final Creator<Series> CREATOR = new Creator<Series>() {
        @Override
        public Series createFromParcel(Parcel source) {
            return new Series(source);
        }

        @Override
        public Series[] newArray(int size) {
            return new Series[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
