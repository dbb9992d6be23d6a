/*
 * Static connectivity check that reads the ConnectivityManager's active network.
 */
package com.mellarix.collagemaker.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetwork {

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // When there is no active network the info is null, which gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
