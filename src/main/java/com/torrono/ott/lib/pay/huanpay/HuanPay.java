/*
 * Starts a pay flow for a user through HuanPayManager and reports results through
 * callbackOrderResult and callbackException, which it inherits from AbstractPay. getOrderNum
 * checks its input, builds a JSON order request and posts it through HttpController with this
 * object as the listener. processOrderNumber parses the order-add response, stores the order id,
 * product name and price, and, if all three are valid, calls order() to build the key=value pay
 * string and hand it to HuanPayManager.pay. queryOrderStatus asks the SDK for one order's state
 * and maps the SDK's result code to callback codes. A single instance is shared through
 * getInstance until release clears it, and most failure paths clear mIsOrdering before they
 * report.
 */
package com.torrono.ott.lib.pay.huanpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torrono.ott.lib.log.LTLog;
import com.torrono.ott.lib.pay.interfaces.AbstractPay;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;
import com.torrono.ott.lib.pay.interfaces.constant.OrderConstants;
import com.torrono.ott.lib.pay.interfaces.http.HttpController;
import com.torrono.ott.lib.pay.interfaces.http.HttpMessage;
import com.torrono.ott.lib.pay.interfaces.http.HttpProtocol;
import com.torrono.ott.lib.pay.interfaces.util.OrderCallback;
import com.torrono.ott.lib.pay.interfaces.util.OrderCommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import tv.huan.sdk.pay2.jar.HuanCallback;
import tv.huan.sdk.pay2.jar.HuanPayManager;

public class HuanPay extends AbstractPay {

    private static final String TAG = HuanPay.class.getSimpleName();

    /**
     * 定额付费参数
     */
    private static String mAppPayKey = "999";

    /**
     * 包月签约标识参数
     */
    private static String mValidateType = "";

    /**
     * 欢网支付产品描述
     */
    private String mProductDescribe = "";

    /**
     * 欢网支付扩展参数
     */
    private String mExtension = "";

    /**
     * Sent as termUnitParam only when mValidateType is non-empty.
     */
    private String mTermUnitParam = "hd";
    /**
     * Static and replaced each time the constructor runs; orderPay and queryOrderStatus use it, so
     * getInstance must have been called first.
     */
    private static HuanPayManager mHuanPayManager;

    private String mProductName; // 欢网的产品名称

    /**
     * Filled from the response with optLong and cast to int when it is written into the pay
     * string.
     */
    private double mProductPrice; // 欢网产品的价格(欢网服务端返回)

    /**
     * At least 1 once getOrderNum has stored it, because non-positive counts are raised to 1.
     */
    private int mOrderCount; // 欢网产品手动设置的购买个数
    private String mSignType = "md5";

    /**
     * Holds the final pay string; orderPay passes this field to the SDK, so order() must set it
     * before orderPay runs.
     */
    private String mPayParameter;

    /**
     * Created lazily by getInstance and set back to null by release.
     */
    private static HuanPay mInstance;

    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * The parameter order differs from getInstance, which takes productId before channelId;
     * getInstance swaps the two back when it calls this constructor.
     */
    private HuanPay(Context context, String channelId, String productId, String appPayKey, String validateType, IPayCallback payCallback) {
        this.mProductId = productId;
        this.mChannelId = channelId;
        this.mAppPayKey = appPayKey;
        this.mValidateType = validateType;
        this.mPayCallback = payCallback;
        mHuanPayManager = new HuanPayManager(context);
    }

    /**
     * 获取HuanPay实例
     *
     * @param context
     * @param channelId
     * @param productId
     * @param appPayKey 定额付费参数
     * @param validateType 包月签约标识参数
     * @param payCallback
     * @return
     */
    public static HuanPay getInstance(Context context, String productId, String channelId, String appPayKey, String validateType, IPayCallback payCallback) {
        // Double-checked lock: later calls return the existing instance and ignore their
        // arguments, so a new productId, key or callback takes effect only after release.
        if (mInstance == null) {
            synchronized (HuanPay.class) {
                if (mInstance == null) {
                    mInstance = new HuanPay(context, channelId, productId, appPayKey, validateType, payCallback);
                }
            }
        }
        return mInstance;
    }

    @Override
    public void release() {
        super.release();
        // Clearing the instance lets the next getInstance build a fresh object, with a new
        // HuanPayManager and new arguments.
        mInstance = null;
    }

    @Override
    public void getOrderNum(String userId, String orderParams, int orderCount) {
        if (TextUtils.isEmpty(userId)) {
            mIsOrdering = false;
            callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110005, "userId为空!");
            return;
        }
        if (TextUtils.isEmpty(mChannelId)) {
            callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110007, "channelId为空！");
            return;
        }
        // A count of 0 or -3, for example, becomes an order for one unit.
        if (orderCount <= 0) {
            orderCount = 1;
        }
        mOrderCount = orderCount;
        mUserId = userId;

        JSONObject paramsObj;
        try {
            // orderParams may be a JSON object, an order type that OrderConstants recognises, or
            // otherwise an order config id; for example, the non-JSON string "abc" that is not an
            // order type becomes {"orderConfigId":"abc"}.
            if (OrderCommonUtil.isJson(orderParams)) {
                paramsObj = new JSONObject(orderParams);
            } else {
                if (OrderConstants.isOrderType(orderParams)) {
                    paramsObj = new JSONObject();
                    paramsObj.put("orderType", orderParams);
                } else {
                    paramsObj = new JSONObject();
                    paramsObj.put("orderConfigId", orderParams);
                }
            }

            // A productId inside the JSON takes precedence; the id given at construction is used
            // only when the JSON has none.
            String productId = paramsObj.optString("productId");
            if (TextUtils.isEmpty(productId)) {
                productId = mProductId;
            }
            if (TextUtils.isEmpty(productId)) {
                callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_AUTH, 110006, "productId为空");
                return;
            }

            // These four keys overwrite any keys of the same name the caller put in orderParams.
            paramsObj.put("userId", userId);
            paramsObj.put("productId", productId);
            paramsObj.put("channelId", mChannelId);
            paramsObj.put("orderCount", orderCount);

            // Asynchronous: this object is passed as the listener, and the response arrives later.
            HttpController.getInstance().httpPostCustom(HttpProtocol.COMMAND_UNITED_ORDER_ADD, paramsObj.toString(), null, this);
        } catch (Exception e) {
            mIsOrdering = false;
            callbackException(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110015, e);
        }

    }

    @Override
    public boolean isOrdered(String userId) {
        return false;
    }

    @Override
    public void cancelOrder(Activity act, String userId) {

    }

    @Override
    public void getOrderUnexpiredList(Activity act, String userId) {

    }

    @Override
    public void getOrderHistoryList(Activity act, String userId, int current, int pageSize) {

    }

    @Override
    protected void processOrderNumber(String responseContent) {
        if (!TextUtils.isEmpty(responseContent)) {
            try {
                JSONObject json = new JSONObject(responseContent);

                // The three fields are read only when code is 0; the checks below then test the
                // fields in a fixed order.
                int code = json.optInt("code");
                if (code == 0) {
                    mProductName = json.optString("productName");
                    mOrderId = json.optString("orderId");
                    // optLong drops any fraction, so a price of 9.9 is stored as 9.0.
                    mProductPrice = json.optLong("price");
                }

                // The first failing check, in the order order id, price, product name, is
                // reported, and all three fields are reset so that a later order starts clean.
                if (TextUtils.isEmpty(mOrderId)) {
                    callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110008, "orderId为空");
                    mProductName = null;
                    mOrderId = null;
                    mProductPrice = 0;
                    mIsOrdering = false;
                } else if (mProductPrice <= 0) {
                    callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110011, "订单金额错误");
                    mProductName = null;
                    mOrderId = null;
                    mProductPrice = 0;
                    mIsOrdering = false;
                } else if (TextUtils.isEmpty(mProductName)) {
                    callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110023, "产品名称为空");
                    mProductName = null;
                    mOrderId = null;
                    mProductPrice = 0;
                    mIsOrdering = false;
                } else {
                    // Payment starts only when the order id, price and product name are all valid.
                    order();
                }
            } catch (JSONException e) {
                mIsOrdering = false;
                callbackException(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110013, e);
            }

        } else {
            // An empty or null response is reported as code 110009.
            mIsOrdering = false;
            callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110009, "响应内容为空");
        }
    }

    private void order() {
        // mAct is inherited; without an activity no payment starts, and command 102 is reported
        // directly.
        if (mAct == null) {
            mIsOrdering = false;
            callbackOrderResult(102, 110005, "activity为空");
            return;
        }
        if (TextUtils.isEmpty(mUserId)) {
            // With no user id, the order id is used for accountID and validateParam in the
            // validateType branch.
            mUserId = mOrderId;
        }

        mIsOrdering = true;

        // For example, order id A1, count 2 and price 300.0 give
        // "appSerialNo=A1&appPayKey=...&productCount=2&productPrice=300&orderType=rmb" followed by
        // the notice address, with the price cast to int.
        mPayParameter = "appSerialNo=" + mOrderId + "&appPayKey=" + mAppPayKey + "&productName=" + mProductName + "&productCount=" + mOrderCount
                + "&productPrice=" + (int) mProductPrice + "&orderType=rmb" + "&noticeUrl=http://trade.vendor.example:5000/v1/callback/huan/pay";
        StringBuilder paramsBuilder = new StringBuilder(mPayParameter);

        if (!TextUtils.isEmpty(mProductDescribe)) {
            paramsBuilder.append("&productDescribe=" + mProductDescribe);
        }

        if (!TextUtils.isEmpty(mExtension)) {
            paramsBuilder.append("&extension=" + mExtension);
        }

        if (!TextUtils.isEmpty(mValidateType)) {
            paramsBuilder.append("&validateType=" + mValidateType);
            paramsBuilder.append("&accountID=" + mUserId);
            paramsBuilder.append("&validateParam=" + mUserId);
            paramsBuilder.append("&termUnitParam=" + mTermUnitParam);
        }

        // signType is always the last parameter.
        paramsBuilder.append("&signType=" + mSignType);
        mPayParameter = paramsBuilder.toString();
        LTLog.i(TAG, "payParameter:" + mPayParameter);

        // Calls orderPay with payWay 2.
        orderPay(mPayParameter, 2);
    }

    /**
     * 进行欢网支付，可选欢网专享支付和第三方支付
     *
     * @param payWay 1  欢网专享支付, 2 第三方支付
     */
    private void orderPay(String payParameter, int payWay) {
        // A payWay other than 1 or 2 does nothing; exceptions from the SDK are only printed, so
        // the caller receives no callback.
        try {
            if (payWay == 1) { // 跳转欢网专享支付
                mHuanPayManager.pay(mPayParameter, new HuanCallback() {

                    @Override
                    public void callback(int state, String log) {
                        // Under command 100002, SDK state 1 becomes code 0, state 2 is forwarded
                        // with the SDK's log text, and any other state is reported as its own code
                        // with a generic error message.
                        if (state == 1) {
                            callbackOrderResult(100002, 0, "支付成功");
                        } else if (state == 2) {
                            callbackOrderResult(100002, state, log);
                        } else {
                            callbackOrderResult(100002, state, "欢网服务器返回了错误结果");
                        }
                    }
                });
            } else if (payWay == 2) { // 跳转第三方支付
                mHuanPayManager.pay(mPayParameter, new HuanCallback() {

                    @Override
                    public void callback(int state, String log) {
                        if (state == 1) {
                            callbackOrderResult(100002, 0, "支付成功");
                        } else if (state == 2) {
                            callbackOrderResult(100002, state, log);
                        } else {
                            callbackOrderResult(100002, state, "欢网服务器返回了错误结果");
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void queryOrderStatus(String orderId) {
        try {
            // Asynchronous SDK query; every outcome is reported under command 100003.
            mHuanPayManager.payOrderState(orderId, mAppPayKey, new HuanCallback() {
                @Override
                public void callback(int state, String log) {
                    LTLog.i(TAG, "state:" + state);
                    LTLog.i(TAG, "log:" + log);
                    Message msg = new Message();
                    if (state == 1) {
                        int responseCode = 0;
                        // 查询结果码位于返回内容最后一个"="之后
                        String queryCode = log.substring(log.lastIndexOf("=") + 1, log.length());
                        msg.arg1 = 1;
                        mHandler.sendMessage(msg);
                        // Several SDK codes share a callback code: 0002 and 0003 both map to
                        // 110017, 0001 and 0004 both map to 110008, and unknown codes map to
                        // 110025.
                        if ("0000".equals(queryCode)) {
                            responseCode = 0;
                            callbackOrderResult(100003, responseCode, "支付成功");
                        } else if ("0001".equals(queryCode)) {
                            responseCode = 110008;
                            callbackOrderResult(100003, responseCode, "订单不存在");
                        } else if ("0002".equals(queryCode)) {
                            responseCode = 110017;
                            callbackOrderResult(100003, responseCode, "未支付");
                        } else if ("0003".equals(queryCode)) {
                            responseCode = 110017;
                            callbackOrderResult(100003, responseCode, "支付中");
                        } else if ("0004".equals(queryCode)) {
                            responseCode = 110008;
                            callbackOrderResult(100003, responseCode, "订单已失效");
                        } else if ("9990".equals(queryCode)) {
                            responseCode = 110028;
                            callbackOrderResult(100003, responseCode, "请求参数不合法");
                        } else if ("9999".equals(queryCode)) {
                            responseCode = 110024;
                            callbackOrderResult(100003, responseCode, "联网失败");
                        } else {
                            responseCode = 110025;
                            callbackOrderResult(100003, responseCode, "返回了未知数据");
                        }
                    } else {
                        // Any SDK state other than 1 is reported as 110025.
                        int responseCode = 110025;
                        callbackOrderResult(100003, responseCode, "接口调用失败");
                    }
                }
            });
        } catch (Exception e) {
            // A failure while starting the query uses the same code 110025, but is reported
            // through callbackException.
            int responseCode = 110025;
            callbackException(100003, responseCode, e);
        }
    }

    @Override
    public void onHttpResponse(int command, HttpMessage message) {
        // Defers entirely to AbstractPay.
        super.onHttpResponse(command, message);
    }

    public void setCallback(OrderCallback callback) {
    }

}
