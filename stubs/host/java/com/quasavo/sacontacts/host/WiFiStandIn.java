/*
 * Stands in for the phone's Wi-Fi: the active network is a connected Wi-Fi whose address is this machine's
 * loopback address 127.0.0.1, so the app's Wi-Fi import server listens on this machine only.
 * The start (-Dstart.wifi=true) and the tests call connect().
 */
package com.quasavo.sacontacts.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WiFiStandIn {
    public static void connect() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
}
