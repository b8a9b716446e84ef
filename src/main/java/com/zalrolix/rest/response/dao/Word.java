/*
 * Holds a saved vocabulary word with its memory value, book id, title and registration time, and
 * passes it between Android components as a Parcelable.
 */
package com.zalrolix.rest.response.dao;

import android.os.Parcel;
import android.os.Parcelable;

public class Word implements Parcelable {

    public int id;
    public int memory;
    public String word;
    public String bid;
    public String title;
    public long reg_time;

    public Word() {

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id, memory, word, bid and title in the order the Parcel constructor reads them;
        // reg_time is not written, so it is 0 after unparceling.
        dest.writeInt(this.id);
        dest.writeInt(this.memory);
        dest.writeString(this.word);
        dest.writeString(this.bid);
        dest.writeString(this.title);
    }

    protected Word(Parcel in) {
        this.id = in.readInt();
        this.memory = in.readInt();
        this.word = in.readString();
        this.bid = in.readString();
        this.title = in.readString();
    }

    public static final Creator<Word> CREATOR = new Creator<Word>() {
        @Override
        public Word createFromParcel(Parcel source) {
            return new Word(source);
        }

        @Override
        public Word[] newArray(int size) {
            return new Word[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
