/*
 * Stands in for Dropbox's servers (api, content and the OAuth token endpoint), on this machine: just the
 * routes that dropbox-core-sdk 5.4.6 calls from cloudstorage/CloudDropboxHelper (users/get_current_account,
 * files/get_metadata, create_folder_v2, list_folder, delete, upload_session start/append_v2/finish, download,
 * oauth2/token). The drive is the app folder; its files are plain files in a folder. The app reaches it
 * through the system property dropbox.api.url (CloudStandIns sets it).
 */
package com.quasavo.sacontacts.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a local HTTP imitation of the Dropbox API over a folder on disk: handle checks the bearer
 * token against tokens made by issueTokens or the token route, reads the request argument from the
 * Dropbox-API-Arg header or else the JSON body, then dispatches on the path. Unlike Dropbox, the
 * token route accepts any authorization code, and list_folder always gives one fixed cursor with
 * has_more false, so it never pages. Upload sessions keep their bytes in memory until finish
 * writes them to the target file, overwriting any existing one whatever the commit's write mode.
 */
class DropboxServerStandIn extends CloudServerStandIn {
    static final String ACCOUNT_EMAIL = "dropbox.user@example.com";
    private static final String ACCOUNT_ID = "dbid:AAB0standin0standin0standin0standin"; // 40 characters

    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();

    DropboxServerStandIn(File root) throws IOException {
        super(root);
    }

    /** A token pair as the token endpoint would give it: {access token, refresh token}. */
    String[] issueTokens() {
        String access = "dbx-access-" + UUID.randomUUID();
        String refresh = "dbx-refresh-" + UUID.randomUUID();
        accessTokens.add(access);
        refreshTokens.add(refresh);
        return new String[]{access, refresh};
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String route = exchange.getRequestURI().getPath();
        byte[] body = body(exchange);
        if (route.equals("/oauth2/token")) {
            token(exchange, params(text(body)));
            return;
        }
        if (!accessTokens.contains(String.valueOf(bearer(exchange)))) {
            send(exchange, 401, "application/json",
                    "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            return;
        }
        String argHeader = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JSONObject arg = argHeader != null ? new JSONObject(argHeader)
                : body.length > 0 && !text(body).equals("null") ? new JSONObject(text(body)) : new JSONObject();
        switch (route) {
            case "/2/users/get_current_account":
                send(exchange, 200, "application/json", account().toString());
                break;
            case "/2/files/get_metadata": {
                File file = resolve(arg.optString("path"));
                if (file == null) {
                    notFound(exchange);
                } else {
                    send(exchange, 200, "application/json", metadata(file).toString());
                }
                break;
            }
            case "/2/files/create_folder_v2": {
                String path = arg.optString("path");
                File parent = resolve(parentOf(path));
                if (parent == null || !parent.isDirectory()) {
                    notFound(exchange);
                } else if (child(parent, nameOf(path)) != null) {
                    send(exchange, 409, "application/json", "{\"error_summary\":\"path/conflict/folder/\","
                            + "\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}}}}");
                } else {
                    File folder = new File(parent, nameOf(path));
                    folder.mkdir();
                    send(exchange, 200, "application/json", new JSONObject().put("metadata", metadata(folder)).toString());
                }
                break;
            }
            case "/2/files/list_folder": {
                File folder = resolve(arg.optString("path"));
                if (folder == null || !folder.isDirectory()) {
                    notFound(exchange);
                    break;
                }
                JSONArray entries = new JSONArray();
                File[] children = folder.listFiles();
                if (children != null) {
                    for (File child : children) {
                        entries.put(metadata(child));
                    }
                }
                send(exchange, 200, "application/json", new JSONObject().put("entries", entries)
                        .put("cursor", "stand-in-cursor").put("has_more", false).toString());
                break;
            }
            case "/2/files/delete":
            case "/2/files/delete_v2": {
                File file = resolve(arg.optString("path"));
                if (file == null || file.equals(root)) {
                    notFound(exchange);
                    break;
                }
                JSONObject metadata = metadata(file);
                delete(file);
                send(exchange, 200, "application/json",
                        route.endsWith("v2") ? new JSONObject().put("metadata", metadata).toString() : metadata.toString());
                break;
            }
            case "/2/files/upload_session/start": {
                String sessionId = UUID.randomUUID().toString();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(body);
                sessions.put(sessionId, data);
                send(exchange, 200, "application/json", new JSONObject().put("session_id", sessionId).toString());
                break;
            }
            case "/2/files/upload_session/append_v2": {
                ByteArrayOutputStream data = sessions.get(arg.getJSONObject("cursor").getString("session_id"));
                if (data == null) {
                    sessionNotFound(exchange);
                } else {
                    data.write(body);
                    send(exchange, 200, "application/json", "null");
                }
                break;
            }
            case "/2/files/upload_session/finish": {
                ByteArrayOutputStream data = sessions.remove(arg.getJSONObject("cursor").getString("session_id"));
                String path = arg.getJSONObject("commit").getString("path");
                File parent = resolve(parentOf(path));
                if (data == null) {
                    sessionNotFound(exchange);
                    break;
                }
                if (parent == null || !parent.isDirectory()) {
                    notFound(exchange);
                    break;
                }
                data.write(body);
                File existing = child(parent, nameOf(path));
                File file = existing != null ? existing : new File(parent, nameOf(path));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    data.writeTo(out);
                }
                send(exchange, 200, "application/json", metadata(file).toString());
                break;
            }
            case "/2/files/download": {
                File file = resolve(arg.optString("path"));
                if (file == null || file.isDirectory()) {
                    notFound(exchange);
                    break;
                }
                exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file).toString());
                send(exchange, 200, "application/octet-stream", read(file));
                break;
            }
            default:
                send(exchange, 404, "text/plain", "Unknown route " + route);
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        JSONObject answer = new JSONObject().put("token_type", "bearer").put("expires_in", 14400);
        if ("authorization_code".equals(form.get("grant_type")) && form.get("code") != null) {
            String[] tokens = issueTokens();
            answer.put("access_token", tokens[0]).put("refresh_token", tokens[1])
                    .put("uid", "12345").put("account_id", ACCOUNT_ID).put("scope", "");
        } else if ("refresh_token".equals(form.get("grant_type")) && refreshTokens.contains(form.get("refresh_token"))) {
            String access = "dbx-access-" + UUID.randomUUID();
            accessTokens.add(access);
            answer.put("access_token", access);
        } else {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"bad grant\"}");
            return;
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    private static JSONObject account() throws Exception {
        return new JSONObject()
                .put("account_id", ACCOUNT_ID)
                .put("name", new JSONObject().put("given_name", "Dropbox").put("surname", "User")
                        .put("familiar_name", "Dropbox").put("display_name", "Dropbox User").put("abbreviated_name", "DU"))
                .put("email", ACCOUNT_EMAIL).put("email_verified", true).put("disabled", false)
                .put("locale", "en").put("referral_link", "https://www.dropbox.com/referrals/standin")
                .put("is_paired", false).put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user")
                        .put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    private JSONObject metadata(File file) throws Exception {
        String path = "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        JSONObject json = new JSONObject()
                .put(".tag", file.isDirectory() ? "folder" : "file")
                .put("name", file.getName())
                .put("id", "id:" + Math.abs(path.toLowerCase(Locale.ROOT).hashCode()))
                .put("path_lower", path.toLowerCase(Locale.ROOT))
                .put("path_display", path);
        if (!file.isDirectory()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            json.put("client_modified", modified).put("server_modified", modified)
                    .put("rev", String.format(Locale.US, "%012x", file.lastModified())).put("size", file.length());
        }
        return json;
    }

    /** The file at an API path ("" or "/" is the root), found ignoring case, or null. */
    private File resolve(String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            file = file.isDirectory() ? child(file, name) : null;
            if (file == null) {
                return null;
            }
        }
        return file;
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "" : path.substring(0, slash);
    }

    private static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 409, "application/json", "{\"error_summary\":\"path/not_found/\","
                + "\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
    }

    private static void sessionNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 409, "application/json", "{\"error_summary\":\"not_found/\",\"error\":{\".tag\":\"not_found\"}}");
    }
}
