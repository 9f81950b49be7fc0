package com.renmevex.webserver.interfaces;

/**
 * Events of RenmevexWebServer, delivered on the thread that created the server.
 */
public interface RenmevexWebSocketCallback {
    void onStartServerSuccess(String ssid, String host, int port, boolean isWifiApEnable, String wifiApKey);
    void onHandleConnected(String ip);
    void onHandleDisconnect(String ip);
    void onReceivedData(String ip, String data);
}
