// Stand-in for the platform's servers, which can't be had here: the user service (a sign-in
// stand-in), the video platform (app sign-in, play URLs, live and VOD information), the probes and
// the chat room check. Every reply is computed from the request, what it keeps in memory and the
// data file (stubs/platform-data.json). Run with galdeza.server pointing at it:
//   stubs/run   (starts it on 127.0.0.1:8089, with prosody)
package com.galdeza.stubs;

import static com.galdeza.libs.user.IUserService.*;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves every path through handle, which first returns uploaded face images, then merges query
 * fields with form or multipart body fields and passes them to answer, keyed by the path without
 * the API prefix. Endpoints that answer does not list fall to signedIn, which looks the uid up and
 * compares its token with the one the user's latest login stored. Users, one-time verification
 * codes, app access tokens from the token endpoint, third-party bindings and face images live only
 * in memory. Replies are JSON objects with a string errorCode, or plain text for play URLs and
 * probes; runtime exceptions become status 500.
 */
public class PlatformServer {
    private static final String API = "/open/api2/";
    private static final String[] PROFILE_FIELDS = {"nickName", "gender", "location", "faceUrl", "extInfo", "mobile"};
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final String base;
    // Users by uid; each is the profile the replies carry, plus its password and binding.
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> bindings = new ConcurrentHashMap<>();
    private final Map<String, byte[]> faces = new ConcurrentHashMap<>();

    PlatformServer(JsonObject data, String base) {
        this.data = data;
        this.base = base;
        for (JsonElement seed : data.getAsJsonArray("users")) {
            JsonObject user = seed.getAsJsonObject().deepCopy();
            user.addProperty("mobile", user.get("userName").getAsString());
            addUser(user);
        }
    }

    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : "stubs/platform-data.json";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        JsonObject data = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), JsonObject.class);
        PlatformServer platform = new PlatformServer(data, "http://127.0.0.1:" + port);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", platform::handle);
        server.start();
        System.out.println("platform stand-in on http://127.0.0.1:" + port + " with " + file);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/faces/") && faces.containsKey(path)) {
                send(exchange, "image/jpeg", faces.get(path));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> fields = parse(exchange.getRequestURI().getRawQuery());
            Map<String, byte[]> files = new HashMap<>();
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), fields, files);
            } else {
                fields.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            Object reply = answer(path.startsWith(API) ? path.substring(API.length()) : path, fields, files);
            byte[] out = (reply instanceof String ? (String) reply : gson.toJson(reply)).getBytes(StandardCharsets.UTF_8);
            send(exchange, reply instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8", out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(String endpoint, Map<String, String> f, Map<String, byte[]> files) {
        switch (endpoint) {
            // The video platform
            case "auth/appAuth":
                return appKnown(f) ? reply(SUCCESS, message_success) : reply(403, "unknown app " + f.get("appId"));
            case "vod_ips/vodPlayUrl":
                return playUrl(find("vod", "vid", f.get("vid")));
            case "live_ips/livePlayUrl":
                JsonObject live = find("live", "activityId", f.get("cid"));
                return playUrl(live != null ? live : find("live", "channelId", f.get("cid")));
            case "live_ips/liveInfo":
                return info(find("live", "activityId", f.get("activityId")), "activityId " + f.get("activityId"));
            case "vod_ips/vodInfo":
                return info(find("vod", "vid", f.get("vid")), "vid " + f.get("vid"));
            case "probe/probeApp":
            case "live_ips/liveplayByAPP":
            case "vod_ips/vodplayByAPP":
                System.out.println("probe " + endpoint + " " + f);
                return "";
            // The chat room check
            case "interacitve_chat/ChatM3/chat/roomAuthCheck":
                if (!appKnown(f)) return reply(403, "unknown app " + f.get("appId"));
                return contains(data.getAsJsonArray("rooms"), f.get("id")) ? reply(SUCCESS, message_success) : reply(404, "room not found");
            // The user service
            case "user/sendVerifyCode":
                return sendCode(f.get("mobile"));
            case "user/sendVerifyCodeForUnRegistered":
                return byField("mobile", f.get("mobile")) != null ? reply(ERROR_MOBILE_EXIST, message_error_mobile_exist) : sendCode(f.get("mobile"));
            case "user/sendVerifyCodeForRegistered":
                return byField("mobile", f.get("mobile")) == null ? reply(ERROR_MOBILE_NOT_REGISTER, message_error_mobile_not_register) : sendCode(f.get("mobile"));
            case "user/loginInQuickly": {
                if (!codeMatches(f.get("userName"), f.get("verificationCode"))) return reply(ERROR_VERIFICATION_CODE, message_error_verfication_code);
                JsonObject user = byField("mobile", f.get("userName"));
                return login(user != null ? user : newUser(f.get("userName"), null));
            }
            case "user/register": {
                if (byField("userName", f.get("userName")) != null) return reply(ERROR_MOBILE_EXIST, message_error_mobile_exist);
                if (!codeMatches(f.get("userName"), f.get("verificationCode"))) return reply(ERROR_VERIFICATION_CODE, message_error_verfication_code);
                if (!validPassword(f.get("pwd"))) return reply(ERROR_PASSWORD_CONTENT, message_error_password_content);
                return login(newUser(f.get("userName"), f.get("pwd")));
            }
            case "user/loginIn": {
                JsonObject user = byField("userName", f.get("userName"));
                if (user == null) return reply(ERROR_USER_NOT_FOUND, message_error_user_not_found);
                if (!user.has("pwd") || !user.get("pwd").getAsString().equals(f.get("pwd"))) return reply(ERROR_USERNAME_OR_PASSWORD, message_error_username_or_password);
                return login(user);
            }
            case "user/loginIn3rd": {
                String key = f.get("thirdPartyPlat") + ":" + f.get("thirdPartyId");
                if (!bindings.containsKey(key)) {
                    JsonObject user = newUser(null, null);
                    for (String field : new String[]{"nickName", "gender", "location", "faceUrl"}) user.addProperty(field, f.get(field));
                    bindings.put(key, user.get("uid").getAsString());
                }
                return login(users.get(bindings.get(key)));
            }
            case "user/updatePwdByMobile": {
                JsonObject user = byField("mobile", f.get("mobile"));
                if (user == null) return reply(ERROR_MOBILE_NOT_REGISTER, message_error_mobile_not_register);
                if (!codeMatches(f.get("mobile"), f.get("verificationCode"))) return reply(ERROR_VERIFICATION_CODE, message_error_verfication_code);
                if (!validPassword(f.get("newPwd"))) return reply(ERROR_PASSWORD_CONTENT, message_error_password_content);
                user.addProperty("pwd", f.get("newPwd"));
                return reply(SUCCESS, message_success);
            }
            case "user/userReport":
                System.out.println("feedback from " + f.get("id") + ": " + f.get("msg"));
                return reply(SUCCESS, message_success);
            case "token":
                if (!appKnown(f)) return reply(ERROR_PARAM, message_error_param);
                String accessToken = UUID.randomUUID().toString();
                accessTokens.put(accessToken, f.get("appId"));
                JsonObject token = reply(SUCCESS, message_success);
                token.add("tokenData", object("access_token", accessToken));
                return token;
            default:
                return signedIn(endpoint, f, files);
        }
    }

    // The calls that carry a uid and its token.
    private Object signedIn(String endpoint, Map<String, String> f, Map<String, byte[]> files) {
        JsonObject user = users.get(String.valueOf(f.get("uid")));
        if (user == null) return reply(ERROR_USER_NOT_FOUND, message_error_user_not_found);
        if (!user.get("token").getAsString().equals(f.get("token"))) return reply(ERROR_TOKEN_INVALID, message_error_token_invalid);
        switch (endpoint) {
            case "user/updateUserExtInfo":
                user.addProperty("extInfo", f.get("extInfo"));
                return reply(SUCCESS, message_success);
            case "user/updateMobileById":
                if (byField("mobile", f.get("mobile")) != null) return reply(ERROR_MOBILE_EXIST, message_error_mobile_exist);
                if (!codeMatches(f.get("mobile"), f.get("verificationCode"))) return reply(ERROR_VERIFICATION_CODE, message_error_verfication_code);
                user.addProperty("mobile", f.get("mobile"));
                return reply(SUCCESS, message_success);
            case "user/readUserById": {
                JsonObject shown = users.getOrDefault(String.valueOf(f.get("srcUid")), user).deepCopy();
                shown.remove("pwd");
                shown.remove("token");
                JsonObject reply = reply(SUCCESS, message_success);
                reply.add("data", shown);
                return reply;
            }
            case "user/updateUserById":
                for (String field : PROFILE_FIELDS) {
                    if (field.equals(f.get("type"))) {
                        user.addProperty(field, f.get("value"));
                        return reply(SUCCESS, message_success);
                    }
                }
                return reply(ERROR_TYPE_INVALID, message_error_type_invalid);
            case "user/bind3rd": {
                String key = f.get("thirdPartyPlat") + ":" + f.get("thirdPartyId");
                if (bindings.containsKey(key)) return reply(ERROR_THIRDPLAT_BINDED, message_error_thirdplat_binded);
                bindings.put(key, user.get("uid").getAsString());
                return reply(SUCCESS, message_success);
            }
            case "user/updateUserFaceById": {
                if (!accessTokens.containsKey(String.valueOf(f.get("access_token")))) return reply(ERROR_TOKEN_CHECKING, message_error_token_checking);
                byte[] face = files.get("face");
                if (face == null || face.length == 0) return reply(ERROR_UPLOAD_FILE_FAILED, message_error_upload_file_failed);
                String name = "/faces/" + user.get("uid").getAsString() + "-" + faces.size() + ".jpg";
                faces.put(name, face);
                user.addProperty("faceUrl", base + name);
                JsonObject reply = reply(SUCCESS, message_success);
                reply.add("data", object("faceUrl", base + name));
                return reply;
            }
            default:
                return reply(ERROR_PARAM, message_error_param + ": " + endpoint);
        }
    }

    private boolean appKnown(Map<String, String> f) {
        return contains(data.getAsJsonArray("apps"), f.get("appId"));
    }

    private JsonObject find(String list, String key, String id) {
        for (JsonElement entry : data.getAsJsonArray(list)) {
            JsonElement value = entry.getAsJsonObject().get(key);
            if (value != null && value.getAsString().equals(id)) return entry.getAsJsonObject();
        }
        return null;
    }

    private static String playUrl(JsonObject entry) {
        return entry == null ? "" : entry.get("playUrl").getAsString();
    }

    private JsonObject info(JsonObject entry, String what) {
        if (entry == null) return reply(404, "unknown " + what);
        JsonObject reply = reply(SUCCESS, message_success);
        JsonObject shown = entry.deepCopy();
        shown.remove("playUrl");
        reply.add("data", shown);
        return reply;
    }

    private JsonObject sendCode(String mobile) {
        if (mobile == null || !mobile.matches("1\\d{10}")) return reply(ERROR_MOBILE, message_error_mobile);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("text message to " + mobile + ": verification code " + code);
        return reply(SUCCESS, message_success);
    }

    private static boolean validPassword(String password) {
        return password != null && password.matches("[A-Za-z0-9]{6,20}");
    }

    // A code is good once.
    private boolean codeMatches(String mobile, String code) {
        return mobile != null && code != null && codes.remove(mobile, code);
    }

    private JsonObject byField(String field, String value) {
        for (JsonObject user : users.values()) {
            if (user.has(field) && user.get(field).getAsString().equals(value)) return user;
        }
        return null;
    }

    private JsonObject newUser(String mobile, String pwd) {
        JsonObject user = new JsonObject();
        if (mobile != null) {
            user.addProperty("userName", mobile);
            user.addProperty("mobile", mobile);
        }
        if (pwd != null) user.addProperty("pwd", pwd);
        return addUser(user);
    }

    private JsonObject addUser(JsonObject user) {
        String uid = String.valueOf(100000 + users.size());
        user.addProperty("uid", uid);
        user.addProperty("token", "");
        users.put(uid, user);
        return user;
    }

    // Every login gives the user a new token.
    private JsonObject login(JsonObject user) {
        user.addProperty("token", UUID.randomUUID().toString());
        JsonObject shown = user.deepCopy();
        shown.remove("pwd");
        JsonObject reply = reply(SUCCESS, message_success);
        reply.add("data", shown);
        return reply;
    }

    private static JsonObject reply(int code, String message) {
        JsonObject reply = object("errorCode", String.valueOf(code));
        reply.addProperty("errorMessage", message);
        return reply;
    }

    private static JsonObject object(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.getAsString().equals(value)) return true;
        }
        return false;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null || form.isEmpty()) return fields;
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    // Splits a multipart/form-data body into its fields and files (by part name).
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            int nameAt = headers.indexOf("name=\"");
            if (nameAt < 0) continue;
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) files.put(name, bytes);
            else fields.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        send(exchange, 200, type, body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
