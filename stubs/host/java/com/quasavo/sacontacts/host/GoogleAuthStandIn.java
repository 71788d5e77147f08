/*
 * Stands in for Google's token service behind GoogleAuthUtil (Google Play services, which this host lacks): a
 * Robolectric shadow that gives a plain token for the chosen account, so GoogleAccountCredential can sign the
 * Drive requests that reach GoogleDriveServerStandIn. src/test/resources/robolectric.properties registers it for the start and every test.
 */
package com.quasavo.sacontacts.host;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class GoogleAuthStandIn {
    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        // Never throws or asks for consent, unlike GoogleAuthUtil.
        return "google-stand-in-token-" + accountName;
    }
}
