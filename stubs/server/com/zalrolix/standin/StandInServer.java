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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's servers (the gate API, the dictionary, the game server and the cms),
 * which can't be had here. It runs on the JDK's HTTP server on 127.0.0.1, on the port of the
 * app's {@code server_url} string (src/main/res/values/strings.xml), and does the work of each
 * endpoint the app calls on the data in stubs/data. Each area of the API is one class; a request
 * goes to the first area that answers it.
 */
public class StandInServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** Every area answers with the data below; what they change lives as long as the server. */
    interface Area {
        /** Answers the call if it is this area's, through call.json/bytes. */
        void handle(Call call) throws IOException;
    }

    private final HttpServer http;
    final File data;
    final String baseUrl;
    final JsonArray users;
    final Map<String, JsonObject> books = new LinkedHashMap<>();
    /** access key -> user */
    final Map<String, JsonObject> sessions = new HashMap<>();
    /** access key -> when it stops being accepted (ms); -Dstandin.keySeconds sets the lifetime */
    private final Map<String, Long> keyExpiry = new HashMap<>();
    /** user id + "/" + bid -> the sentences the user recorded of that book, as the app lists them */
    final Map<String, JsonArray> recordings = new HashMap<>();
    /** what the app sent, as "METHOD path params", in order */
    private final List<String> received = new ArrayList<>();
    /** areas open to anyone, then those that need the user of a valid access key */
    private final List<Area> open = new ArrayList<>();
    private final List<Area> signedIn = new ArrayList<>();
    /** the study records, which the book lists show as each book's stage badges */
    StudyArea study;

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
        users = read("users.json").getAsJsonArray();
        for (JsonElement user : users) {
            if (user.getAsJsonObject().has("accessKey")) {
                // a partner's key comes from the partner, in its deep links
                addSession(user.getAsJsonObject().get("accessKey").getAsString(), user.getAsJsonObject());
            }
        }
        for (JsonElement book : read("books.json").getAsJsonArray()) {
            JsonObject b = book.getAsJsonObject();
            books.put(b.get("bid").getAsString(), b);
        }
        AuthArea auth = new AuthArea(this);
        open.add(this::files);
        open.add(auth::handleOpen);
        open.add(new GameArea(this));
        open.add(new DictionaryArea(this));
        WordArea words = new WordArea(this);
        open.add(words::sentences);
        signedIn.add(auth);
        signedIn.add(new BookArea(this));
        study = new StudyArea(this);
        signedIn.add(study);
        signedIn.add(words);
        signedIn.add(new RecordingArea(this));
        URI uri = URI.create(this.baseUrl);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
        http.createContext("/", this::handle);
    }

    void addSession(String key, JsonObject user) {
        sessions.put(key, user);
        keyExpiry.put(key, System.currentTimeMillis() + Long.getLong("standin.keySeconds", 3600) * 1000);
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    /** A copy whose "{server}/" in string values is this server's address. */
    JsonObject resolved(JsonObject record) {
        JsonObject copy = record.deepCopy();
        for (Map.Entry<String, JsonElement> field : copy.entrySet()) {
            if (field.getValue().isJsonPrimitive() && field.getValue().getAsJsonPrimitive().isString()) {
                field.setValue(GSON.toJsonTree(field.getValue().getAsString().replace("{server}/", baseUrl)));
            }
        }
        return copy;
    }

    // ----- routing -----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange, exchange.getRequestBody().readAllBytes());
            synchronized (this) {
                received.add(call.method + " " + call.path + " " + call.params);
                for (Area area : open) {
                    area.handle(call);
                    if (call.answered()) return;
                }
                String key = call.param("accessKey");
                call.user = keyExpiry.getOrDefault(key, 0L) > System.currentTimeMillis() ? sessions.get(key) : null;
                if (call.user == null) {
                    call.json(401, Call.error(401, "The access key is not valid"));
                    return;
                }
                for (Area area : signedIn) {
                    area.handle(call);
                    if (call.answered()) return;
                }
                call.json(404, Call.error(404, "no endpoint " + call.method + " " + call.path));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Files of stubs/data, and folders of it zipped on request (book packages, game assets). */
    private void files(Call call) throws IOException {
        if (call.path.startsWith("files/")) {
            File file = new File(data, call.path.substring("files/".length()));
            if (file.isFile() && file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
                call.bytes(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                call.json(404, Call.error(404, "no file"));
            }
        } else if (call.path.endsWith(".zip") && (call.path.startsWith("packages/") || call.path.startsWith("games/"))) {
            String folder = call.path.substring(0, call.path.length() - 4);
            zip(call, new File(data, folder.startsWith("packages/") ? "books/" + folder.substring(9) : folder));
        }
    }

    private void zip(Call call, File folder) throws IOException {
        if (!folder.isDirectory()) {
            call.json(404, Call.error(404, "no package"));
            return;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buffer)) {
            addToZip(zip, folder, "");
        }
        call.bytes(200, "application/zip", buffer.toByteArray());
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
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
