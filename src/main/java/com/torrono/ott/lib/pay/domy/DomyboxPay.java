/*
 * Runs the order flow for one payment channel as a process-wide singleton built on AbstractPay.
 * getInstance creates the instance once and afterwards only refreshes the shared appCode and
 * productId. Server replies arrive through onHttpResponse, which dispatches on the command id.
 * processOrderNumber parses the order reply and checks its order id, price and duration. When all
 * pass, order() opens DomyboxPayActivity with the order fields as extras. mIsOrdering marks an
 * order in progress and is cleared on the failure paths of these order steps.
 */
package com.torrono.ott.lib.pay.domy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torrono.ott.lib.pay.interfaces.AbstractPay;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;
import com.torrono.ott.lib.pay.interfaces.http.HttpMessage;
import com.torrono.ott.lib.pay.interfaces.http.HttpProtocol;
import com.torrono.ott.lib.pay.interfaces.util.HttpMessageUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DomyboxPay extends AbstractPay {

    private static DomyboxPay mInstance = null;
    /**
     * Static, so the partner code is shared by every caller and overwritten by each later
     * getInstance call; order() sends it as the partnerId extra.
     */
    private static String mAppCode;

    /**
     * The product fields below are filled by processOrderNumber from a reply whose code is 0, and
     * read by order() to build the payment intent.
     */
    private String mProductName;
    /**
     * In yuan, converted from the integer price in fen; it must be above zero for the order to go
     * on.
     */
    private float mProductPrice;
    /**
     * Must be above zero for the order to go on; it is sent as the chargingDuration extra.
     */
    private int mProductDuration;
    private String mProductToken;

    /**
     * Private, so instances come only through getInstance; the callback and channel stored here
     * keep their first values while the instance lives.
     */
    private DomyboxPay(Context context, String appCode, String productId, String channelId, IPayCallback payCallback) {
        mPayCallback = payCallback;
        mAppCode = appCode;
        mProductId = productId;
        mChannelId = channelId;
        init(context);
    }

    private void init(Context context) {
    }

    /**
     * appCode  对应订单仓库渠道账号appCode
     * productId  这个渠道要升级的productId
     */
    public static DomyboxPay getInstance(Context context, String appCode, String productId, String channelId, IPayCallback payCallback) {
        // Double-checked creation: the outer test skips locking once the instance exists, and the
        // inner test stops two threads that both saw null from each creating one.
        if (mInstance == null) {
            synchronized (DomyboxPay.class) {
                if (mInstance == null) {
                    mInstance = new DomyboxPay(context, appCode, productId, channelId, payCallback);
                }
            }
        } else {
            // An existing instance takes only the new appCode and productId; the context,
            // channelId and callback passed now are not used.
            mAppCode = appCode;
            mProductId = productId;
        }
        return mInstance;
    }

    @Override
    public void release() {
        super.release();
        // Clearing the singleton makes the next getInstance build a fresh instance with the
        // callback and channel given then.
        mInstance = null;
    }

    @Override
    public void orderProduct(Activity act, String userId, String orderParams, int orderCount) {
        super.orderProduct(act, userId, orderParams, orderCount);
    }

    @Override
    protected void processOrderNumber(String responseContent) {
        // Null or empty content skips parsing and reports code 110009.
        if (!TextUtils.isEmpty(responseContent)) {
            try {
                JSONObject json = new JSONObject(responseContent);
                int code = json.optInt("code");
                // A missing code also reads as 0 through optInt; the checks below decide whether
                // the order can go on.
                if (code == 0) {
                    mProductName = json.optString("productName");
                    // Example: a price of 1990 fen gives 19.9; a missing price reads as 0 and is
                    // rejected by the price check below.
                    mProductPrice = json.optInt("price") / 100.0f;//原单位分，转化为元
                    mProductDuration = json.optInt("duration");
                    mOrderId = json.optString("orderId");
                    mProductToken = json.optString("token");
                }

                // The checks run in order: order id, then price, then duration. Only when all
                // three pass does order() open the payment screen. Each failure clears mIsOrdering
                // and reports its own code: 110008, 110011 or 110012.
                if (TextUtils.isEmpty(mOrderId)) {
                    mIsOrdering = false;
                    // The partial order fields are reset to null and 0, so they are not sent with
                    // a later order.
                    mProductName = null;
                    mOrderId = null;
                    mProductPrice = 0;
                    callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110008, "orderId为空：" + responseContent);
                } else if (mProductPrice <= 0) {
                    mIsOrdering = false;
                    callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110011, "订单金额小于0");
                } else if (mProductDuration <= 0) {
                    mIsOrdering = false;
                    callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110012, "订单持续时间小于0");
                } else {
                    //进入下单界面
                    order();
                }
            } catch (JSONException e) {
                // Malformed JSON ends the order attempt and reports the exception under 110013.
                mIsOrdering = false;
                callbackException(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110013, e);
            }
        } else {
            mIsOrdering = false;
            callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110009, "响应内容为空");
        }
    }

    /**
     * 进入下单界面
     */
    private void order() {
        // Without an activity nothing can be started, so the order ends with code 110005.
        if (null != mAct) {
            // The flag stays set while the payment screen is open; the result comes back through
            // DomyboxPayActivity, not through this class.
            mIsOrdering = true;
            try {
                // appendAttr carries the order id as a JSON object, for example {"orderId":"A1"},
                // and is sent alongside chargingDuration.
                JSONObject jsonAttr = new JSONObject();
                jsonAttr.putOpt("orderId", mOrderId);
                String appendAttr = jsonAttr.toString();
                Intent intent = new Intent();
                intent.setClass(mAct, DomyboxPayActivity.class);
                // Float concatenation turns the price into a string; for example 19.9f gives
                // "19.9".
                intent.putExtra("cashAmt", mProductPrice + "");//交易金额，单位元,String型
                intent.putExtra("productName", mProductName);//商品名称String型
                intent.putExtra("chargingName", "订购"); // 计费点说明
                intent.putExtra("chargingDuration", mProductDuration);//和订单标识有关，和appendAttr配合可唯一标识一次交易(有效时长，单位时),Int型
                intent.putExtra("partnerId", mAppCode);//合作商伙伴号，String型
                intent.putExtra("token", mProductToken);//进入缴费界面的token值，String型
                intent.putExtra("packageName", mAct.getPackageName());//电视应用包名
                intent.putExtra("appendAttr", appendAttr);//(使用json格式)和订单标识有关，和chargingDuration配合可唯一标识一次交易,Json格式
                intent.putExtra("orderId", mOrderId);//自己的交易单号用于查询交易，缴费完成后服务器回查时会用到，String型
                mAct.startActivity(intent);
            } catch (JSONException e) {
                mIsOrdering = false;
                callbackException(102, 110013, e);
            }
        } else {
            mIsOrdering = false;
            callbackOrderResult(102, 110005, "Activity为空！");
        }
    }

    @Override
    public void onHttpResponse(int command, HttpMessage message) {
        // Dispatches on the request command. 100001 goes to the permission check, 100002 to
        // order-number handling and 100003 to order-status handling. 100004 to 100006 go to
        // processCustomResponse with the command passed through, and other commands are ignored. A
        // failure to read the body is reported as 110014 with the command as received.
        if (command == 100001) {
            // The checking flag is cleared before reading, so a read failure does not leave it
            // set.
            mIsChecking = false;
            try {
                String content = HttpMessageUtil.getString(message);
                processCheckPermisson(content);
            } catch (IOException e) {
                callbackException(command, 110014, e);
            }
        } else if (command == 100002) {
            try {
                String content = HttpMessageUtil.getString(message);
                // mIsOrdering is left to processOrderNumber, which keeps it set only when order()
                // launches the payment screen.
                processOrderNumber(content);
            } catch (IOException e) {
                mIsOrdering = false;
                callbackException(command, 110014, e);
            }
        } else if (command == 100003) {
            // The status reply ends the ordering state whatever its content.
            mIsOrdering = false;
            try {
                String content = HttpMessageUtil.getString(message);
                processGetOrderStatus(content);
            } catch (IOException e) {
                e.printStackTrace();
                callbackException(command, 110014, e);
            }
        } else if (command == 100005) {
            try {
                String content = HttpMessageUtil.getString(message);
                processCustomResponse(command, content);
            } catch (IOException e) {
                callbackException(command, 110014, e);
            }
        } else if (command == 100006) {
            try {
                String content = HttpMessageUtil.getString(message);
                processCustomResponse(command, content);
            } catch (IOException e) {
                callbackException(command, 110014, e);
            }
        } else if (command == 100004) {
            try {
                String content = HttpMessageUtil.getString(message);
                processCustomResponse(command, content);
            } catch (IOException e) {
                callbackException(command, 110014, e);
            }
        }
    }

    /**
     * Returns the order id kept by processOrderNumber; it is null after a reply with an empty
     * order id.
     */
    public String getCurOrderId() {
        return mOrderId;
    }

}
