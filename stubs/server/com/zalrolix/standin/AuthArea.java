package com.zalrolix.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Sign-in, keys and the user's profile. */
class AuthArea implements StandInServer.Area {

    private final StandInServer server;
    /** the JWTs handed out and not yet refreshed -> their user */
    private final Map<String, JsonObject> tokens = new HashMap<>();
    /** uploaded profile photos by the file name of their URL */
    private final Map<String, byte[]> photos = new HashMap<>();

    AuthArea(StandInServer server) {
        this.server = server;
    }

    /** The calls made before there is an access key. */
    void handleOpen(Call call) throws IOException {
        if (call.is("POST", "authenticate/cdi")) {
            answer(call, login(call.param("userId"), "CDI", call.param("password")));
        } else if (call.is("POST", "authenticate/general")) {
            answer(call, login(call.param("userId"), call.param("clientId"), call.param("password")));
        } else if (call.is("POST", "authenticate/cdi/refresh")) {
            answer(call, refresh(call.param("jwt")));
        } else if (call.is("GET", "photos/[^/]+") && photos.containsKey(call.last())) {
            call.bytes(200, "image/jpeg", photos.get(call.last()));
        }
    }

    /** A refused sign-in goes out with its code as the HTTP status too (403, 401). */
    private static void answer(Call call, JsonObject answer) throws IOException {
        int code = answer.get("code").getAsInt();
        call.json(code == 403 || code == 401 ? code : 200, answer);
    }

    @Override
    public void handle(Call call) throws IOException {
        if (call.is("POST", "auth/userinfo")) {
            call.json(200, userInfo(call.user, call.param("accessKey")));
        } else if (call.is("POST", "auth/logout")) {
            server.sessions.remove(call.param("accessKey"));
            call.json(200, Call.ok());
        } else if (call.is("POST", "auth/update_profile")) {
            call.json(200, updatePhoto(call.user, call.files.get("file")));
        } else if (call.is("POST", "auth/delete_profile")) {
            photos.remove(call.user.get("profile_img").getAsString().replaceAll(".*/", ""));
            call.user.addProperty("profile_img", "");
            call.json(200, Call.ok());
        }
    }

    private JsonObject updatePhoto(JsonObject user, byte[] photo) {
        if (photo == null || photo.length == 0) {
            return Call.error(400, "No photo was sent");
        }
        photos.remove(user.get("profile_img").getAsString().replaceAll(".*/", ""));
        String name = user.get("id").getAsString() + "-" + UUID.randomUUID() + ".jpg";
        photos.put(name, photo);
        String url = server.baseUrl + "photos/" + name;
        user.addProperty("profile_img", url);
        JsonObject answer = Call.ok();
        answer.addProperty("profile_url", url);
        return answer;
    }

    private JsonObject findUser(String login) {
        for (JsonElement u : server.users) {
            if (u.getAsJsonObject().get("login").getAsString().equalsIgnoreCase(login)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findUser(String login, String clientId) {
        for (JsonElement u : server.users) {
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
    private JsonObject login(String login, String clientId, String password) {
        JsonObject user = login == null || clientId == null ? null : findUser(login, clientId);
        if (user == null && "CDI".equalsIgnoreCase(clientId) && login != null && findUser(login) != null) {
            // the store's sign-in with an account of another brand
            return Call.error(314, "This account belongs to another app");
        }
        if (user == null || password == null) {
            return Call.error(403, "There is no such user for this client");
        }
        String stored = user.get("password").getAsString();
        boolean match = "CDI".equalsIgnoreCase(clientId) ? password.equals(stored) : password.equalsIgnoreCase(sha512(stored));
        if (!match) {
            return Call.error(403, "The password is not correct");
        }
        return signedIn(user);
    }

    private JsonObject signedIn(JsonObject user) {
        String key = UUID.randomUUID().toString();
        server.addSession(key, user);
        String jwt = jwt(user);
        tokens.put(jwt, user);
        JsonObject answer = Call.ok();
        answer.addProperty("accessKey", key);
        answer.addProperty("jwt", jwt);
        return answer;
    }

    /** A JWT this server handed out and that has not expired buys a new key and a new JWT. */
    private JsonObject refresh(String jwt) {
        JsonObject user = jwt == null ? null : tokens.get(jwt);
        if (user == null || claims(jwt).get("exp").getAsLong() * 1000 < System.currentTimeMillis()) {
            return Call.error(401, "The token is not valid");
        }
        tokens.remove(jwt);
        return signedIn(user);
    }

    private static JsonObject claims(String jwt) {
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private JsonObject userInfo(JsonObject user, String accessKey) {
        JsonObject record = server.resolved(user);
        JsonObject profile = new JsonObject();
        for (String field : new String[]{"id", "phone", "name", "profile_img", "default_group_idx", "cdi_store", "brand", "client_id"}) {
            profile.add(field, record.get(field));
        }
        JsonObject answer = Call.ok();
        answer.add("user", profile);
        answer.add("cdi_store", record.get("cdi_store"));
        answer.addProperty("accessKey", accessKey);
        return answer;
    }

    /**
     * An unsigned token whose claims (in seconds) the app reads: renewable from nbf, expired after
     * exp (by default an hour and two; -Dstandin.jwtRenewSeconds and -Dstandin.jwtSeconds set them).
     */
    private static String jwt(JsonObject user) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", user.get("login").getAsString());
        claims.addProperty("iss", "standin");
        claims.addProperty("iat", now);
        claims.addProperty("nbf", now + Long.getLong("standin.jwtRenewSeconds", 3600));
        claims.addProperty("exp", now + Long.getLong("standin.jwtSeconds", 7200));
        claims.addProperty("jti", UUID.randomUUID().toString());
        claims.add("member_id", user.get("id"));
        claims.add("member_name", user.get("name"));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(StandInServer.GSON.toJson(claims).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
