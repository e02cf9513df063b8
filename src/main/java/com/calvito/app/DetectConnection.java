package com.calvito.app;

import android.net.ConnectivityManager;

class DetectConnection {
    DetectConnection() {
    }

    static boolean checkInternetConnection(MainActivity mainActivity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService("connectivity");
        return (connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isAvailable() || !connectivityManager.getActiveNetworkInfo().isConnected()) ? false : true;
    }
}
