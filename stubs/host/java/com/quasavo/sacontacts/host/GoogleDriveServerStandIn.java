/*
 * Stands in for Google Drive's server (Drive API v3), on this machine: just what google-api-services-drive v3
 * calls from cloudstorage/CloudGoogleDriveHelper (about, files.list with its parents/name/mimeType query,
 * files.create of a folder, media upload and update (multipart or resumable), alt=media download with ranges,
 * files.delete). Files are plain files in a folder; an id is the file's path, encoded; the root is "root".
 * Any bearer token is accepted (the token stand-in is GoogleAuthStandIn). The app reaches it through the
 * system property google.drive.api.url (CloudStandIns sets it).
 */
package com.quasavo.sacontacts.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a local HTTP imitation of the Drive v3 API over a folder on disk, dispatching on path and
 * on the method, which X-HTTP-Method-Override replaces when present. Unlike Drive, any bearer
 * token passes, files.create without content makes only folders and answers 400 otherwise, and a
 * files.list query is read only for its first parents, name and mimeType clauses, with every other
 * clause ignored and no paging. Resumable uploads gather bytes in memory, answering 308 until the
 * Content-Range total is reached, then go through store as multipart uploads do, overwriting the
 * target file.
 */
class GoogleDriveServerStandIn extends CloudServerStandIn {
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final Pattern PARENT = Pattern.compile("'([^']*)'\\s+in\\s+parents", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("name\\s*=\\s*'((?:\\\\'|[^'])*)'");
    private static final Pattern MIME_TYPE = Pattern.compile("mimeType\\s*=\\s*'([^']*)'");

    /** Resumable uploads in progress: {metadata, target file id or null, received bytes}. */
    private final Map<String, Object[]> uploads = new ConcurrentHashMap<>();

    GoogleDriveServerStandIn(File root) throws IOException {
        super(root);
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        byte[] body = body(exchange);
        if (bearer(exchange) == null) {
            error(exchange, 401, "Login Required.");
            return;
        }
        if (path.equals("/drive/v3/about")) {
            send(exchange, 200, "application/json", new JSONObject().put("user", new JSONObject()
                    .put("kind", "drive#user").put("displayName", "Drive User")
                    .put("emailAddress", CloudStandIns.GOOGLE_ACCOUNT)).toString());
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(exchange, query.getOrDefault("q", ""));
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            JSONObject metadata = new JSONObject(text(body));
            File parent = parentOf(metadata);
            if (parent == null) {
                error(exchange, 404, "File not found.");
            } else if (!FOLDER_MIME_TYPE.equals(metadata.optString("mimeType"))) {
                error(exchange, 400, "Only folders are created without content here.");
            } else {
                File folder = new File(parent, metadata.getString("name"));
                folder.mkdir();
                send(exchange, 200, "application/json", resource(folder).toString());
            }
        } else if (path.startsWith("/drive/v3/files/")) {
            File file = fileOf(idFrom(path.substring("/drive/v3/files/".length())));
            if (file == null || !file.exists()) {
                error(exchange, 404, "File not found.");
            } else if (method.equals("DELETE")) {
                delete(file);
                send(exchange, 204, null, new byte[0]);
            } else if ("media".equals(query.get("alt"))) {
                download(exchange, file);
            } else {
                send(exchange, 200, "application/json", resource(file).toString());
            }
        } else if (path.startsWith("/upload/drive/v3/files")) {
            String id = path.length() > "/upload/drive/v3/files/".length()
                    ? idFrom(path.substring("/upload/drive/v3/files/".length())) : null;
            String uploadId = query.get("upload_id");
            if (uploadId != null) {
                resumeUpload(exchange, uploadId, body);
            } else if ("resumable".equals(query.get("uploadType"))) {
                String newId = UUID.randomUUID().toString();
                uploads.put(newId, new Object[]{new JSONObject(body.length > 0 ? text(body) : "{}"), id, new ByteArrayOutputStream()});
                exchange.getResponseHeaders().set("Location",
                        baseUrl() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + newId);
                send(exchange, 200, "application/json", new byte[0]);
            } else {
                // multipart/related: the metadata, then the content
                List<Object[]> parts = multipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
                JSONObject metadata = new JSONObject(text((byte[]) parts.get(0)[1]));
                store(exchange, metadata, id, (byte[]) parts.get(1)[1]);
            }
        } else {
            error(exchange, 404, "Not found: " + path);
        }
    }

    private void list(HttpExchange exchange, String q) throws Exception {
        Matcher parent = PARENT.matcher(q);
        Matcher name = NAME.matcher(q);
        Matcher mimeType = MIME_TYPE.matcher(q);
        File folder = fileOf(parent.find() ? idFrom(parent.group(1)) : "");
        JSONArray files = new JSONArray();
        File[] children = folder != null && folder.isDirectory() ? folder.listFiles() : null;
        if (children != null) {
            Arrays.sort(children);
            String wantedName = name.find() ? name.group(1).replace("\\'", "'") : null;
            String wantedType = mimeType.find() ? mimeType.group(1) : null;
            for (File child : children) {
                JSONObject resource = resource(child);
                if ((wantedName == null || wantedName.equals(child.getName()))
                        && (wantedType == null || wantedType.equals(resource.getString("mimeType")))) {
                    files.put(resource);
                }
            }
        }
        send(exchange, 200, "application/json", new JSONObject().put("kind", "drive#fileList").put("files", files).toString());
    }

    private void resumeUpload(HttpExchange exchange, String uploadId, byte[] body) throws Exception {
        Object[] upload = uploads.get(uploadId);
        if (upload == null) {
            error(exchange, 404, "Upload not found.");
            return;
        }
        ByteArrayOutputStream received = (ByteArrayOutputStream) upload[2];
        received.write(body);
        // Content-Range: bytes first-last/total, or bytes */total
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range != null && range.contains("/") ? range.substring(range.indexOf('/') + 1) : "*";
        if (!total.equals("*") && received.size() < Long.parseLong(total)) {
            if (received.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
            }
            send(exchange, 308, null, new byte[0]);
            return;
        }
        uploads.remove(uploadId);
        store(exchange, (JSONObject) upload[0], (String) upload[1], received.toByteArray());
    }

    /** Writes a new file (id null: into the metadata's parent) or new content into an existing one. */
    private void store(HttpExchange exchange, JSONObject metadata, String id, byte[] content) throws Exception {
        File file;
        if (id != null) {
            file = fileOf(id);
        } else {
            File parent = parentOf(metadata);
            file = parent == null ? null : new File(parent, metadata.getString("name"));
        }
        if (file == null) {
            error(exchange, 404, "File not found.");
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        send(exchange, 200, "application/json", resource(file).toString());
    }

    private void download(HttpExchange exchange, File file) throws IOException {
        byte[] content = read(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, "application/octet-stream", content);
            return;
        }
        String[] bounds = range.substring(6).split("-");
        int first = Integer.parseInt(bounds[0]);
        int last = bounds.length > 1 && !bounds[1].isEmpty() ? Math.min(Integer.parseInt(bounds[1]), content.length - 1) : content.length - 1;
        if (first > last) {
            last = first - 1;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(content, first, last + 1));
    }

    private File parentOf(JSONObject metadata) {
        JSONArray parents = metadata.optJSONArray("parents");
        File parent = fileOf(parents != null && parents.length() > 0 ? idFrom(parents.optString(0)) : "");
        return parent != null && parent.isDirectory() ? parent : null;
    }

    private static String idFrom(String driveId) {
        return driveId.equals("root") ? "" : driveId;
    }

    private JSONObject resource(File file) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String id = idOf(file);
        JSONObject json = new JSONObject().put("kind", "drive#file").put("id", id.isEmpty() ? "root" : id)
                .put("name", file.getName())
                .put("mimeType", file.isDirectory() ? FOLDER_MIME_TYPE : mimeTypeOf(file.getName()))
                .put("modifiedTime", format.format(new Date(file.lastModified())));
        if (!file.isDirectory()) {
            json.put("size", String.valueOf(file.length()));
        }
        return json;
    }

    private static String mimeTypeOf(String name) {
        return name.endsWith(".vcf") ? "text/vcard" : name.endsWith(".txt") ? "text/plain"
                : name.endsWith(".xls") || name.endsWith(".xlsx") ? "application/vnd.ms-excel" : "application/octet-stream";
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, "application/json", ("{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message)
                + ",\"errors\":[{\"message\":" + JSONObject.quote(message) + "}]}}").getBytes(StandardCharsets.UTF_8));
    }
}
