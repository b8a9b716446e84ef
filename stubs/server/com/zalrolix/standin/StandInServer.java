package com.zalrolix.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's servers (the gate API, the dictionary, the game server and the cms),
 * which can't be had here. It runs on the JDK's HTTP server on 127.0.0.1, on the port of the
 * app's {@code server_url} string (src/main/res/values/strings.xml), and does the work of each
 * endpoint the app calls on the data in stubs/data: it checks passwords, hands out access keys,
 * lists each user's books, zips book packages and stores what the app sends.
 */
public class StandInServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer http;
    private final File data;
    private final String baseUrl;
    private final JsonArray users;
    private final Map<String, JsonObject> books = new LinkedHashMap<>();
    /** access key -> user */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** user id -> the study records the app sent for that user */
    private final Map<String, List<String>> studyLog = new HashMap<>();
    /** what the app sent, per endpoint, for the tests and the log */
    private final List<String> received = new ArrayList<>();

    public static StandInServer start() throws IOException {
        return start(new File(System.getProperty("standin.data", "stubs/data")));
    }

    public static StandInServer start(File data) throws IOException {
        StandInServer server = new StandInServer(data, serverUrl());
        server.http.start();
        return server;
    }

    /** The app's server_url resource: the one place where the port is set. */
    static String serverUrl() throws IOException {
        String strings = new String(Files.readAllBytes(new File(System.getProperty("standin.strings",
                "src/main/res/values/strings.xml")).toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<string name=\"server_url\"[^>]*>([^<]+)</string>").matcher(strings);
        if (!m.find()) throw new IOException("no server_url string");
        return m.group(1).trim();
    }

    private StandInServer(File data, String baseUrl) throws IOException {
        this.data = data;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        java.net.URI uri = java.net.URI.create(this.baseUrl);
        users = read("users.json").getAsJsonArray();
        for (JsonElement user : users) {
            if (user.getAsJsonObject().has("accessKey")) {
                // a partner's key comes from the partner, in its deep links
                sessions.put(user.getAsJsonObject().get("accessKey").getAsString(), user.getAsJsonObject());
            }
        }
        for (JsonElement book : read("books.json").getAsJsonArray()) {
            JsonObject b = book.getAsJsonObject();
            books.put(b.get("bid").getAsString(), b);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
        http.createContext("/", this::handle);
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<String> studyLog(String userId) {
        return new ArrayList<>(studyLog.getOrDefault(userId, new ArrayList<>()));
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    // ----- routing -----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? form(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
            Map<String, String> params = new HashMap<>(query);
            params.putAll(form);
            synchronized (this) {
                received.add(method + " " + path + " " + params);
            }
            route(exchange, method, path, params);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, error(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> p) throws IOException {
        if (path.startsWith("files/")) {
            file(exchange, new File(data, path.substring("files/".length())));
            return;
        }
        if (path.startsWith("packages/") && path.endsWith(".zip")) {
            zip(exchange, new File(data, "books/" + path.substring("packages/".length(), path.length() - 4)));
            return;
        }
        if (path.startsWith("games/") && path.endsWith(".zip")) {
            zip(exchange, new File(data, path.substring(0, path.length() - 4)));
            return;
        }
        switch (path) {
            case "api/content/details":
                send(exchange, 200, games(p.get("bids")));
                return;
            case "authenticate/cdi":
                send(exchange, 200, login(p, "CDI", p.get("password")));
                return;
            case "authenticate/general":
                send(exchange, 200, login(p, p.get("clientId"), p.get("password")));
                return;
            default:
                break;
        }
        JsonObject user = sessions.get(p.get("accessKey"));
        if (user == null) {
            send(exchange, 401, error(401, "The access key is not valid"));
            return;
        }
        switch (path) {
            case "auth/userinfo":
                send(exchange, 200, userInfo(user, p.get("accessKey")));
                return;
            case "auth/logout":
                sessions.remove(p.get("accessKey"));
                send(exchange, 200, ok());
                return;
            case "books":
                send(exchange, 200, bookList(user, p.get("bid")));
                return;
            default:
                break;
        }
        if (method.equals("POST") && path.matches("(mdr|mdr/read|mdr/read/page|books/access|books/star)/[^/]+")) {
            // study records: kept per user, in the order they came
            synchronized (this) {
                studyLog.computeIfAbsent(user.get("id").getAsString(), k -> new ArrayList<>()).add(path + " " + p);
            }
            send(exchange, 200, ok());
            return;
        }
        switch (path) {
            default:
                send(exchange, 404, error(404, "no endpoint " + method + " " + path));
        }
    }

    // ----- endpoints -----

    private JsonObject findUser(String login, String clientId) {
        for (JsonElement u : users) {
            JsonObject user = u.getAsJsonObject();
            if (user.get("login").getAsString().equalsIgnoreCase(login)
                    && user.get("client_id").getAsString().equalsIgnoreCase(clientId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The store client sends the password itself; the general clients send its SHA-512 as
     * upper-case hex.
     */
    /**
     * The game assets (stubs/data/games.json) for the asked books: every engine and theme, and the
     * contents whose id is one of the bids.
     */
    private JsonObject games(String bids) throws IOException {
        JsonObject all = resolved(read("games.json").getAsJsonObject());
        java.util.Set<String> wanted = new java.util.HashSet<>(java.util.Arrays.asList(String.valueOf(bids).split(",")));
        JsonArray contents = new JsonArray();
        for (JsonElement content : all.getAsJsonArray("contents")) {
            if (wanted.contains(content.getAsJsonObject().get("id").getAsString())) contents.add(resolved(content.getAsJsonObject()));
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
        for (JsonElement element : list) copy.add(resolved(element.getAsJsonObject()));
        return copy;
    }

    private JsonObject login(Map<String, String> p, String clientId, String password) {
        JsonObject user = clientId == null ? null : findUser(String.valueOf(p.get("userId")), clientId);
        if (user == null || password == null) {
            return error(400, "There is no such user for this client");
        }
        String stored = user.get("password").getAsString();
        boolean match = "CDI".equalsIgnoreCase(clientId) ? password.equals(stored) : password.equalsIgnoreCase(sha512(stored));
        if (!match) {
            return error(400, "The password is not correct");
        }
        String key = UUID.randomUUID().toString();
        sessions.put(key, user);
        JsonObject answer = ok();
        answer.addProperty("accessKey", key);
        answer.addProperty("jwt", jwt(user));
        return answer;
    }

    private JsonObject userInfo(JsonObject user, String accessKey) {
        JsonObject profile = new JsonObject();
        JsonObject record = resolved(user);
        for (String field : new String[]{"id", "phone", "name", "profile_img", "default_group_idx", "cdi_store", "brand", "client_id"}) {
            profile.add(field, record.get(field));
        }
        JsonObject answer = ok();
        answer.add("user", profile);
        answer.add("cdi_store", record.get("cdi_store"));
        answer.addProperty("accessKey", accessKey);
        return answer;
    }

    /** The user's books and expired books from the catalog, with the categories they fall in. */
    private JsonObject bookList(JsonObject user, String onlyBid) {
        JsonArray list = new JsonArray();
        JsonArray expired = new JsonArray();
        for (JsonElement bid : user.getAsJsonArray("books")) {
            if (onlyBid == null || onlyBid.equals(bid.getAsString())) list.add(book(bid.getAsString(), false));
        }
        if (user.has("expired")) {
            for (JsonElement bid : user.getAsJsonArray("expired")) {
                if (onlyBid == null || onlyBid.equals(bid.getAsString())) expired.add(book(bid.getAsString(), true));
            }
        }
        JsonObject answer = ok();
        answer.add("books", list);
        answer.add("expires", expired);
        answer.add("filter", categories(list));
        answer.addProperty("totalCount", list.size());
        answer.addProperty("filterType", 2);
        return answer;
    }

    private JsonObject book(String bid, boolean expired) {
        JsonObject book = resolved(books.get(bid));
        book.addProperty("expired", expired);
        return book;
    }

    /** A copy whose "{server}/" in string values is this server's address. */
    private JsonObject resolved(JsonObject record) {
        JsonObject copy = record.deepCopy();
        for (Map.Entry<String, JsonElement> field : copy.entrySet()) {
            if (field.getValue().isJsonPrimitive() && field.getValue().getAsJsonPrimitive().isString()) {
                field.setValue(GSON.toJsonTree(field.getValue().getAsString().replace("{server}/", baseUrl)));
            }
        }
        return copy;
    }

    /**
     * The category tree of filter type 2, as the shelf filters it: group (the book's groups, titled
     * by cat_title) > term (its terms, titled by lev_title) > series, each counting the user's books.
     */
    private JsonArray categories(JsonArray list) {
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

    private static JsonObject child(JsonObject parent, int idx, String title) {
        JsonArray subs = parent.getAsJsonArray("subList");
        for (JsonElement sub : subs) {
            if (sub.getAsJsonObject().get("idx").getAsInt() == idx) {
                JsonObject found = sub.getAsJsonObject();
                found.addProperty("bookCount", found.get("bookCount").getAsInt() + 1);
                return found;
            }
        }
        JsonObject made = category(idx, title);
        made.addProperty("bookCount", 1);
        subs.add(made);
        return made;
    }

    // ----- helpers -----

    private String jwt(JsonObject user) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", user.get("login").getAsString());
        claims.addProperty("iss", "standin");
        claims.addProperty("iat", now);
        claims.addProperty("nbf", now + 3600);
        claims.addProperty("exp", now + 7200);
        claims.add("member_id", user.get("id"));
        claims.add("member_name", user.get("name"));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.addProperty("message", "OK");
        return answer;
    }

    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
            send(exchange, 404, error(404, "no file"));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /** A book's package: the files of its folder in stubs/data/books, zipped as they lie. */
    private void zip(HttpExchange exchange, File folder) throws IOException {
        if (!folder.isDirectory()) {
            send(exchange, 404, error(404, "no package"));
            return;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buffer)) {
            addToZip(zip, folder, "");
        }
        send(exchange, 200, "application/zip", buffer.toByteArray());
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
