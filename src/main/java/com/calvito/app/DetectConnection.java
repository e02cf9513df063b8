/*
 * Reports whether the active network exists and is both available and connected; a missing network
 * or any failed check gives false, so callers treat the device as offline.
 */
package com.calvito.app;

import android.content.Context;
import android.net.ConnectivityManager;

class DetectConnection {
    static boolean checkInternetConnection(MainActivity mainActivity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return !(connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isAvailable() || !connectivityManager.getActiveNetworkInfo().isConnected());
    }
}
