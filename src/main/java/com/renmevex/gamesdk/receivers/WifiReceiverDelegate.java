/*
 * Receives the connected Wi-Fi network name, with its quotes removed.
 */
package com.renmevex.gamesdk.receivers;

public interface WifiReceiverDelegate {
    void onSSIDChanged(String ssid);
}
