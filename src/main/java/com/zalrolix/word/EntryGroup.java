/*
 * Parcels one group of an entry: ids, an index, the label it, a tbl string and its EntryList rows.
 * The constructor reads fields in exactly the order writeToParcel writes them, and the EntryList
 * items are rebuilt through their own CREATOR using the class loader.
 */
package com.zalrolix.word;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class EntryGroup implements Parcelable {
    public int id;
    public int dict_id;
    public int idx;
    public String it;   //type label shown above the group
    public String tbl;
    public List<EntryList> entryList;

    protected EntryGroup(Parcel in) {
        id = in.readInt();
        dict_id = in.readInt();
        idx = in.readInt();
        it = in.readString();
        tbl = in.readString();
        // On a ClassCastException the trace is printed and entryList stays null, which
        // DictionaryEntryHolder treats as a group with no rows.
        try {
            entryList = in.readArrayList(EntryList.class.getClassLoader());
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(dict_id);
        dest.writeInt(idx);
        dest.writeString(it);
        dest.writeString(tbl);
        dest.writeList(entryList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EntryGroup> CREATOR = new Creator<EntryGroup>() {
        @Override
        public EntryGroup createFromParcel(Parcel in) {
            return new EntryGroup(in);
        }

        @Override
        public EntryGroup[] newArray(int size) {
            return new EntryGroup[size];
        }
    };
}
