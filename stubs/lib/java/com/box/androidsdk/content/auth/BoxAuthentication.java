// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content.auth;

/**
 * Sign-in types: the listener a session reports to and the stored sign-in info.
 */
public class BoxAuthentication {

    public interface AuthListener {
        void onAuthCreated(BoxAuthenticationInfo info);

        void onRefreshed(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }

    public static class BoxAuthenticationInfo {
        private final String mAccessToken;

        public BoxAuthenticationInfo(String accessToken) {
            mAccessToken = accessToken;
        }

        public String accessToken() {
            return mAccessToken;
        }
    }

    private BoxAuthentication() {
    }
}
