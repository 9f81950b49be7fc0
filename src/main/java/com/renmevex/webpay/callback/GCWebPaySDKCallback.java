package com.renmevex.webpay.callback;

public interface GCWebPaySDKCallback {
    /**
     * 付款成功回调
     * @param openid openid
     * @param searchId 订单ID
     */
    void onPayOrderSuccess(String openid, String searchId, String goodsId, int num);

    /**
     * 未返回订单结果回调
     */
    void onPayMissingOrderSuccess(String openid, String searchId, String goodsId, int num);

    /**
     * 付款失败回调
     * @param openid openid
     * @param searchId 订单ID
     */
    void onPayOrderFailed(String openid, String searchId, String goodsId, int num);
    void onUnifiedOrderFailed(String openid, int errorCode, String errmsg);
    void onUnifiedOrder(String openid, String search_id, String data, String goods_id, int num);
}
