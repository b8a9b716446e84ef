package com.zalrolix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The user's saved words (My Words, and each book's words), kept in memory and seeded from
 * words.json; and the example sentences of a word, found in the books' text (sentences.json).
 */
class WordArea implements StandInServer.Area {

    /** what the app's word detail checks for a word the user already has */
    private static final int ALREADY_ADDED = 702;
    /** the bid a word added outside a book is saved under */
    private static final String NO_BOOK = "empty";

    private final StandInServer server;
    /** user id -> the user's words */
    private final Map<String, JsonArray> words = new HashMap<>();
    /** bid -> the book's sentences, in order */
    private final JsonObject sentences;
    private int lastId;

    WordArea(StandInServer server) throws IOException {
        this.server = server;
        for (Map.Entry<String, JsonElement> user : server.read("words.json").getAsJsonObject().entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonElement word : user.getValue().getAsJsonArray()) {
                list.add(titled(word.getAsJsonObject()));
                lastId = Math.max(lastId, word.getAsJsonObject().get("id").getAsInt());
            }
            words.put(user.getKey(), list);
        }
        sentences = server.read("sentences.json").getAsJsonObject();
    }

    /** The call made without an access key: a word's example sentences. */
    void sentences(Call call) throws IOException {
        if (call.is("GET", "words/sentence")) {
            call.json(200, sentencesOf(call.param("word") == null ? "" : call.param("word").trim()));
        }
    }

    @Override
    public void handle(Call call) throws IOException {
        JsonArray mine = words.computeIfAbsent(call.user.get("id").getAsString(), k -> new JsonArray());
        if (call.is("GET", "words")) {
            call.json(200, list(mine, null));
        } else if (call.is("GET", "words/[^/]+")) {
            call.json(200, list(mine, call.last()));
        } else if (call.is("POST", "words/[^/]+")) {
            add(call, mine, call.last(), call.param("word"));
        } else if (call.is("PUT", "words/learn/\\d+") || call.is("DELETE", "words/learn/\\d+")) {
            JsonObject word = find(mine, call.last());
            if (word == null) {
                call.json(200, Call.error(404, "There is no such word"));
            } else {
                word.addProperty("memory", call.method.equals("PUT") ? 1 : 0);
                call.json(200, Call.ok());
            }
        } else if (call.is("DELETE", "words/\\d+")) {
            JsonObject word = find(mine, call.last());
            if (word == null) {
                call.json(200, Call.error(404, "There is no such word"));
            } else {
                mine.remove(word);
                call.json(200, Call.ok());
            }
        }
    }

    private static JsonObject list(JsonArray mine, String bid) {
        JsonArray list = new JsonArray();
        for (JsonElement word : mine) {
            if (bid == null || bid.equals(word.getAsJsonObject().get("bid").getAsString())) list.add(word);
        }
        JsonObject answer = Call.ok();
        answer.add("words", list);
        answer.addProperty("totalCount", list.size());
        return answer;
    }

    private void add(Call call, JsonArray mine, String bid, String text) throws IOException {
        if (text == null || text.trim().isEmpty()) {
            call.json(200, Call.error(400, "There is no word"));
            return;
        }
        if (!bid.equals(NO_BOOK) && !server.books.containsKey(bid)) {
            call.json(200, Call.error(404, "There is no such book"));
            return;
        }
        for (JsonElement word : mine) {
            if (word.getAsJsonObject().get("word").getAsString().equalsIgnoreCase(text.trim())) {
                call.json(200, Call.error(ALREADY_ADDED, "The word is already in your words"));
                return;
            }
        }
        JsonObject word = new JsonObject();
        word.addProperty("id", ++lastId);
        word.addProperty("memory", 0);
        word.addProperty("word", text.trim());
        word.addProperty("bid", bid);
        word.addProperty("reg_time", System.currentTimeMillis());
        mine.add(titled(word));
        JsonObject answer = Call.ok();
        answer.add("word", word);
        call.json(200, answer);
    }

    /** The word with the title of its book ("" for a word saved outside a book). */
    private JsonObject titled(JsonObject word) {
        JsonObject book = server.books.get(word.get("bid").getAsString());
        word.addProperty("title", book == null ? "" : book.get("title").getAsString());
        return word;
    }

    private static JsonObject find(JsonArray mine, String id) {
        for (JsonElement word : mine) {
            if (word.getAsJsonObject().get("id").getAsString().equals(id)) return word.getAsJsonObject();
        }
        return null;
    }

    /** Every sentence of the books holding the word as a whole word, with its book's titles. */
    private JsonObject sentencesOf(String text) {
        JsonArray found = new JsonArray();
        Pattern whole = Pattern.compile("\\b" + Pattern.quote(text) + "\\b", Pattern.CASE_INSENSITIVE);
        for (Map.Entry<String, JsonElement> book : sentences.entrySet()) {
            JsonObject info = server.books.get(book.getKey());
            JsonArray lines = book.getValue().getAsJsonArray();
            for (int i = 0; !text.isEmpty() && i < lines.size(); i++) {
                if (!whole.matcher(lines.get(i).getAsString()).find()) continue;
                JsonObject sentence = new JsonObject();
                sentence.addProperty("type", 2);
                sentence.addProperty("word", text);
                sentence.addProperty("sent_idx", i + 1);
                sentence.addProperty("audio_path", "");
                sentence.addProperty("sentence", lines.get(i).getAsString());
                sentence.add("book_title", info.get("title"));
                sentence.add("ser_title", info.get("ser_title"));
                sentence.add("lev_title", info.get("lev_title"));
                sentence.addProperty("mdr_targeted", 0);
                found.add(sentence);
            }
        }
        JsonObject answer = Call.ok();
        answer.add("wordSentences", found);
        answer.addProperty("totalCount", found.size());
        return answer;
    }
}
