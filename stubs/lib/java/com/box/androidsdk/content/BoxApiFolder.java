// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Folder requests: GET /2.0/folders/{id}/items and POST /2.0/folders. The root folder's id is "0".
 */
public class BoxApiFolder {
    private final BoxSession mSession;

    public BoxApiFolder(BoxSession session) {
        mSession = session;
    }

    public GetFolderItems getItemsRequest(String folderId) {
        return new GetFolderItems(mSession, folderId);
    }

    public CreateFolder getCreateRequest(String parentId, String name) {
        return new CreateFolder(mSession, parentId, name);
    }

    public static class GetFolderItems {
        private final BoxSession mSession;
        private final String mFolderId;
        private String mFields;

        GetFolderItems(BoxSession session, String folderId) {
            mSession = session;
            mFolderId = folderId;
        }

        /** Names the item fields the answer should hold. */
        public GetFolderItems setFields(String... fields) {
            mFields = String.join(",", fields);
            return this;
        }

        public BoxIteratorItems send() throws BoxException {
            String path = "/2.0/folders/" + BoxHttp.encode(mFolderId) + "/items";
            if (mFields != null) path += "?fields=" + BoxHttp.encode(mFields);
            return new BoxIteratorItems(BoxHttp.requestJson("GET", path, BoxHttp.accessToken(mSession), null));
        }
    }

    public static class CreateFolder {
        private final BoxSession mSession;
        private final String mParentId;
        private final String mName;

        CreateFolder(BoxSession session, String parentId, String name) {
            mSession = session;
            mParentId = parentId;
            mName = name;
        }

        public BoxFolder send() throws BoxException {
            JSONObject body = new JSONObject();
            try {
                body.put("name", mName);
                body.put("parent", new JSONObject().put("id", mParentId));
            } catch (JSONException e) {
                throw new BoxException(e.getMessage(), BoxException.ErrorType.OTHER, e);
            }
            return new BoxFolder(BoxHttp.requestJson("POST", "/2.0/folders", BoxHttp.accessToken(mSession), body));
        }
    }
}
