package com.quasavo.sacontacts.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as the backup and Wi-Fi import screens need it.
 */
public class NetUtil {

    /**
     * 0 no connected network, 1 Wi-Fi, 2 any other connected network.
     */
    @SuppressWarnings("deprecation")
    public static int currentReachabilityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the device is reported as having no network.
        if (cm == null) {
            return 0;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Only the active network counts, so with Wi-Fi and mobile data both on, the result
        // follows whichever one the system made active.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
