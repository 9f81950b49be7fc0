package com.renmevex.webpay.callback;

public interface GCSearchOrderCallback {
    /**
     * 调用SearchOrder API成功，则返回订单状态，否则返回错误码
     * @param orderStatus 订单状态
     */
    void onSearchOrderInfoSuccess(String searchId,int orderStatus);

    /**
     * 调用searchOrder API失败回调
     * @param errorCode 错误码
     * @param errmsg 错误信息
     */
    void onSearchOrderInfoFailed(String searchId, int errorCode, String errmsg);
}
