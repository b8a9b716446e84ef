/*
 * Parcels one numbered sense within a group: five int ids and indexes, the number string no, the
 * name ng, a tbl string and its examples. writeToParcel and the constructor share a single field
 * order, and each EntryExample is restored through its own CREATOR.
 */
package com.zalrolix.word;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class EntryList implements Parcelable {
    public int id;
    public int dict_id;
    public int group_idx;
    public int sd_idx;
    public int idx;
    public String no;
    public String ng;       // entry name
    public String tbl;
    public List<EntryExample> examples;

    protected EntryList(Parcel in) {
        id = in.readInt();
        dict_id = in.readInt();
        group_idx = in.readInt();
        sd_idx = in.readInt();
        idx = in.readInt();
        no = in.readString();
        ng = in.readString();
        tbl = in.readString();
        // A ClassCastException here leaves examples null, so the entry holder shows only the name
        // ng for this sense.
        try {
            examples = in.readArrayList(EntryExample.class.getClassLoader());
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any added field must be written here and read in the constructor at the same position,
        // or every later value lands in the wrong field.
        dest.writeInt(id);
        dest.writeInt(dict_id);
        dest.writeInt(group_idx);
        dest.writeInt(sd_idx);
        dest.writeInt(idx);
        dest.writeString(no);
        dest.writeString(ng);
        dest.writeString(tbl);
        dest.writeList(examples);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EntryList> CREATOR = new Creator<EntryList>() {
        @Override
        public EntryList createFromParcel(Parcel in) {
            return new EntryList(in);
        }

        @Override
        public EntryList[] newArray(int size) {
            return new EntryList[size];
        }
    };
}
