/*
 * Records a connected client's type and IP; only the IP can be read back, and Web is the only
 * type.
 */
package com.renmevex.gamesdk.entities;

/**
 * One connected client, kept in GameControlSDK's pool.
 */
public class GCHandler {
    public enum GCHandlerType {
        Web
    }

    private GCHandlerType type;
    private String ip;

    public GCHandler(GCHandlerType mType, String mIp) {
        type = mType;
        ip = mIp;
    }

    public String getIp() {
        return ip;
    }
}
