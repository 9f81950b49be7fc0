/*
 * Sends the two pay-server requests as form posts through HttpHelper and turns each JSON reply
 * into a call on the caller's callback: one request creates an order, the other looks up an
 * order's status. Both read the server base address at call time, and both replies share one
 * shape: Status 1 carries a Result object, and any other Status carries ErrCode and ErrMsg.
 * Transport errors, non-1 replies and JSON that lacks the expected fields all go to the failure
 * callback, so the caller handles failure in one place.
 */
package com.renmevex.webpay.services;

import com.renmevex.webpay.callback.GCSearchOrderCallback;
import com.renmevex.webpay.callback.GCUnifiedOrderCallback;
import com.renmevex.webpay.utils.HttpHelper;
import com.renmevex.webpay.utils.HttpRequestListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCWebPayService{

    /**
     * The system property that sets the pay server's base address, read at each request.
     */
    public static final String WEB_PAY_SERVER_PROPERTY = "webpay.server";
    private static final String WEB_PAY_SERVER = "http://pay.webpay.example";
    private static final String WEB_PAY_UNIFIEDORDER_PATH = "/index/wxjsapi/unifiedOrder";
    private static final String WEB_PAY_SEARCHORDER_PATH = "/index/wxjsapi/searchOrder";

    /**
     * Falls back to the built-in address when the webpay.server property is unset, so setting the
     * property changes the host for the next request without a restart; the path is appended as
     * is, e.g. base + "/index/wxjsapi/searchOrder".
     */
    private static String url(String path) {
        return System.getProperty(WEB_PAY_SERVER_PROPERTY, WEB_PAY_SERVER) + path;
    }

    /**
     * The final parameters are captured by the listener and echoed back in the callbacks, so the
     * caller learns which user, goods and quantity a reply belongs to.
     */
    public void unifiedOrder(final String openid, String pay_firm, String appid, String channelId, final String goodsId, final int num, final GCUnifiedOrderCallback callback){

        Map<String, String> params = new HashMap<>();
        params.put("openid",openid);
        params.put("pay_firm",pay_firm);
        params.put("appid",appid);
        params.put("channelId",channelId);
        params.put("goodsId",goodsId);
        params.put("num",String.valueOf(num));

        // The listener methods run on the main thread, because HttpHelper delivers them through a
        // main-looper handler.
        HttpHelper.getInstance().sendHttpRequest(url(WEB_PAY_UNIFIEDORDER_PATH), params, new HttpRequestListener() {
            @Override
            public void onSuccess(String resultStr) {
                JSONObject jsondata;
                try {
                    jsondata = new JSONObject(resultStr);
                    // getInt throws JSONException if Status is missing or not numeric, which lands
                    // in the catch below as code 1002.
                    if(jsondata.getInt("Status")==1){
                        JSONObject result = jsondata.getJSONObject("Result");
                        String search_id = result.getString("search_id");
                        String data = result.getString("parameters");
                        callback.onUnifiedOrderSuccess(openid, search_id, data, goodsId, num);
                    }else{
                        int errCode = jsondata.getInt("ErrCode");
                        String errmsg = jsondata.getString("ErrMsg");
                        callback.onUnifiedOrderFailed(openid, errCode,errmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reuses HttpHelper's 1002 code, so a reply that cannot be parsed reaches the
                    // caller like any other non-transport error, with the parser's message as
                    // text.
                    callback.onUnifiedOrderFailed(openid, HttpHelper.ExceptionCode.ExceptionCode_Other, e.getMessage());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onUnifiedOrderFailed(openid, errorCode, message);
            }
        });
    }

    public void searchOrder(final String searchID, final GCSearchOrderCallback callback){
        Map<String, String> params = new HashMap<>();
        params.put("search_id", searchID);
        HttpHelper.getInstance().sendHttpRequest(url(WEB_PAY_SEARCHORDER_PATH), params, new HttpRequestListener() {
            @Override
            public void onSuccess(String resultStr) {
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    if(jsonObject.getInt("Status")==1){
                        JSONObject result = jsonObject.getJSONObject("Result");
                        String orderStatus = result.getString("orderStatus");
                        // orderStatus arrives as a string field and is parsed into the int that
                        // the callback takes.
                        callback.onSearchOrderInfoSuccess(searchID,Integer.valueOf(orderStatus));
                    }else {
                        int errorCode = jsonObject.getInt("ErrCode");
                        String errmsg = jsonObject.getString("ErrMsg");
                        callback.onSearchOrderInfoFailed(searchID,errorCode,errmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onSearchOrderInfoFailed(searchID, HttpHelper.ExceptionCode.ExceptionCode_Other, e.getMessage());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onSearchOrderInfoFailed(searchID, errorCode, message);
            }
        });

    }
}
