package com.renmevex.gamesdk.interfaces;

/**
 * Implemented by the game. GameControlSDK calls these methods on server, network and payment
 * events.
 */
public interface GameControlSDKInterface {


    /**
     *@ 服务启动，并返回服务信息，包括wifissid、服务ip、端口
     */
    void onStartServerSuccess(String ssid,String host,int port,boolean isWifiApEnable,String wifiApKey);

    /**
     *@ 客户端连接服务
     */
    void onHandleConnected(String ip);

    /**
     *@ 客户端断开服务
     */
    void onHandleDisconnect(String ip);

    /**
     *@ 客户端命令发送到服务端
     */
    void onReceivedCMD(String ip,int cmd);

    /**
     *@ 客户端数据发送到服务端
     */
    void onReceivedData(String ip,String data);




    /**
     * Payment results reach the game only once startServer has set it as the callback; a result
     * that arrives before that is dropped.
     */
    void onUnifiedOrderSuccess(String openid ,String orderid, String params, String goodsId, int num);
    void onUnifiedOrderFailed(String openid,int errorCode,String errMessage);
    void onPayOrderSuccess(String openid,String orderid, String goodsId, int num);
    void onPayOrderFailed(String openid, String orderid, String goodsId, int num);
    void onPayMissingOrderSuccess(String openid,String orderid, String goodsId, int num);
}
