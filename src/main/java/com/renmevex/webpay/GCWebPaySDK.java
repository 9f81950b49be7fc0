/*
 * Creates payment orders through GCWebPayService, keeps them in a local order table through
 * DatabaseHelper, polls their status and reports each outcome to a GCWebPaySDKCallback. The
 * service answers unifiedOrder through this object's onUnifiedOrderSuccess or
 * onUnifiedOrderFailed; success stores the order with status 0. Every result is packed into a
 * HashMap and posted as a Message, and the handler unpacks it and calls the callback on its own
 * thread. checkOrderStatus polls one stored order on a Timer, and initizal rechecks every order
 * still at 0. The stored status is shared through the table: 1 means paid, while 2, -1 and 3 are
 * final failures, and cancelOrder writes 3.
 */
package com.renmevex.webpay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renmevex.webpay.beans.GCOrder;
import com.renmevex.webpay.callback.GCSearchOrderCallback;
import com.renmevex.webpay.callback.GCUnifiedOrderCallback;
import com.renmevex.webpay.callback.GCWebPaySDKCallback;
import com.renmevex.webpay.services.GCWebPayService;
import com.renmevex.webpay.utils.DatabaseHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GCWebPaySDK implements GCUnifiedOrderCallback {

    /**
     * Created by the first shareInstance call and reused afterwards, so the context from that
     * first call is the one kept.
     */
    private static GCWebPaySDK instance;
    private String TAG = "GCWebPaySDK";

    /**
     * Message codes: each one picks a branch in handleMessage, and the code that posts must use
     * the same map keys that branch reads.
     */
    private int HANDLE_WHAT_UNIFIED_ORDER = 0;
    private int HANDLE_WHAT_UNIFIED_ORDER_FAILED = 1;
    private int HANDLE_WHAT_PAY_SUCCESS = 2;
    private int HANDLE_WHAT_PAY_FAILED = 3;
    private int HANDLE_WHAT_PAY_CANCEL = 4;
    private int HANDLE_WHAT_PAY_MISSING_ORDER_SUCCESS = 5;

    private Context mContext;
    private GCWebPaySDKCallback mCallback;
    /**
     * The no-argument Handler is bound to the Looper of the thread that constructs this object, so
     * callbacks run there. It calls mCallback without a null check, so setCallback must come
     * before any message arrives.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLE_WHAT_UNIFIED_ORDER) {
                HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
                String openid = (String) obj.get("openid");
                String orderid = (String) obj.get("searchid");
                String params = (String) obj.get("params");
                String goodsid = (String) obj.get("goodsid");
                // Casting the boxed value to int needs "num" to hold an Integer, which the
                // autoboxed getNum() put supplies.
                int num = (int) obj.get("num");
                mCallback.onUnifiedOrder(openid, orderid, params, goodsid, num);
            } else if (msg.what == HANDLE_WHAT_UNIFIED_ORDER_FAILED) {
                HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
                String openid = (String) obj.get("openid");
                int errCode = (int) obj.get("errCode");
                String errMessage = (String) obj.get("errMessage");
                mCallback.onUnifiedOrderFailed(openid, errCode, errMessage);
            } else if (msg.what == HANDLE_WHAT_PAY_SUCCESS) {
                HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
                String openid = (String) obj.get("openid");
                String orderid = (String) obj.get("searchid");
                String goodsid = (String) obj.get("goodsid");
                int num = (int) obj.get("num");
                mCallback.onPayOrderSuccess(openid, orderid, goodsid, num);
            } else if (msg.what == HANDLE_WHAT_PAY_FAILED) {
                HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
                String openid = (String) obj.get("openid");
                String orderid = (String) obj.get("searchid");
                String goodsid = (String) obj.get("goodsid");
                int num = (int) obj.get("num");
                mCallback.onPayOrderFailed(openid, orderid, goodsid, num);
            } else if (msg.what == HANDLE_WHAT_PAY_MISSING_ORDER_SUCCESS) {
                HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
                String openid = (String) obj.get("openid");
                String orderid = (String) obj.get("searchid");
                String goodsid = (String) obj.get("goodsid");
                int num = (int) obj.get("num");
                mCallback.onPayMissingOrderSuccess(openid, orderid, goodsid, num);
            }
        }
    };
    /**
     * Does the remote create and search requests; every caller here passes it a callback for the
     * answer.
     */
    private GCWebPayService service = new GCWebPayService();

    public GCWebPaySDK(Context context) {
        mContext = context;
    }

    public static GCWebPaySDK shareInstance(Context context) {
        if (instance == null) {
            instance = new GCWebPaySDK(context);
        }

        return instance;
    }

    public void setCallback(GCWebPaySDKCallback callback) {
        mCallback = callback;
    }

    /**
     * Recovers orders left at status 0, for example an order whose poll ended early. For each one
     * it searches the service once; a paid order is reported through onPayMissingOrderSuccess.
     */
    public void initizal() {
        try {
            List<GCOrder> orderList = DatabaseHelper.getHelper(mContext).getOrderDao().queryBuilder().where().eq("status", 0).query();
            for (GCOrder order : orderList) {
                service.searchOrder(order.getSearchID(), new GCSearchOrderCallback() {
                    @Override
                    public void onSearchOrderInfoSuccess(String searchid, int orderStatus) {
                        if (orderStatus == 1) {
                            HashMap<String, Object> obj = new HashMap<String, Object>();
                            obj.put("openid", order.getOpenId());
                            obj.put("searchid", order.getSearchID());
                            obj.put("goodsid",order.getGoodsID());
                            obj.put("num", order.getNum());
                            Message message = Message.obtain(handler, HANDLE_WHAT_PAY_MISSING_ORDER_SUCCESS, obj);
                            handler.sendMessage(message);
                        }

                        // Stores whatever status the service returned, so an order that is no
                        // longer 0 is not searched again by a later initizal.
                        order.setStatus(orderStatus);
                        try {
                            DatabaseHelper.getHelper(mContext).getOrderDao().update(order);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed search leaves the order at 0, so the next initizal retries it.
                    @Override
                    public void onSearchOrderInfoFailed(String searchid, int errorCode, String errMessage) {

                    }
                });
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void unifiedOrder(String openid, String payFirm, String appID, String channelID, String goodsID, int num) {
        service.unifiedOrder(openid, payFirm, appID, channelID, goodsID, num, this);
    }

    /**
     * during and interval are in milliseconds, because they go straight to Timer. For example,
     * during 10000 and interval 2000 run at 2000, 4000, 6000, 8000 and 10000 ms; the fifth run is
     * the last, so at most five searches go out. Timer rejects an interval of zero or less.
     */
    public void checkOrderStatus(String searchId, int during, int interval) {
        GCOrder order = null;
        try {
            List<GCOrder> orderList = DatabaseHelper.getHelper(mContext).getOrderDao().queryBuilder().where().eq("searchid", searchId).query();
            // Only the first matching row is used. If no row matches, nothing is polled and no
            // callback is ever posted.
            if (orderList.size() > 0) {
                order = orderList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (order != null) {
            // Copies the order into a final local so that the anonymous task and callbacks can
            // capture it.
            GCOrder theOrder = order;
            // Each call has its own timer and counter, so overlapping checks do not meet.
            Timer searchOrderTimer = new Timer();
            TimerTask searchOrderTimerTask = new TimerTask() {
                // Lives in the task, so it accumulates across the runs of this one timer.
                private int searchOrderTimeCount = 0;

                @Override
                public void run() {
                    // Give up once the total polling time reaches the allowed duration. The
                    // counter advances whether or not earlier searches have answered, so the limit
                    // bounds the number of searches issued; the last search's answer decides.
                    searchOrderTimeCount += interval;
                    boolean last = searchOrderTimeCount >= during;
                    if (last) {
                        searchOrderTimer.cancel();
                    }
                    service.searchOrder(searchId, new GCSearchOrderCallback() {
                        @Override
                        public void onSearchOrderInfoSuccess(String searchid, int orderStatus) {
                            // Paid: stops further polling, stores status 1 and reports success.
                            if (orderStatus == 1) {
                                searchOrderTimer.cancel();

                                try {
                                    theOrder.setStatus(1);
                                    DatabaseHelper.getHelper(mContext).getOrderDao().update(theOrder);

                                    HashMap<String, Object> obj = new HashMap<String, Object>();
                                    obj.put("openid", theOrder.getOpenId());
                                    obj.put("searchid", searchid);
                                    obj.put("goodsid", theOrder.getGoodsID());
                                    obj.put("num", theOrder.getNum());
                                    handler.sendMessage(Message.obtain(handler, HANDLE_WHAT_PAY_SUCCESS, obj));
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            } else if (orderStatus == 2 || orderStatus == -1 || orderStatus == 3) {
                                searchOrderTimer.cancel();

                                try {
                                    theOrder.setStatus(orderStatus);
                                    DatabaseHelper.getHelper(mContext).getOrderDao().update(theOrder);

                                    HashMap<String, Object> obj = new HashMap<String, Object>();
                                    obj.put("openid", theOrder.getOpenId());
                                    obj.put("searchid", searchid);
                                    obj.put("goodsid", theOrder.getGoodsID());
                                    obj.put("num", theOrder.getNum());
                                    handler.sendMessage(Message.obtain(handler, HANDLE_WHAT_PAY_FAILED, obj));
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A status that is not final counts as a failed search.
                                onSearchOrderInfoFailed(searchid, orderStatus, null);
                            }
                        }

                        @Override
                        public void onSearchOrderInfoFailed(String searchid, int errorCode, String errMessage) {
                            // Only the failure on the last run is reported, and only then as a pay
                            // failure; failures on earlier runs are silent and polling continues.
                            if (last) {
                                HashMap<String, Object> obj = new HashMap<String, Object>();
                                obj.put("openid", theOrder.getOpenId());
                                obj.put("searchid", searchId);
                                obj.put("goodsid", theOrder.getGoodsID());
                                obj.put("num", theOrder.getNum());
                                handler.sendMessage(Message.obtain(handler, HANDLE_WHAT_PAY_FAILED, obj));
                            }
                        }
                    });
                }
            };

            // The first search happens after one interval, not at once, and then every interval
            // after that.
            searchOrderTimer.schedule(searchOrderTimerTask, interval, interval);
        }
    }

    /**
     * Changes only the stored status to 3. It sends nothing to the service and does not stop a
     * running checkOrderStatus timer.
     */
    public void cancelOrder(String searchId) {
        try {
            List<GCOrder> orderList = DatabaseHelper.getHelper(mContext).getOrderDao().queryBuilder().where().eq("searchid", searchId).query();
            if (orderList.size() > 0) {
                GCOrder order = orderList.get(0);
                order.setStatus(3);
                DatabaseHelper.getHelper(mContext).getOrderDao().update(order);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnifiedOrderSuccess(String openid, String searchID, String parameters, String goodsid, int num) {
        GCOrder order = null;

        try {
            order = new GCOrder(openid, searchID, goodsid, num, parameters, 0);
            DatabaseHelper.getHelper(mContext).getOrderDao().create(order);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        HashMap<String, Object> obj = new HashMap<String, Object>();
        obj.put("openid", openid);
        obj.put("searchid", searchID);
        obj.put("params", parameters);
        obj.put("goodsid", order.getGoodsID());
        obj.put("num", order.getNum());
        handler.sendMessage(Message.obtain(handler, HANDLE_WHAT_UNIFIED_ORDER, obj));
    }

    @Override
    public void onUnifiedOrderFailed(String openid, int errCode, String errMessage) {
        HashMap<String, Object> obj = new HashMap<String, Object>();
        obj.put("openid", openid);
        obj.put("errCode", errCode);
        obj.put("errMessage", errMessage);
        Message message = Message.obtain(handler, HANDLE_WHAT_UNIFIED_ORDER_FAILED, obj);
        handler.sendMessage(message);
    }
}
