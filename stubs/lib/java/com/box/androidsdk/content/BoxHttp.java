// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The one place where the stand-in talks HTTP. The server is read from the system property
 * "box.api.url" (for example http://127.0.0.1:8090); paths follow the Box API, such as
 * /2.0/folders/{id}/items. With the property unset every request fails with a BoxException.
 */
public final class BoxHttp {
    public static final String BASE_URL_PROPERTY = "box.api.url";

    private BoxHttp() {
    }

    /** The session's access token; a session that is not signed in fails like an invalid token. */
    public static String accessToken(BoxSession session) throws BoxException {
        BoxAuthentication.BoxAuthenticationInfo info = session.getAuthInfo();
        if (info == null || info.accessToken() == null) {
            throw new BoxException("Not signed in to Box", BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN);
        }
        return info.accessToken();
    }

    /** Opens a connection to the server; a null token sends no Authorization header. */
    public static HttpURLConnection open(String method, String path, String accessToken) throws BoxException {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            throw new BoxException("No Box server is configured (" + BASE_URL_PROPERTY + ")",
                    BoxException.ErrorType.NETWORK_ERROR);
        }
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod(method);
            if (accessToken != null) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            return connection;
        } catch (IOException e) {
            throw networkError(e);
        }
    }

    /** Sends a JSON body (may be null) and returns the JSON answer (empty for no content). */
    public static JSONObject requestJson(String method, String path, String accessToken, JSONObject body) throws BoxException {
        HttpURLConnection connection = open(method, path, accessToken);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            return readJson(connection);
        } catch (IOException e) {
            throw networkError(e);
        } finally {
            connection.disconnect();
        }
    }

    /** Checks the status of a sent request and parses its JSON answer. */
    public static JSONObject readJson(HttpURLConnection connection) throws BoxException {
        try {
            checkStatus(connection);
            String text = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (IOException e) {
            throw networkError(e);
        } catch (JSONException e) {
            throw new BoxException("Box server sent invalid JSON", BoxException.ErrorType.OTHER, e);
        }
    }

    /** Throws for an error status: 401 means the sign-in is no longer valid. */
    public static void checkStatus(HttpURLConnection connection) throws BoxException {
        int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
            throw networkError(e);
        }
        if (code < 400) return;
        String message = "Box request failed with HTTP " + code;
        InputStream error = connection.getErrorStream();
        if (error != null) {
            try {
                JSONObject json = new JSONObject(new String(readAll(error), StandardCharsets.UTF_8));
                message = json.optString("message", message);
            } catch (IOException | JSONException ignored) {
                // keep the plain message
            }
        }
        // A 401 becomes an invalid-token error at once, whereas the Box SDK's own request handling
        // first tries to refresh the session's token.
        BoxException.ErrorType type = code == 401
                ? BoxException.ErrorType.INVALID_GRANT_INVALID_TOKEN : BoxException.ErrorType.OTHER;
        throw new BoxException(message, type);
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static BoxException networkError(IOException e) {
        return new BoxException(e.getMessage(), BoxException.ErrorType.NETWORK_ERROR, e);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
