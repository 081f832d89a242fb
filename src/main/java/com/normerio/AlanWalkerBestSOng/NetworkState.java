/*
 * Answers connectivity questions from the ConnectivityManager's active network. Both checks go
 * through activeNetwork, which gives null while the static context is unset, so they then report
 * false instead of failing.
 */
package com.normerio.AlanWalkerBestSOng;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection, and whether it is Wi-Fi. AudioCacheService sets the
 * context in onCreate; without one there is no network.
 */
public final class NetworkState {

    /**
     * While this is null, isConnected and isWifi both return false.
     */
    static Context context;

    /**
     * @return true when a network is connected
     */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * @return true when the connected network is Wi-Fi
     */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // A connected network of any other type, such as mobile, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
