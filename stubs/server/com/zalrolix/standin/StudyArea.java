package com.zalrolix.standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Study records the app sends: stage results, access, reading time, stars and page logs. */
class StudyArea implements StandInServer.Area {

    /** user id -> the study records the app sent for that user, in order */
    private final Map<String, List<String>> records = new HashMap<>();

    private final StandInServer server;

    StudyArea(StandInServer server) {
        this.server = server;
    }

    /** The book record with the stages the user has passed (the mdr/{bid} results received) set done. */
    JsonObject withStages(JsonObject user, JsonObject book) {
        String prefix = "mdr/" + book.get("bid").getAsString() + " ";
        for (String record : records.getOrDefault(user.get("id").getAsString(), new ArrayList<>())) {
            Matcher stage = Pattern.compile("[{ ]stage=([1-5])[,}]").matcher(record);
            if (record.startsWith(prefix) && stage.find()) {
                book.addProperty("s" + stage.group(1) + "c", 1);
            }
        }
        return book;
    }

    @Override
    public void handle(Call call) throws IOException {
        if (call.is("POST", "(mdr|mdr/read|mdr/read/page|books/access|books/star)/[^/]+")) {
            records.computeIfAbsent(call.user.get("id").getAsString(), k -> new ArrayList<>())
                    .add(call.path + " " + call.params);
            call.json(200, Call.ok());
        } else if (call.is("DELETE", "mdr/[^/]+") && "4".equals(call.param("target"))) {
            // target 4, the speaking stage: the user's recordings of the book are cleared
            server.recordings.remove(call.user.get("id").getAsString() + "/" + call.last());
            call.json(200, Call.ok());
        }
    }
}
