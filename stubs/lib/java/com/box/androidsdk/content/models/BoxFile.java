// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content.models;

import org.json.JSONObject;

public class BoxFile extends BoxItem {
    public BoxFile(JSONObject json) {
        super(json);
    }
}
