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

    private static final String WEB_PAY_UNIFIEDORDER_URL = "http://pay.webpay.example/index/wxjsapi/unifiedOrder";
    private static final String WEB_PAY_SEARCHORDER_URL = "http://pay.webpay.example/index/wxjsapi/searchOrder";

    public void unifiedOrder(final String openid, String pay_firm, String appid, String channelId, final String goodsId, final int num, final GCUnifiedOrderCallback callback){

        Map<String, String> params = new HashMap<>();
        params.put("openid",openid);
        params.put("pay_firm",pay_firm);
        params.put("appid",appid);
        params.put("channelId",channelId);
        params.put("goodsId",goodsId);
        params.put("num",String.valueOf(num));

        HttpHelper.getInstance().sendHttpRequest(WEB_PAY_UNIFIEDORDER_URL, params, new HttpRequestListener() {
            @Override
            public void onSuccess(String resultStr) {
                JSONObject jsondata;
                try {
                    jsondata = new JSONObject(resultStr);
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
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    public void searchOrder(final String searchID, final GCSearchOrderCallback callback){
        Map<String, String> params = new HashMap<>();
        params.put("search_id", searchID);
        HttpHelper.getInstance().sendHttpRequest(WEB_PAY_SEARCHORDER_URL, params, new HttpRequestListener() {
            @Override
            public void onSuccess(String resultStr) {
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    if(jsonObject.getInt("Status")==1){
                        JSONObject result = jsonObject.getJSONObject("Result");
                        String orderStatus = result.getString("orderStatus");
                        callback.onSearchOrderInfoSuccess(searchID,Integer.valueOf(orderStatus));
                    }else {
                        int errorCode = jsonObject.getInt("ErrCode");
                        String errmsg = jsonObject.getString("ErrMsg");
                        callback.onSearchOrderInfoFailed(searchID,errorCode,errmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });

    }
}
