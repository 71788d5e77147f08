// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content.models;

import org.json.JSONObject;

public class BoxUser {
    private final JSONObject mJson;

    public BoxUser(JSONObject json) {
        mJson = json;
    }

    public String getLogin() {
        return mJson.optString("login", null);
    }
}
