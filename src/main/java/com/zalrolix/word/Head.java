/*
 * Parcels a subheading carrying Entry's headword strings except pls, plus an index. idx is written
 * and read first, ahead of the five strings and unlike the field declaration order, and both sides
 * keep that sequence.
 */
package com.zalrolix.word;

import android.os.Parcel;
import android.os.Parcelable;

public class Head implements Parcelable {
    public String head;
    public String prefix;
    public String pron;
    public String type;
    public String postfix;
    public int idx;

    protected Head(Parcel in){
        idx = in.readInt();
        head = in.readString();
        prefix = in.readString();
        pron = in.readString();
        type = in.readString();
        postfix = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Because idx leads here, the constructor reads it first too; reordering only one side
        // would misassign every string after it.
        dest.writeInt(idx);
        dest.writeString(head);
        dest.writeString(prefix);
        dest.writeString(pron);
        dest.writeString(type);
        dest.writeString(postfix);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Head> CREATOR = new Creator<Head>() {
        @Override
        public Head createFromParcel(Parcel in) {
            return new Head(in);
        }

        @Override
        public Head[] newArray(int size) {
            return new Head[size];
        }
    };
}
