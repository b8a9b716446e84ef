package com.zalrolix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;

/**
 * The user's bookshelf: the books and expired books the user has, with their categories; and one
 * book's study detail: its keywords and the sentences the user recorded of it.
 */
class BookArea implements StandInServer.Area {

    /** when the licences of expired books ran out (2024-01-01); books.json holds the others' end */
    private static final long EXPIRED_AT = 1704067200000L;

    private final StandInServer server;

    BookArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(Call call) throws IOException {
        if (call.is("GET", "books")) {
            call.json(200, bookList(call.user, call.param("bid")));
        } else if (call.is("GET", "books/[^/]+")) {
            if (holds(call.user, call.last())) {
                call.json(200, detail(call.user, call.last(), call.param("accessKey")));
            } else {
                call.json(404, Call.error(404, "The user has no such book"));
            }
        }
    }

    /** Whether the book is one of the user's books (not an expired one). */
    static boolean holds(JsonObject user, String bid) {
        return user.getAsJsonArray("books").contains(new JsonPrimitive(bid));
    }

    /**
     * The book, its stage marks, its keywords (each with the book's titles) and the user's
     * recordings of its sentences, streamed from this server with the caller's key.
     */
    private JsonObject detail(JsonObject user, String bid, String accessKey) throws IOException {
        JsonObject book = book(bid, false);
        JsonObject study = new JsonObject();
        for (String stage : new String[]{"s1c", "s2c", "s3c", "s4c", "s5c"}) {
            study.add(stage, book.get(stage));
        }
        study.add("mdr", book.get("mdr_support"));
        JsonArray keywords = new JsonArray();
        JsonElement ofBook = server.read("keywords.json").getAsJsonObject().get(bid);
        for (JsonElement keyword : ofBook == null ? new JsonArray() : ofBook.getAsJsonArray()) {
            JsonObject k = server.resolved(keyword.getAsJsonObject());
            k.add("book_title", book.get("title"));
            k.add("ser_title", book.get("ser_title"));
            k.add("lev_title", book.get("lev_title"));
            keywords.add(k);
        }
        JsonArray sentences = new JsonArray();
        for (JsonElement take : server.recordings.getOrDefault(user.get("id").getAsString() + "/" + bid, new JsonArray())) {
            JsonObject sentence = take.getAsJsonObject().deepCopy();
            sentence.addProperty("sound_url", sentence.get("sound_url").getAsString() + "?accessKey=" + accessKey);
            sentences.add(sentence);
        }
        JsonObject answer = Call.ok();
        answer.add("book", book);
        answer.add("study", study);
        answer.add("sentences", sentences);
        answer.add("keywords", keywords);
        answer.addProperty("totalKeyword", keywords.size());
        answer.addProperty("totalSentence", sentences.size());
        return answer;
    }

    private JsonObject bookList(JsonObject user, String onlyBid) {
        JsonArray list = new JsonArray();
        JsonArray expired = new JsonArray();
        for (JsonElement bid : user.getAsJsonArray("books")) {
            if (onlyBid == null || onlyBid.equals(bid.getAsString())) list.add(server.study.withStages(user, book(bid.getAsString(), false)));
        }
        // a store (CDI) user holds licences: the shelf lists their expired books too, locked;
        // other users get them apart, in expires
        boolean licensed = "CDI".equalsIgnoreCase(user.get("client_id").getAsString());
        for (JsonElement bid : user.getAsJsonArray("expired")) {
            if (onlyBid == null || onlyBid.equals(bid.getAsString())) (licensed ? list : expired).add(book(bid.getAsString(), true));
        }
        JsonObject answer = Call.ok();
        answer.add("books", list);
        answer.add("expires", expired);
        answer.add("filter", categories(list));
        answer.addProperty("totalCount", list.size());
        answer.addProperty("filterType", 2);
        return answer;
    }

    JsonObject book(String bid, boolean expired) {
        JsonObject book = server.resolved(server.books.get(bid));
        book.addProperty("expired", expired);
        if (expired) book.addProperty("expire_time", EXPIRED_AT);
        return book;
    }

    /**
     * The category tree of filter type 2, as the shelf filters it: group (the book's groups, titled
     * by cat_title) > term (its terms, titled by lev_title) > series, each counting the user's books.
     */
    private static JsonArray categories(JsonArray list) {
        JsonObject top = category(0, "");
        for (JsonElement element : list) {
            JsonObject book = element.getAsJsonObject();
            for (String group : book.get("groups").getAsString().split(",")) {
                JsonObject root = child(top, Integer.parseInt(group), book.get("cat_title").getAsString());
                for (String term : book.get("terms").getAsString().split(",")) {
                    JsonObject sub = child(root, Integer.parseInt(term), book.get("lev_title").getAsString());
                    child(sub, book.get("ser_idx").getAsInt(), book.get("ser_title").getAsString());
                }
            }
        }
        return top.getAsJsonArray("subList");
    }

    private static JsonObject category(int idx, String title) {
        JsonObject category = new JsonObject();
        category.addProperty("idx", idx);
        category.addProperty("title", title);
        category.addProperty("bookCount", 0);
        category.add("subList", new JsonArray());
        return category;
    }

    /** The child of parent with idx (made if missing), its count raised by one book. */
    private static JsonObject child(JsonObject parent, int idx, String title) {
        JsonObject found = null;
        for (JsonElement sub : parent.getAsJsonArray("subList")) {
            if (sub.getAsJsonObject().get("idx").getAsInt() == idx) found = sub.getAsJsonObject();
        }
        if (found == null) {
            found = category(idx, title);
            parent.getAsJsonArray("subList").add(found);
        }
        found.addProperty("bookCount", found.get("bookCount").getAsInt() + 1);
        return found;
    }
}
