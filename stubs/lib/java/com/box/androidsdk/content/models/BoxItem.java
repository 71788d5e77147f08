// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content.models;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A file or folder as the server describes it (Box item JSON: type, id, name, size, created_at,
 * modified_at).
 */
public class BoxItem {
    private final JSONObject mJson;

    public BoxItem(JSONObject json) {
        mJson = json;
    }

    public String getId() {
        return mJson.optString("id", null);
    }

    public String getName() {
        return mJson.optString("name", null);
    }

    public String getType() {
        return mJson.optString("type", null);
    }

    public Long getSize() {
        return mJson.has("size") ? mJson.optLong("size") : null;
    }

    public Date getCreatedAt() {
        return parseDate(mJson.optString("created_at", null));
    }

    public Date getModifiedAt() {
        return parseDate(mJson.optString("modified_at", null));
    }

    // Box dates are ISO 8601 with an offset, e.g. 2024-05-01T10:00:00-07:00.
    private static Date parseDate(String text) {
        if (text == null) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
