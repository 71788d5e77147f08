/*
 * Stands in for Box's server, on this machine: the endpoints the Box SDK stand-in in stubs/lib/java/com/box
 * calls (POST /oauth2/token, GET /2.0/users/me, GET /2.0/folders/{id}/items, POST /2.0/folders,
 * DELETE /2.0/files/{id}, POST /2.0/files/content (multipart: attributes + file), GET /2.0/files/{id}/content).
 * Files are plain files in a folder; an id is the file's path, encoded; the root folder is "0". A token the
 * server did not give answers 401. The SDK stand-in reaches it through the system property box.api.url.
 */
package com.quasavo.sacontacts.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class BoxServerStandIn extends CloudServerStandIn {
    static final String ACCOUNT_LOGIN = "box.user@example.com";

    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    BoxServerStandIn(File root) throws IOException {
        super(root);
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = body(exchange);
        // Any request to the token path gets a fresh access and refresh token, with none of the
        // grant, code or client credential checks of Box's token endpoint; a token kept in
        // accessTokens never expires here, though the reply says expires_in 3600.
        if (path.equals("/oauth2/token")) {
            String token = "box-access-" + UUID.randomUUID();
            accessTokens.add(token);
            send(exchange, 200, "application/json", new JSONObject().put("access_token", token)
                    .put("refresh_token", "box-refresh-" + UUID.randomUUID()).put("expires_in", 3600)
                    .put("token_type", "bearer").toString());
            return;
        }
        if (!accessTokens.contains(String.valueOf(bearer(exchange)))) {
            error(exchange, 401, "unauthorized");
            return;
        }
        String[] parts = path.split("/"); // "", "2.0", kind, id, ...
        if (path.equals("/2.0/users/me")) {
            send(exchange, 200, "application/json", new JSONObject().put("type", "user").put("id", "1")
                    .put("name", "Box User").put("login", ACCOUNT_LOGIN).toString());
        } else if (path.equals("/2.0/folders") && method.equals("POST")) {
            JSONObject request = new JSONObject(text(body));
            File parent = folderOf(request.getJSONObject("parent").getString("id"));
            String name = request.getString("name");
            if (parent == null) {
                error(exchange, 404, "not_found");
            } else if (new File(parent, name).exists()) {
                error(exchange, 409, "item_name_in_use");
            } else {
                File folder = new File(parent, name);
                folder.mkdir();
                send(exchange, 201, "application/json", item(folder).toString());
            }
        } else if (parts.length == 5 && parts[2].equals("folders") && parts[4].equals("items")) {
            File folder = folderOf(parts[3]);
            if (folder == null) {
                error(exchange, 404, "not_found");
                return;
            }
            JSONArray entries = new JSONArray();
            File[] children = folder.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    entries.put(item(child));
                }
            }
            send(exchange, 200, "application/json", new JSONObject().put("total_count", entries.length())
                    .put("entries", entries).toString());
        } else if (path.equals("/2.0/files/content") && method.equals("POST")) {
            List<Object[]> form = multipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            JSONObject attributes = null;
            byte[] content = null;
            for (Object[] part : form) {
                String headers = (String) part[0];
                if (headers.contains("name=\"attributes\"")) {
                    attributes = new JSONObject(text((byte[]) part[1]));
                } else if (headers.contains("name=\"file\"")) {
                    content = (byte[]) part[1];
                }
            }
            File parent = attributes == null ? null : folderOf(attributes.getJSONObject("parent").getString("id"));
            if (parent == null || content == null) {
                error(exchange, 400, "bad_request");
            } else if (new File(parent, attributes.getString("name")).exists()) {
                error(exchange, 409, "item_name_in_use");
            } else {
                File file = new File(parent, attributes.getString("name"));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(content);
                }
                send(exchange, 201, "application/json", new JSONObject().put("total_count", 1)
                        .put("entries", new JSONArray().put(item(file))).toString());
            }
        } else if (parts.length >= 4 && parts[2].equals("files")) {
            File file = fileOf(parts[3]);
            if (file == null || !file.isFile()) {
                error(exchange, 404, "not_found");
            } else if (method.equals("DELETE")) {
                // Deletes the file outright, whereas Box moves a deleted file to the trash.
                file.delete();
                send(exchange, 204, null, new byte[0]);
            } else if (parts.length == 5 && parts[4].equals("content")) {
                // Sends the bytes at once with 200, whereas Box answers a download with a 302
                // redirect to a download URL.
                send(exchange, 200, "application/octet-stream", read(file));
            } else {
                send(exchange, 200, "application/json", item(file).toString());
            }
        } else {
            error(exchange, 404, "not_found");
        }
    }

    private File folderOf(String id) {
        File folder = fileOf(id.equals("0") ? "" : id);
        return folder != null && folder.isDirectory() ? folder : null;
    }

    private JSONObject item(File file) throws Exception {
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(file.lastModified()));
        // Ids here are encoded paths, while Box gives numeric ids.
        JSONObject json = new JSONObject().put("type", file.isDirectory() ? "folder" : "file").put("id", idOf(file))
                .put("name", file.getName()).put("created_at", date).put("modified_at", date);
        if (file.isFile()) {
            json.put("size", file.length());
        }
        return json;
    }

    private static void error(HttpExchange exchange, int status, String code) throws IOException {
        send(exchange, status, "application/json", "{\"type\":\"error\",\"status\":" + status
                + ",\"code\":\"" + code + "\",\"message\":\"" + code + "\"}");
    }
}
