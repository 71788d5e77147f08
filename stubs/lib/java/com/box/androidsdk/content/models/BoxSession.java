// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.BoxHttp;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.requests.BoxResponse;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * A Box sign-in. The access token is kept in the app's SharedPreferences, so new sessions see an
 * earlier sign-in. A new install has none, so the session starts unauthenticated.
 */
public class BoxSession {
    private static final String PREFS = "box_session";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private final SharedPreferences mPrefs;
    private BoxAuthentication.AuthListener mAuthListener;

    public BoxSession(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        mAuthListener = listener;
    }

    /** The stored sign-in, or null when not signed in. */
    public BoxAuthentication.BoxAuthenticationInfo getAuthInfo() {
        String token = mPrefs.getString(KEY_ACCESS_TOKEN, null);
        return token == null ? null : new BoxAuthentication.BoxAuthenticationInfo(token);
    }

    /**
     * Plain sign-in stand-in: asks the server's token endpoint (POST /oauth2/token) for an access
     * token with the app's client id and secret, with no browser step. Runs on the calling thread
     * and then reports to the listener.
     */
    public void authenticate(Context context, BoxFutureTask.OnCompletedListener<BoxSession> listener) {
        // This returns nothing, unlike the SDK, where authenticate returns a BoxFutureTask; the
        // listener still gets the response.
        BoxResponse<BoxSession> response;
        try {
            String token = requestToken();
            mPrefs.edit().putString(KEY_ACCESS_TOKEN, token).apply();
            if (mAuthListener != null) mAuthListener.onAuthCreated(getAuthInfo());
            response = new BoxResponse<>(this, null);
        } catch (BoxException e) {
            if (mAuthListener != null) mAuthListener.onAuthFailure(getAuthInfo(), e);
            response = new BoxResponse<>(null, e);
        }
        if (listener != null) listener.onCompleted(response);
    }

    /** Forgets the stored sign-in and tells the listener. */
    public void logout() {
        // This runs at once and returns nothing, unlike the SDK, whose logout returns a
        // BoxFutureTask.
        BoxAuthentication.BoxAuthenticationInfo info = getAuthInfo();
        mPrefs.edit().remove(KEY_ACCESS_TOKEN).apply();
        if (mAuthListener != null) mAuthListener.onLoggedOut(info, null);
    }

    private static String requestToken() throws BoxException {
        String form = "grant_type=authorization_code&code=stand-in"
                + "&client_id=" + BoxHttp.encode(String.valueOf(BoxConfig.CLIENT_ID))
                + "&client_secret=" + BoxHttp.encode(String.valueOf(BoxConfig.CLIENT_SECRET));
        HttpURLConnection connection = BoxHttp.open("POST", "/oauth2/token", null);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            JSONObject json = BoxHttp.readJson(connection);
            String token = json.optString("access_token", "");
            if (token.isEmpty()) {
                throw new BoxException("Box server gave no access token", BoxException.ErrorType.OTHER);
            }
            return token;
        } catch (IOException e) {
            throw BoxHttp.networkError(e);
        } finally {
            connection.disconnect();
        }
    }
}
