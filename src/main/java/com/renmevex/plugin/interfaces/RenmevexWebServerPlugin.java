package com.renmevex.plugin.interfaces;

import android.content.Context;

import com.renmevex.webserver.interfaces.RenmevexWebSocketCallback;

/**
 * Web socket server lifecycle: the setters configure it, and startServer takes the web root in the
 * assets and an event callback.
 */
public interface RenmevexWebServerPlugin {
    void setContext(Context mContext);
    void setPort(int webSocketPort);
    void setWebDocumentPath(String webDocumentPath);
    void setDebug(boolean isDebug);
    void startServer(String rootPath, RenmevexWebSocketCallback callback);
    void stopServer();
    void sendMessage(String clientID, String message);
    void sendMessage(String message);
}
