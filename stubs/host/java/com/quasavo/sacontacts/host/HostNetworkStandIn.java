/*
 * Stands in for the phone's network state: the active network follows this host's interfaces. An interface
 * that is up and wireless counts as Wi-Fi, another one that is up as Ethernet, none as no network.
 * The start calls install(); tests set the network they need with set().
 */
package com.quasavo.sacontacts.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class HostNetworkStandIn {
    public static void install(Context context) {
        set(context, hostNetworkType());
    }

    /** Makes type (ConnectivityManager.TYPE_WIFI, TYPE_ETHERNET, ...) the connected active network; -1 for none. */
    public static void set(Context context, int type) {
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private static int hostNetworkType() {
        int type = -1;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                if (new File("/sys/class/net/" + nif.getName() + "/wireless").exists()) {
                    return ConnectivityManager.TYPE_WIFI;
                }
                type = ConnectivityManager.TYPE_ETHERNET;
            }
        } catch (SocketException e) {
            return -1;
        }
        return type;
    }
}
