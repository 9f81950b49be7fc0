/*
 * Receives a request's raw response body, or its error code and text.
 */
package com.renmevex.webpay.utils;

public interface HttpRequestListener {
    public void onSuccess(String response);
    public void onError(int errorCode, String message);
}
