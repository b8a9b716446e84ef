/*
 * Holds a group_idx-indexed set of EntryList rows with sd text; unlike its sibling word types it
 * is not Parcelable.
 */
package com.zalrolix.word;

import java.util.List;

public class EntrySd {
    public int id;
    public int dict_id;
    public int group_idx;
    public int idx;
    public String sd;
    public String tbl;
    public List<EntryList> entryList;
}
