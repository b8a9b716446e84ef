package com.zalrolix.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

/** Sign-in, keys and the user's profile. */
class AuthArea implements StandInServer.Area {

    private final StandInServer server;

    AuthArea(StandInServer server) {
        this.server = server;
    }

    /** The calls made before there is an access key. */
    void handleOpen(Call call) throws IOException {
        if (call.is("POST", "authenticate/cdi")) {
            call.json(200, login(call.param("userId"), "CDI", call.param("password")));
        } else if (call.is("POST", "authenticate/general")) {
            call.json(200, login(call.param("userId"), call.param("clientId"), call.param("password")));
        }
    }

    @Override
    public void handle(Call call) throws IOException {
        if (call.is("POST", "auth/userinfo")) {
            call.json(200, userInfo(call.user, call.param("accessKey")));
        } else if (call.is("POST", "auth/logout")) {
            server.sessions.remove(call.param("accessKey"));
            call.json(200, Call.ok());
        }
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
        if (user == null || password == null) {
            return Call.error(400, "There is no such user for this client");
        }
        String stored = user.get("password").getAsString();
        boolean match = "CDI".equalsIgnoreCase(clientId) ? password.equals(stored) : password.equalsIgnoreCase(sha512(stored));
        if (!match) {
            return Call.error(400, "The password is not correct");
        }
        String key = UUID.randomUUID().toString();
        server.sessions.put(key, user);
        JsonObject answer = Call.ok();
        answer.addProperty("accessKey", key);
        answer.addProperty("jwt", jwt(user));
        return answer;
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

    /** An unsigned token whose claims (in seconds) the app reads: valid now, to be renewed in an hour. */
    private static String jwt(JsonObject user) {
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
