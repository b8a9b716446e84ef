/*
 * Parcels one usage example: an id and index plus the example text ex and a second text tex. Two
 * ints then two strings are written, and the constructor reached through CREATOR reads them in the
 * same order.
 */
package com.zalrolix.word;

import android.os.Parcel;
import android.os.Parcelable;

public class EntryExample implements Parcelable {
    public int id;
    public int idx;
    public String ex;   //example
    public String tex;

    protected EntryExample(Parcel in) {
        id = in.readInt();
        idx = in.readInt();
        ex = in.readString();
        tex = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep in step with the constructor: ints first, then ex before tex.
        dest.writeInt(id);
        dest.writeInt(idx);
        dest.writeString(ex);
        dest.writeString(tex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EntryExample> CREATOR = new Creator<EntryExample>() {
        @Override
        public EntryExample createFromParcel(Parcel in) {
            return new EntryExample(in);
        }

        @Override
        public EntryExample[] newArray(int size) {
            return new EntryExample[size];
        }
    };
}
