package com.zalrolix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The game server: which game assets the asked books have (stubs/data/games.json). */
class GameArea implements StandInServer.Area {

    private final StandInServer server;

    GameArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(Call call) throws IOException {
        if (call.is("GET", "api/content/details")) {
            call.json(200, games(call.param("bids")));
        }
    }

    /** Every engine and theme, and the contents whose id is one of the bids. */
    private JsonObject games(String bids) throws IOException {
        JsonObject all = server.read("games.json").getAsJsonObject();
        Set<String> wanted = new HashSet<>(Arrays.asList(String.valueOf(bids).split(",")));
        JsonArray contents = new JsonArray();
        for (JsonElement content : all.getAsJsonArray("contents")) {
            if (wanted.contains(content.getAsJsonObject().get("id").getAsString())) contents.add(server.resolved(content.getAsJsonObject()));
        }
        JsonObject data = new JsonObject();
        data.add("engines", resolvedAll(all.getAsJsonArray("engines")));
        data.add("themes", resolvedAll(all.getAsJsonArray("themes")));
        data.add("contents", contents);
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "true");
        answer.add("data", data);
        return answer;
    }

    private JsonArray resolvedAll(JsonArray list) {
        JsonArray copy = new JsonArray();
        for (JsonElement element : list) copy.add(server.resolved(element.getAsJsonObject()));
        return copy;
    }
}
