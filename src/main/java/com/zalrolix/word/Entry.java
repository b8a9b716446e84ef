/*
 * Carries one dictionary entry across Android Parcels: its headword line (head, prefix, pron, pls,
 * type, postfix), two ints, subheadings and groups. writeToParcel writes two ints, six strings and
 * two lists in a fixed order. The Parcel constructor, reached through CREATOR, reads them back in
 * that same order, and the Head and EntryGroup list items rebuild themselves the same way.
 */
package com.zalrolix.word;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Entry implements Parcelable {
    public int id;
    public int core;
    public String head;
    public String prefix;
    public String pron;
    public String pls;
    public String type;
    public String postfix;
    public List<Head> subhead;
    public List<EntryGroup> group;

    protected Entry(Parcel in) {
        id = in.readInt();
        core = in.readInt();
        head = in.readString();
        prefix = in.readString();
        pron = in.readString();
        pls = in.readString();
        type = in.readString();
        postfix = in.readString();
        // Each list is read with its element type's class loader so the nested Parcelable items
        // can be recreated. On a ClassCastException the trace is printed and whichever list was
        // not yet assigned stays null.
        try {
            subhead = in.readArrayList(Head.class.getClassLoader());
            group = in.readArrayList(EntryGroup.class.getClassLoader());
        } catch(ClassCastException e){
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes must stay in the exact order of the constructor's reads; moving one line shifts
        // every later field into the wrong slot.
        dest.writeInt(id);
        dest.writeInt(core);
        dest.writeString(head);
        dest.writeString(prefix);
        dest.writeString(pron);
        dest.writeString(pls);
        dest.writeString(type);
        dest.writeString(postfix);
        dest.writeList(subhead);
        dest.writeList(group);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Entry> CREATOR = new Creator<Entry>() {
        @Override
        public Entry createFromParcel(Parcel in) {
            return new Entry(in);
        }

        @Override
        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };
}
