/*
 * Reports whether the device has a usable active network, choosing the query API by Android
 * version.
 */
package com.pelbevik.braina;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {

    public static Boolean isNetworkAvailable(Application app) {
        ConnectivityManager conMgr = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On Android M and later, the active network counts only if its capabilities include
        // Wi-Fi, cellular, Ethernet or Bluetooth transport; a missing network or missing
        // capabilities gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = conMgr.getActiveNetwork();
            if (activeNetwork == null) return false;
            NetworkCapabilities networkCapabilities = conMgr.getNetworkCapabilities(activeNetwork);
            return networkCapabilities != null &&
                    (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        } else {
            // Older versions fall back to NetworkInfo and require the active network to be
            // connected; no active network gives false.
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }
}
