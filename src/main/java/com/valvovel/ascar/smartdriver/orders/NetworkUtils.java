/*
 * Reports whether the phone has an active network that is connected; with no active network at all
 * it reports false.
 */
package com.valvovel.ascar.smartdriver.orders;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public boolean isNetworkAvailable(ConnectivityManager connectivityManager) {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
