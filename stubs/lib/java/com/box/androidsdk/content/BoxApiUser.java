// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;

/**
 * User requests: GET /2.0/users/me.
 */
public class BoxApiUser {
    private final BoxSession mSession;

    public BoxApiUser(BoxSession session) {
        mSession = session;
    }

    public GetCurrentUserInfo getCurrentUserInfoRequest() {
        return new GetCurrentUserInfo(mSession);
    }

    public static class GetCurrentUserInfo {
        private final BoxSession mSession;

        GetCurrentUserInfo(BoxSession session) {
            mSession = session;
        }

        public BoxUser send() throws BoxException {
            return new BoxUser(BoxHttp.requestJson("GET", "/2.0/users/me", BoxHttp.accessToken(mSession), null));
        }
    }
}
