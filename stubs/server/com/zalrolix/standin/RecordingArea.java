package com.zalrolix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The speaking stage's recordings: each upload is kept per user and book (a new take of a
 * sentence replaces the earlier one), listed back in the book's detail and played from here.
 */
class RecordingArea implements StandInServer.Area {

    private final StandInServer server;
    /** user id + "/" + bid + "/" + sidx -> the take's audio */
    private final Map<String, byte[]> takes = new HashMap<>();

    RecordingArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(Call call) throws IOException {
        if (call.is("POST", "mdr/pronounce/[^/]+")) {
            upload(call, call.last());
        } else if (call.is("GET", "mdr/pronounce/[^/]+/[0-9]+\\.m4a")) {
            String[] path = call.path.split("/");
            byte[] take = takes.get(call.user.get("id").getAsString() + "/" + path[2] + "/" + path[3].replace(".m4a", ""));
            if (take == null) {
                call.json(404, Call.error(404, "no such recording"));
            } else {
                call.bytes(200, "audio/mp4", take);
            }
        }
    }

    /** Takes a recording of one of the book's speaking sentences (sidx is the sentence's sent_idx). */
    private void upload(Call call, String bid) throws IOException {
        byte[] take = call.files.get("file");
        JsonObject sentence = BookArea.holds(call.user, bid) ? sentence(bid, call.param("sidx")) : null;
        if (sentence == null) {
            call.json(400, Call.error(400, "There is no such sentence to record"));
            return;
        }
        if (take == null || take.length == 0) {
            call.json(400, Call.error(400, "The recording is empty"));
            return;
        }
        String user = call.user.get("id").getAsString();
        takes.put(user + "/" + bid + "/" + call.param("sidx"), take);
        JsonObject record = new JsonObject();
        record.addProperty("bid", bid);
        record.add("sidx", sentence.get("sent_idx"));
        record.addProperty("sound_url", server.baseUrl + "mdr/pronounce/" + bid + "/" + call.param("sidx") + ".m4a");
        record.addProperty("duration", Long.parseLong(call.param("duration")));
        record.add("sentence", sentence.get("sentence"));
        record.addProperty("reg_time", System.currentTimeMillis());
        JsonArray list = server.recordings.computeIfAbsent(user + "/" + bid, k -> new JsonArray());
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getAsJsonObject().get("sidx").equals(record.get("sidx"))) list.remove(i);
        }
        list.add(record);
        JsonObject answer = Call.ok();
        answer.add("sound_url", record.get("sound_url"));
        call.json(200, answer);
    }

    /** The book's keyword whose sentence the speaking stage asks for under this sidx, or null. */
    private JsonObject sentence(String bid, String sidx) throws IOException {
        JsonElement keywords = server.read("keywords.json").getAsJsonObject().get(bid);
        for (JsonElement keyword : keywords == null ? new JsonArray() : keywords.getAsJsonArray()) {
            JsonObject k = keyword.getAsJsonObject();
            if (k.get("mdr_targeted").getAsInt() == 1 && k.get("sent_idx").getAsString().equals(sidx)) return k;
        }
        return null;
    }
}
