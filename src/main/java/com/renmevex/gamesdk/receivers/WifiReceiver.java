/*
 * Watches connectivity broadcasts and, when the Wi-Fi network is connected and reports its name,
 * hands that name to a delegate. The delegate can be given at construction or replaced later
 * through setDelegate.
 */
package com.renmevex.gamesdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiReceiver extends BroadcastReceiver {
    private Context context;
    private WifiReceiverDelegate delegate;

    public WifiReceiver(Context mContext, WifiReceiverDelegate callback) {
        context = mContext;
        delegate = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Only a connected Wi-Fi network that reports its name triggers the callback, so
            // disconnects, other network types and a missing extra info are ignored.
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED && networkInfo.getExtraInfo() != null) {
                // Strips every double quote from the reported name, so "\"Home\"" becomes Home.
                String ssid = networkInfo.getExtraInfo().replaceAll("\"", "");
                // With no delegate set, the name is read and then dropped.
                if (delegate != null) {
                    delegate.onSSIDChanged(ssid);
                }
            }
        }
    }

    /**
     * Takes effect on the next broadcast; passing null stops the callbacks.
     */
    public void setDelegate(WifiReceiverDelegate mDelegate) {
        delegate = mDelegate;
    }
}
