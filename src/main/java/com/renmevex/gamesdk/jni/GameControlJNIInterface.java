/*
 * Requests the JNI bridge passes to its delegate: QR code bytes, commands or data for one or all
 * clients, and order calls. GameControlSDK implements these.
 */
package com.renmevex.gamesdk.jni;

public interface GameControlJNIInterface {



    byte[] onBuildQRCodeImage(int width, int height);
    void onSendCMDToClient(String ip, int cmd);
    void onSendCMDToAllClients(int cmd);
    void onSendDataToClient(String ip, String data);
    void onSendDataToAllClients(String data);
    void onUnifiedOrder(String openID, String payFirm, String appID, String channelID, String goodsID, int num);
    void onCheckOrderStatus(String searchId);
    void onCancelOrder(String searchId);
}
