// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The items of a folder listing (the "entries" of the answer).
 */
public class BoxIteratorItems implements Iterable<BoxItem> {
    private final List<BoxItem> mItems = new ArrayList<>();

    public BoxIteratorItems(JSONObject json) {
        JSONArray entries = json.optJSONArray("entries");
        if (entries == null) return;
        for (int i = 0; i < entries.length(); ++i) {
            JSONObject entry = entries.optJSONObject(i);
            // Always a plain BoxItem here; the SDK builds BoxFile/BoxFolder.
            if (entry != null) mItems.add(new BoxItem(entry));
        }
    }

    @Override
    public Iterator<BoxItem> iterator() {
        return mItems.iterator();
    }
}
