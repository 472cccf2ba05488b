/*
 * Logs the device's connectivity state, as connected or disconnected, each time the receiver gets
 * a broadcast.
 */
package com.zalmelix.tksforparents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager connectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as disconnected when there is no active network, or when it is not available or
        // not connected. Only when all three checks pass is the connected message logged.
        if (connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isAvailable() || !connectivityManager.getActiveNetworkInfo().isConnected())
            Log.e("eSchool", "Internet Disconnected");
        else
            Log.e("eSchool", "Internet Connected");
    }
}
