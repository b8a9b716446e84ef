package com.zalrolix.util2;

import java.util.ArrayList;
import java.util.List;

public class JsonUtils {

    /**
     * Builds the readingData list for each batch upload.
     */
    public static String toJson(List<?> items) {
        return new c.a.c.g().d().z(items, new c.a.c.b0.a_2<ArrayList<?>>(){}.f());
    }

}
