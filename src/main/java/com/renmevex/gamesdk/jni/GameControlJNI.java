/*
 * Process-wide singleton that joins a native library to Java code. The native methods carry
 * server, connection, message and payment events into the library loaded by setShareLibName. The
 * plain methods pass QR code, send and order requests on to a GameControlJNIInterface delegate.
 * setShareLibName must run before any native call, and setDelegate before any forwarding call.
 */
package com.renmevex.gamesdk.jni;

public class GameControlJNI {
    /**
     * Null until setDelegate is called; every forwarding method dereferences it, so a call before
     * that throws NullPointerException.
     */
    private GameControlJNIInterface delegate;
    /**
     * Created lazily on the first getInstance call, which has no locking.
     */
    private static GameControlJNI shareInstance = null;
    private String shareLibName;

    public static GameControlJNI getInstance(){
        if (GameControlJNI.shareInstance==null) {
            GameControlJNI.shareInstance=new GameControlJNI();
        }
        return GameControlJNI.shareInstance;
    }

    public void setDelegate(GameControlJNIInterface gameControlDelegate) {
        delegate = gameControlDelegate;
    }

    public void setShareLibName(String mShareLibName) {
        shareLibName=mShareLibName;
        // Loads the library by short name through System.loadLibrary; until it is loaded, a native
        // method call throws UnsatisfiedLinkError, and an unknown name throws it here.
        System.loadLibrary(mShareLibName);
    }

    //-------------JNI----------------------
    public native void onStartServerSuccess(String ssid,String host,int port,boolean isWifiApEnable,String wifiApKey);
    /**
     * Each native method is bound by JNI to a function in the loaded library.
     */
    public native void onHandleConnected(String ip);
    public native void onHandleDisconnect(String ip);
    public native void onNetworkChanged(String ssid, String host,int port);
    public native void onReceiveCommand(String ip,int cmd);
    public native void onReceiveData(String ip,String data);

    /**
     * These payment events match the payment callbacks of GameControlSDKInterface parameter for
     * parameter, so the values can be passed across unchanged.
     */
    public native void onUnifiedOrderSuccess(String openid ,String orderid, String params, String goodsId, int num);
    public native void onUnifiedOrderFailed(String openid,int errorCode,String errMessage);
    public native void onPayOrderSuccess(String openid,String orderid, String goodsId, int num);
    public native void onPayOrderFailed(String openid, String orderid, String goodsId, int num);
    public native void onPayMissingOrderSuccess(String openid,String orderid, String goodsId, int num);


    /**
     * Returns whatever the delegate builds; with GameControlSDK as the delegate, that is PNG
     * bytes, or null while no host is known.
     */
    public byte[] buildQRCodeImage(int width,int height) {
        return delegate.onBuildQRCodeImage(width,height);
    }

    /**
     * This method and each one after it pass their arguments unchanged to the matching on* method
     * of the delegate and add no checks.
     */
    public void sendCMDToClient(String  ip, int cmd) {
        delegate.onSendCMDToClient(ip,cmd);
    }

    public void sendCMDToAllClients(int cmd) {
        delegate.onSendCMDToAllClients(cmd);
    }

    public void sendDataToClient(String ip, String data) {
        delegate.onSendDataToClient(ip,data);
    }

    public void sendDataToAllClients(String data) {
        delegate.onSendDataToAllClients(data);
    }

    public void unifiedOrder(String openID, String payFirm, String appID, String channelID, String goodsID, int num) {
        delegate.onUnifiedOrder(openID,payFirm,appID,channelID,goodsID,num);
    }

    public void checkOrderStatus(String searchId) {
        delegate.onCheckOrderStatus(searchId);
    }

    public void cancelOrder(String searchId) {
        delegate.onCancelOrder(searchId);
    }
}
