/*
 * Serializes a list to a JSON array string with a default Gson instance.
 */
package com.zalrolix.util2;

import java.util.ArrayList;
import java.util.List;

public class JsonUtils {

    public static String toJson(List<?> items) {
        return new com.google.gson.GsonBuilder().create().toJson(items, new com.google.gson.reflect.TypeToken<ArrayList<?>>(){}.getType());
    }

}
