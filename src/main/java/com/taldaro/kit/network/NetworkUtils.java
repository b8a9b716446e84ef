/*
 * Asks the system ConnectivityManager for the active network to report whether the device is
 * online and over which kind of network. Both public checks go through the same lookup and treat a
 * missing or unconnected network as offline.
 */
package com.taldaro.kit.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks over the system ConnectivityManager.
 */
public class NetworkUtils {

    /**
     * Only four coarse kinds are used: NONE when offline, and OTHER for any type not listed below.
     */
    public enum ConnectionType {
        NONE,
        WIFI,
        MOBILE,
        OTHER
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that is still connecting counts as not connected.
        return info != null && info.isConnected();
    }

    /** The kind of the active network; NONE when there is no connected network. */
    public static ConnectionType getConnectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // The same rule as isConnected, so NONE here always matches isConnected returning false.
        if (info == null || !info.isConnected()) {
            return ConnectionType.NONE;
        }
        // Every mobile subtype (DUN, HIPRI, MMS, SUPL) counts as MOBILE, so callers checking for
        // metered data do not miss them.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return ConnectionType.MOBILE;
            default:
                // Covers types such as Ethernet, Bluetooth or VPN.
                return ConnectionType.OTHER;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which both callers turn into "not connected".
        return manager.getActiveNetworkInfo();
    }
}
