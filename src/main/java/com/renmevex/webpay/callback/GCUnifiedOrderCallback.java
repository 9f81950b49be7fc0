package com.renmevex.webpay.callback;

public interface GCUnifiedOrderCallback {
    /**
     * 成功调用unifiedOrder接口，参数及该渠道的search openid
     * @param openid 该openid用来标示传递过来的用户
     * @param searchId 该searchId用来搜索订单信息
     * @param parameters 传递给微信JS的数据
     */
    void onUnifiedOrderSuccess(String openid, String searchId, String parameters, String goodsId, int num);

    /**
     * 调用unifiedOrder API失败回调
     * @param errorCode 错误码
     * @param errmsg 错误信息
     */
    void onUnifiedOrderFailed(String openid, int errorCode, String errmsg);
}
