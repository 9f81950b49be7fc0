/*
 * Runs a local web server for controller clients and relays traffic in both directions. Server
 * events (start, connect, disconnect and incoming JSON messages) are decoded and passed to the
 * GameControlSDKInterface callback given to startServer. The GameControlJNIInterface methods wrap
 * commands or custom data in JSON with an action code and send them to one client or through the
 * untargeted sendMessage overload. Host and port from onStartServerSuccess feed a connect QR code
 * and are the baseline for restarting the server when a connectivity broadcast reports a different
 * SSID. Order calls go to a GCWebPaySDK, whose results come back here and are forwarded to the
 * same callback.
 */
package com.renmevex.gamesdk;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.util.Log;

import com.renmevex.gamesdk.constants.Action;
import com.renmevex.gamesdk.entities.GCHandler;
import com.renmevex.gamesdk.interfaces.GameControlSDKInterface;
import com.renmevex.gamesdk.jni.GameControlJNIInterface;
import com.renmevex.gamesdk.receivers.WifiReceiver;
import com.renmevex.gamesdk.receivers.WifiReceiverDelegate;
import com.renmevex.gamesdk.utils.QRCodeUtil;
import com.renmevex.webpay.GCWebPaySDK;
import com.renmevex.webpay.callback.GCWebPaySDKCallback;
import com.renmevex.webserver.RenmevexWebServer;
import com.renmevex.webserver.interfaces.RenmevexWebSocketCallback;
import com.renmevex.webserver.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameControlSDK implements RenmevexWebSocketCallback, WifiReceiverDelegate, GCWebPaySDKCallback, GameControlJNIInterface {

    /**
     * Single instance handed out by getInstance; it is created on the first call and never reset
     * in this class.
     */
    private static GameControlSDK gameControlSDK = null;
    /**
     * Set by onStartServerSuccess and cleared by stopServer; onSSIDChanged restarts the server
     * only while it is true.
     */
    private boolean isRunningWebServer = false;
    /**
     * Holds one GCHandler per connect event, so an ip that connects twice has two entries, and a
     * disconnect removes only the first match.
     */
    private List<GCHandler> connectPools=new ArrayList<>();
    private Context context;
    private WifiReceiver wifiReceiver;
    private RenmevexWebServer webServer;
    private GCWebPaySDK paySDK;

    /**
     * ssid, host and webServerPort hold what the server last reported in onStartServerSuccess;
     * host and port feed the QR code, and ssid is what onSSIDChanged compares against.
     */
    private String ssid;
    private String host;
    /**
     * Saved by startServer so that onSSIDChanged can restart the server with the same root.
     */
    private String webRootDocument;
    private int webServerPort;
    private int tcpServerPort;
    private int udpServerPort;


    private static final String APPID="YOUR_APP_ID";
    private static final String CHANNELID = "2004";




    /**
     * Only builds the receiver, server and pay SDK; nothing listens or serves until startServer.
     * setCallback comes before initizal, so the callback is in place before initialization runs.
     */
    public GameControlSDK(String mShareLibName, Context mContext){
        context=mContext;
        wifiReceiver = new WifiReceiver(mContext,this);
        webServer = new RenmevexWebServer(context);

        paySDK=new GCWebPaySDK(mContext);
        paySDK.setCallback(this);
        paySDK.initizal();
    }

    /**
     * The first call's arguments create the instance; later calls return it and ignore their
     * arguments.
     */
    public static GameControlSDK getInstance(String mShareLibName, Context context){
        if (gameControlSDK==null){
            gameControlSDK=new GameControlSDK(mShareLibName,context);
        }
        return gameControlSDK;
    }


    /**
     * Registers for connectivity broadcasts and stores the callback and root before starting the
     * server, so the start report from the server can already be forwarded and a later SSID change
     * can restart with the same root.
     */
    public void startServer(String rootDocumentPath, GameControlSDKInterface mCallback){
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(wifiReceiver, intentFilter);
        Logger.log("监听网络变化广播");
        callback = mCallback;
        webRootDocument = rootDocumentPath;
        webServer.setDebug(true);
        webServer.startServer(rootDocumentPath,this);
    }

    /**
     * Call only after startServer: unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    public void stopServer(){
        webServer.stopServer();
        isRunningWebServer=false;
        context.unregisterReceiver(wifiReceiver);
    }

/*************************JNI内容*******************/

    public byte[] onBuildQRCodeImage(int width,int height) {
        // Returns the connect QR code as PNG bytes, or null while the server has reported no host.
        // The quality value 100 is ignored for PNG, which is lossless.
        Log.d("GameControlSDK","onBuildQRCodeImage "+width+":"+height);
        Bitmap mBitmap = buildQRCodeForConnect(width, height);
        if (mBitmap == null){
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        // Pixels are freed once they are encoded, so this Bitmap must not be used afterwards.
        mBitmap.recycle();
        byte[] binaryData = baos.toByteArray();
        // Closing a ByteArrayOutputStream has no effect; its bytes were already copied out.
        try {
            baos.close();
        }catch ( Exception e){
            e.printStackTrace();
        }
        return binaryData;
    }

    /**
     * Returns null when host is null or empty, which is the case until onStartServerSuccess has
     * run.
     */
    public Bitmap buildQRCodeForConnect(int width,int height){
        Bitmap bitmap=null;
        if (host !=null && !host.equalsIgnoreCase("")) {
            String url="http://pay.gamepay.example/wxdemo/wxtest/index?ip="+host+"&port="+webServerPort;
            bitmap=QRCodeUtil.createQRImage(url,width,height);
        }
        return bitmap;
    }
	
	/**
	 * Builds the same image as onBuildQRCodeImage, but returns it unencoded and not recycled, so
	 * the caller can still use it; null without a host.
	 */
	public Bitmap onBuildQRCodeBitMap(int width,int height){
		return buildQRCodeForConnect(width,height);
	}

    /**
     * For cmd 103 this sends {"action":257,"command":103}, since 0x0101 is 257. Any failure while
     * building or sending is printed and swallowed, so the caller gets no error.
     */
    public void onSendCMDToClient(String ip, int cmd) {
        Log.d("GameControlSDK","onSendCMDToClient "+ip+":"+cmd);
        try {
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("action",Action.ACTION_COMMAND);
            mJsonObject.put("command",cmd);
            webServer.sendMessage(ip,mJsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the same message as onSendCMDToClient but sends it through the single-argument
     * sendMessage overload, which names no target ip.
     */
    public void onSendCMDToAllClients(int cmd) {
        Log.d("GameControlSDK","onSendCMDToAllClients "+cmd);
        try {
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("action",Action.ACTION_COMMAND);
            mJsonObject.put("command",cmd);
            webServer.sendMessage(mJsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * JSONObject stores data as a JSON string under action 258 (0x102), so quotes and other
     * special characters in it are escaped rather than breaking the message.
     */
    public void onSendDataToClient(String ip, String data) {
        Log.d("GameControlSDK","onSendDataToClient "+ip+":"+data);
        try {
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("action",Action.ACTION_CUSTOM_DATA);
            mJsonObject.put("data",data);
            webServer.sendMessage(ip,mJsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onSendDataToAllClients(String data) {
        Log.d("GameControlSDK","onSendDataToClient "+data);
        try {
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("action",Action.ACTION_CUSTOM_DATA);
            mJsonObject.put("data",data);
            webServer.sendMessage(mJsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes the arguments through unchanged.
     */
    public void onUnifiedOrder(String openID, String payFirm, String appID, String channelID, String goodsID, int num) {
        paySDK.unifiedOrder(openID,payFirm,appID,channelID,goodsID,num);
    }

    public void onCheckOrderStatus(String searchId) {
        paySDK.checkOrderStatus(searchId,90000,5000);
    }

    public void onCancelOrder(String searchId) {
        paySDK.cancelOrder(searchId);
    }


/**********************server callback *****************************/
    @Override
    public void onStartServerSuccess(String mSsid, String mHost, int mPort,boolean isWifiApEnable,String wifiApKey) {
        // Values are stored before the callback check, so the QR code and the SSID comparison stay
        // current even with no callback set; the access point flag and key are forwarded but not
        // kept.
        ssid= mSsid;
        host=mHost;
        webServerPort=mPort;
        isRunningWebServer=true;

        if (isRunningWebServer&&callback!=null){
            callback.onStartServerSuccess(ssid,host,webServerPort,isWifiApEnable,wifiApKey);
        }

    }

    @Override
    public void onHandleConnected(String ip) {
        GCHandler handler=new GCHandler(GCHandler.GCHandlerType.Web,ip);
        connectPools.add(handler);

        if (callback!=null){
            callback.onHandleConnected(ip);
        }
    }

    @Override
    public void onHandleDisconnect(String ip) {
        // The break right after remove is required: going on with the for-each after removing from
        // an ArrayList throws ConcurrentModificationException. An unknown ip removes nothing but
        // is still forwarded.
        for (GCHandler handler:connectPools){
            if (handler.getIp().equals(ip)){
                connectPools.remove(handler);
                break;
            }
        }

        if (callback!=null){
            callback.onHandleDisconnect(ip);
        }

    }

    @Override
    public void onReceivedData(String ip,String data) {
        try{
            JSONObject mJsonObject = new JSONObject(data);
            // For {"action":257,"command":103} this takes the command branch and calls
            // onReceivedCMD(ip,103); for {"action":258,"data":"x"} it calls
            // onReceivedData(ip,"x").
            int action = mJsonObject.getInt("action");
            // Any action other than the two constants is ignored without a callback.
            switch (action){
                case Action.ACTION_COMMAND:
                    int cmd = mJsonObject.getInt("command");
                    if (callback!=null){
                        callback.onReceivedCMD(ip,cmd);
                    }
                    break;
                case Action.ACTION_CUSTOM_DATA:
                    String businessData = mJsonObject.getString("data");
                    if (callback!=null){
                        callback.onReceivedData(ip,businessData);
                    }
                    break;
            }
        }catch (JSONException e){
            // Malformed JSON, a missing key or a non-numeric action ends up here, and the message
            // is dropped.
            e.printStackTrace();
        }
    }

    /**
     * Forwards only to the server; webServerPort changes only when onStartServerSuccess reports a
     * port.
     */
    public void setPort(int port){
        webServer.setPort(port);
    }

    /************************wifi广播**************************/

    @Override
    public void onSSIDChanged(String mSSID) {
        // Only this method locks on this object, so two connectivity reports cannot restart the
        // server at the same time.
        synchronized (this){
            // mSSID must not be null because equals is called on it; a null stored ssid always
            // counts as a change.
            if (!mSSID.equals(ssid)){//wifi ssid改变了
                Log.d("GameControlSDK","onSSIDChanged:"+ssid+" to "+mSSID);
                // A different SSID is ignored unless the server has reported a successful start
                // and has not been stopped.
                if (isRunningWebServer){
                    webServer.stopServer();
                    webServer.startServer(webRootDocument,this);
                }
            }
        }
    }

    /*****************微信支付状态回调***************************/
	
	@Override
    public void onUnifiedOrder(String openid ,String orderid, String params, String goodsId, int num){
        // A payment result that arrives before startServer has set callback is not forwarded.
        if (callback!=null){
            callback.onUnifiedOrderSuccess(openid,orderid,params,goodsId,num);
        }
    }

    @Override
    public void onUnifiedOrderFailed(String openid,int errorCode,String errMessage){
        if (callback!=null){
            callback.onUnifiedOrderFailed(openid,errorCode,errMessage);
        }
    }

    /**
     * This method and the payment callbacks after it only forward to the game callback; nothing is
     * stored here.
     */
    @Override
    public void onPayOrderSuccess(String openid,String orderid, String goodsId, int num){
        if (callback!=null){
            callback.onPayOrderSuccess(openid,orderid,goodsId,num);
        }
    }

    @Override
    public void onPayOrderFailed(String openid, String orderid, String goodsId, int num){
        if (callback!=null){
            callback.onPayOrderFailed(openid,orderid,goodsId,num);
        }
    }

    @Override
    public void onPayMissingOrderSuccess(String openid,String orderid, String goodsId, int num){
        if (callback!=null){
            callback.onPayMissingOrderSuccess(openid,orderid,goodsId,num);
        }
    }

    /**
     * Null until startServer assigns it; every forwarding method checks it first.
     */
    private GameControlSDKInterface callback;
}
