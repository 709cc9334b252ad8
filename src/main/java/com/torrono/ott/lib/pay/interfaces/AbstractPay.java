/*
 * Drives one product's order flow against the order service and reports outcomes through the
 * shared static mPayCallback. Each request is built from the user id, the static mProductId and
 * this instance's mChannelId, and is sent through HttpController with this object as the listener.
 * onHttpResponse routes the reply back by command. Service replies pass through answer, which
 * accepts only code 0; otherwise it reports 110008 with the service message, or 110013 when the
 * text is not JSON. Transport failures report 110014. Subclasses supply processOrderNumber to
 * start the actual payment once the order service has answered.
 */
package com.torrono.ott.lib.pay.interfaces;

import android.app.Activity;

import com.torrono.ott.lib.pay.interfaces.constant.OrderConstants;
import com.torrono.ott.lib.pay.interfaces.http.HttpController;
import com.torrono.ott.lib.pay.interfaces.http.HttpMessage;
import com.torrono.ott.lib.pay.interfaces.http.HttpProtocol;
import com.torrono.ott.lib.pay.interfaces.http.IOnResponseListener;
import com.torrono.ott.lib.pay.interfaces.util.HttpMessageUtil;
import com.torrono.ott.lib.pay.interfaces.util.OrderCommonUtil;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单流程：向订单服务下单（COMMAND_UNITED_ORDER_ADD），子类在 processOrderNumber 中拉起支付；
 * 鉴权、查询、取消续费和两个列表各发自己的命令。结果都经 callbackOrderResult 以调用方命令
 * 101 鉴权、102 下单、103 取消续费、104 未过期列表、105 历史列表、106 订单状态 回调 IPayCallback。
 */
public abstract class AbstractPay implements IOnResponseListener {

    /**
     * Static, so one callback is shared by every instance; results are dropped while it is null.
     */
    public static IPayCallback mPayCallback;
    /**
     * Also static, so all instances send the same product id, while mChannelId belongs to each
     * instance.
     */
    protected static String mProductId;

    /**
     * Set by orderProduct and cleared by release.
     */
    protected Activity mAct;
    protected String mChannelId;
    protected String mOrderId;
    protected String mUserId;
    protected String mPayChannelType;
    /**
     * Set when an order request starts; cleared when that request fails, when a status response
     * arrives, or by reset.
     */
    protected boolean mIsOrdering;
    /**
     * Set by checkPermisson; cleared when an auth response is read, or by reset.
     */
    protected boolean mIsChecking;
    protected String mPayStatus;
    /**
     * Result of the latest auth response; isOrdered only trusts it together with the matching
     * mUserId.
     */
    private boolean mOrdered;

    /**
     * Clears only the per-order state and keeps the activity, user and channel, so the instance
     * can order again.
     */
    public void reset() {
        mOrderId = null;
        mIsOrdering = false;
        mIsChecking = false;
    }

    public void release() {
        reset();
        mAct = null;
    }

    /**
     * orderParams 可为 json（payType 为手机支付渠道，其余键随下单请求发出）、订购类型或订购配置id
     */
    public void orderProduct(Activity act, String userId, String orderParams, int orderCount) {
        mAct = act;
        // Cleared before sending, so errors for this order never carry the previous order's id to
        // the callback.
        mOrderId = null;
        // A plain string gives no channel type; JSON without payType gives an empty string from
        // optString.
        mPayChannelType = OrderCommonUtil.isJson(orderParams) ? jsonOf(orderParams).optString("payType") : null;
        mIsOrdering = true;
        getOrderNum(userId, orderParams, orderCount);
    }

    public void orderProduct(Activity act, String orderParams) {
        // The user id comes from the JSON's userId (empty when absent, null for a plain string),
        // and one unit is ordered.
        orderProduct(act, OrderCommonUtil.isJson(orderParams) ? jsonOf(orderParams).optString("userId") : null, orderParams, 1);
    }

    public void getOrderNum(String userId, String orderParams, int orderCount) {
        mUserId = userId;
        try {
            JSONObject params = request(userId);
            params.put("orderCount", orderCount);
            // JSON keys are copied after the defaults, so they override userId, productId,
            // channelId or orderCount; for example {"orderCount":3} sends 3 whatever count was
            // passed.
            if (OrderCommonUtil.isJson(orderParams)) {
                JSONObject given = new JSONObject(orderParams);
                for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, given.get(key));
                }
            } else if (orderParams != null) {
                // A plain string counts as an order type only if it is month, quarter or year. For
                // example, quarter gives orderType=quarter, while cfg1 gives orderConfigId=cfg1. A
                // null orderParams adds neither key.
                params.put(OrderConstants.isOrderType(orderParams) ? "orderType" : "orderConfigId", orderParams);
            }
            HttpController.getInstance().httpPostCustom(HttpProtocol.COMMAND_UNITED_ORDER_ADD, params.toString(), null, this);
        } catch (JSONException e) {
            // A body that could not be built is reported as 110013 under caller command 102 and
            // ends the order in progress.
            mIsOrdering = false;
            callbackException(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110013, e);
        }
    }

    public boolean isOrdered(String userId) {
        // True only after an auth response said ordered for this same user; checkPermisson clears
        // the flag first, so a pending check reads false.
        return mOrdered && userId != null && userId.equals(mUserId);
    }

    public void checkPermisson(String userId) {
        mUserId = userId;
        mOrdered = false;
        mIsChecking = true;
        post(HttpProtocol.COMMAND_UNITED_ORDER_AUTH, userId);
    }

    public void cancelOrder(Activity act, String userId) {
        post(HttpProtocol.COMMAND_UNITED_ORDER_CANCEL_RENEW, userId);
    }

    public void getOrderUnexpiredList(Activity act, String userId) {
        get(HttpProtocol.COMMAND_UNITED_ORDER_UNEXPIRED_LIST, "userId=" + userId);
    }

    public void getOrderHistoryList(Activity act, String userId, int current, int pageSize) {
        get(HttpProtocol.COMMAND_UNITED_ORDER_HISTORY_LIST, "userId=" + userId + "&current=" + current + "&pageSize=" + pageSize);
    }

    public void queryOrderStatus(String orderId) {
        get(HttpProtocol.COMMAND_UNITED_ORDER_GET_STATUS, "orderId=" + orderId);
    }

    @Override
    public void onHttpResponse(int command, HttpMessage message) {
        String content;
        try {
            // A transport exception and a non-200 status both arrive here as IOException.
            content = HttpMessageUtil.getString(message);
        } catch (IOException e) {
            // A failed order request ends the order in progress.
            if (command == HttpProtocol.COMMAND_UNITED_ORDER_ADD) {
                mIsOrdering = false;
            }
            callbackException(command, 110014, e);
            return;
        }
        // Order, auth and status replies have dedicated handlers; any other command, here
        // cancel-renew and both lists, goes to processCustomResponse.
        if (command == HttpProtocol.COMMAND_UNITED_ORDER_ADD) {
            processOrderNumber(content);
        } else if (command == HttpProtocol.COMMAND_UNITED_ORDER_AUTH) {
            mIsChecking = false;
            processCheckPermisson(content);
        } else if (command == HttpProtocol.COMMAND_UNITED_ORDER_GET_STATUS) {
            // Any status response ends the ordering state, whether or not the order was paid.
            mIsOrdering = false;
            processGetOrderStatus(content);
        } else {
            processCustomResponse(command, content);
        }
    }

    /**
     * 下单响应：订单号、价格等，子类据此拉起支付
     */
    protected abstract void processOrderNumber(String responseContent);

    /**
     * 鉴权响应：ordered 为已订购
     */
    protected void processCheckPermisson(String responseContent) {
        JSONObject json = answer(HttpProtocol.COMMAND_UNITED_ORDER_AUTH, responseContent);
        if (json != null) {
            // A missing ordered key reads as false, which gives 110016.
            mOrdered = json.optBoolean("ordered");
            callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_AUTH, mOrdered ? 0 : 110016, mOrdered ? "已订购" : "未订购");
        }
    }

    /**
     * 订单状态响应：status 为 paid 或 unpaid
     */
    protected void processGetOrderStatus(String responseContent) {
        JSONObject json = answer(HttpProtocol.COMMAND_UNITED_ORDER_GET_STATUS, responseContent);
        if (json != null) {
            mPayStatus = json.optString("status");
            // Any status other than paid, including a missing one, is reported as 110017.
            if ("paid".equals(mPayStatus)) {
                callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_GET_STATUS, 0, "支付成功");
            } else {
                callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_GET_STATUS, 110017, "未支付");
            }
        }
    }

    /**
     * 取消续费和订单列表：响应内容原样交给调用方
     */
    protected void processCustomResponse(int command, String content) {
        // On code 0 the whole raw response text is passed on unchanged.
        if (answer(command, content) != null) {
            callbackOrderResult(command, 0, content);
        }
    }

    /**
     * Every result leaves through here with the current mOrderId, which is null after orderProduct
     * or reset until it is set again; commands not mapped below reach the callback unchanged.
     */
    protected void callbackOrderResult(int command, int responseCode, String content) {
        // 将内部请求命令转换为回调给调用方的命令
        if (command == HttpProtocol.COMMAND_UNITED_ORDER_AUTH)
            command = 101;
        else if (command == HttpProtocol.COMMAND_UNITED_ORDER_ADD)
            command = 102;
        else if (command == HttpProtocol.COMMAND_UNITED_ORDER_CANCEL_RENEW)
            command = 103;
        else if (command == HttpProtocol.COMMAND_UNITED_ORDER_GET_STATUS)
            command = 106;
        else if (command == HttpProtocol.COMMAND_UNITED_ORDER_HISTORY_LIST)
            command = 105;
        else if (command == HttpProtocol.COMMAND_UNITED_ORDER_UNEXPIRED_LIST)
            command = 104;
        if (mPayCallback != null) {
            mPayCallback.onHttpResponse(command, responseCode, mOrderId, content);
        }
    }

    /**
     * The exception's toString, its class name plus message, becomes the content.
     */
    protected void callbackException(int command, int code, Exception e) {
        callbackOrderResult(command, code, e.toString());
    }

    /**
     * 订单服务的响应：code 为 0 时返回其 json，否则回调错误并返回 null
     */
    private JSONObject answer(int command, String content) {
        try {
            JSONObject json = new JSONObject(content);
            // A reply without a code counts as -1 and so as an error; its msg, or an empty string,
            // is reported as 110008.
            if (json.optInt("code", -1) == 0) {
                return json;
            }
            callbackOrderResult(command, 110008, json.optString("msg"));
        } catch (JSONException e) {
            callbackException(command, 110013, e);
        }
        return null;
    }

    private JSONObject request(String userId) throws JSONException {
        // Common POST body: the user, the static product id and this instance's channel id.
        return new JSONObject().put("userId", userId).put("productId", mProductId).put("channelId", mChannelId);
    }

    private void post(int command, String userId) {
        try {
            HttpController.getInstance().httpPostCustom(command, request(userId).toString(), null, this);
        } catch (JSONException e) {
            callbackException(command, 110013, e);
        }
    }

    private void get(int command, String params) {
        // GET requests carry the same product and channel ids as query parameters after the
        // caller's own.
        HttpController.getInstance().httpGetCustom(command, params + "&productId=" + mProductId + "&channelId=" + mChannelId, null, this);
    }

    /**
     * Lenient parse for callers that already checked isJson: a bad string yields an empty object
     * instead of an exception.
     */
    private static JSONObject jsonOf(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
