package com.renmevex.webserver.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.HashMap;

/**
 * Reads the connected Wi-Fi network and the hotspot state from WifiManager.
 */
public class WifiUtil {
    private WifiManager wifiManager;

    private WifiUtil(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * A new reader for context each call, so no stale context is kept.
     */
    public static WifiUtil getInstance(Context context) {
        return new WifiUtil(context);
    }

    /**
     * "ssid": the connected network's name without quotes; "isWiFiApEnable": whether the hotspot
     * is on; "WifiApKey": the hotspot's key while it is on.
     */
    public HashMap<String, Object> getSSID() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("ssid", wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
        boolean isWifiApEnable = wifiManager.isWifiApEnabled();
        result.put("isWiFiApEnable", isWifiApEnable);
        if (isWifiApEnable) {
            WifiConfiguration config = wifiManager.getWifiApConfiguration();
            result.put("WifiApKey", config != null ? config.preSharedKey : "");
        }
        return result;
    }
}
