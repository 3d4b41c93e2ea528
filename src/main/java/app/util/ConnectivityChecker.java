/*
 * Answers one yes/no question about network connectivity, reading the system connectivity service
 * afresh on every call.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device currently has a connected network.
 */
public class ConnectivityChecker {

    private final Context context;

    public ConnectivityChecker(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network, for example in airplane mode, the info is null and the result is
        // false; a network that is still connecting also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
