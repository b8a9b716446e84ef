/*
 * Dictionary lookup body; unlike most responses here, it has no code field.
 */
package com.zalrolix.rest.response;

import com.zalrolix.word.Entry;

import java.util.ArrayList;

public class DictionaryResponse {
    public ArrayList<Entry> result;
}
