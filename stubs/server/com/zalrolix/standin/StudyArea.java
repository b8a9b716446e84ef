package com.zalrolix.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Study records the app sends: stage results, access, reading time, stars and page logs. */
class StudyArea implements StandInServer.Area {

    /** user id -> the study records the app sent for that user, in order */
    private final Map<String, List<String>> records = new HashMap<>();

    StudyArea(StandInServer server) {
    }

    @Override
    public void handle(Call call) throws IOException {
        if (call.is("POST", "(mdr|mdr/read|mdr/read/page|books/access|books/star)/[^/]+")) {
            records.computeIfAbsent(call.user.get("id").getAsString(), k -> new ArrayList<>())
                    .add(call.path + " " + call.params);
            call.json(200, Call.ok());
        }
    }
}
