package com.zalrolix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/** The dictionary: looks a word up by its head word or one of its forms (subhead). */
class DictionaryArea implements StandInServer.Area {

    private final JsonArray entries;

    DictionaryArea(StandInServer server) throws IOException {
        entries = server.read("dictionary.json").getAsJsonArray();
    }

    @Override
    public void handle(Call call) throws IOException {
        if (call.is("GET", "search/json")) {
            JsonObject answer = new JsonObject();
            answer.add("result", find(call.param("q") == null ? "" : call.param("q").trim()));
            call.json(200, answer);
        }
    }

    /** The entries whose head word or one of whose forms is q; a word it lacks gives none. */
    private JsonArray find(String q) {
        JsonArray found = new JsonArray();
        for (JsonElement element : entries) {
            JsonObject entry = element.getAsJsonObject();
            boolean match = entry.get("head").getAsString().equalsIgnoreCase(q);
            for (JsonElement form : entry.getAsJsonArray("subhead")) {
                match |= form.getAsJsonObject().get("head").getAsString().equalsIgnoreCase(q);
            }
            if (match) found.add(entry);
        }
        return found;
    }
}
