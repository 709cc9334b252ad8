/*
 * Holds a single shared payment helper that turns a server order reply into a launch of
 * HuanPayActivity. processOrderNumber parses the JSON reply and checks the order id, then the
 * price, then the product name. Any failure is reported through the inherited callbacks and clears
 * the order fields; a valid order is passed to order(), which builds the intent. getInstance
 * creates the instance, and release clears it.
 */
package com.torrono.ott.lib.pay.huanpay;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.torrono.ott.lib.pay.interfaces.AbstractPay;
import com.torrono.ott.lib.pay.interfaces.IPayCallback;
import com.torrono.ott.lib.pay.interfaces.http.HttpProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class HuanPayOrderUtilNew extends AbstractPay {

	private String mProductName;
	private int mOrderCount;
	private int mProductPrice;
	private static HuanPayOrderUtilNew mInstance;
	/**
	 * These two values are static, so each construction overwrites them for the shared instance.
	 */
	private static String mAppPayKey = "999";
	private static String mValidateType;

	private HuanPayOrderUtilNew(Context con, String productId,String channelId,String appPayKey,String validateType,IPayCallback payCallback) {
		this.mPayCallback = payCallback;
		this.mProductId = productId;
		this.mChannelId = channelId;
		mAppPayKey = appPayKey;
		mValidateType = validateType;
	}

	public static HuanPayOrderUtilNew getInstance(Context context, String channelId,
			String productId,String appPayKey,String validateType,IPayCallback payCallback) {
		// Once an instance exists, later calls return it and ignore their new arguments until
		// release runs.
		if (mInstance == null) {
			mInstance = new HuanPayOrderUtilNew(context, productId,channelId,appPayKey,validateType,payCallback);
		}
		return mInstance;
	}

	@Override
	public void reset() {
		super.reset();
		// Besides the base reset, this also drops the last payment status.
		this.mPayStatus = null;
	}

	@Override
	public void release() {
		super.release();
		// Clearing the singleton makes the next getInstance build a new object with fresh
		// arguments.
		mInstance = null;
	}

	@Override
	protected void processOrderNumber(String responseContent) {
		if (!TextUtils.isEmpty(responseContent)) {
			try {
				JSONObject json = new JSONObject(responseContent);
				// optInt yields 0 when "code" is absent, so a reply without it is treated as
				// success.
				int code = json.optInt("code");
				if (code == 0) {
					mProductName = json.optString("productName");
					mOrderId = json.optString("orderId");
					mOrderCount = json.optInt("orderCount");
					mProductPrice = json.optInt("price");
				}
				// A missing or non-positive count becomes 1; for example, orderCount -2 is sent as
				// "1".
				if (mOrderCount <= 0) {
					mOrderCount = 1;
				}
				if (TextUtils.isEmpty(mOrderId)) {
					callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110008, " response order id is null");
					mProductName = null;
					mOrderId = null;
					mProductPrice = 0;
					mIsOrdering = false;
				} else if (mProductPrice <= 0) {
					callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110011, " order price error");
					mProductName = null;
					mOrderId = null;
					mProductPrice = 0;
					mIsOrdering = false;
				} else if (TextUtils.isEmpty(mProductName)) {
					callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110023, " response product name is null");
					mProductName = null;
					mOrderId = null;
					mProductPrice = 0;
					mIsOrdering = false;
				} else {
					order();
				}
			} catch (JSONException e) {
				mIsOrdering = false;
				callbackException(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110013, e);
			}
		} else {
			mIsOrdering = false;
			callbackOrderResult(HttpProtocol.COMMAND_UNITED_ORDER_ADD, 110009, " response content is null ");
		}
	}

	private void order() {
		// Without an activity in mAct, nothing starts and no callback fires.
		if (mAct != null){
			Intent intent = new Intent(mAct,HuanPayActivity.class);
			intent.putExtra("productName",mProductName);
			intent.putExtra("productCount",""+mOrderCount);
			intent.putExtra("productPrice",""+mProductPrice);
			intent.putExtra("appSerialNo",mOrderId);
			intent.putExtra("appPayKey",mAppPayKey);
			intent.putExtra("noticeUrl","http://trade.pay.example:5000/v1/callback/huan/pay");
			intent.putExtra("validateType",mValidateType);
			intent.putExtra("accountID",mUserId);
			// Set only when Build.BRAND contains "TCL"; the match is case-sensitive.
			intent.putExtra("huan",isTclTv());
			mAct.startActivity(intent);
		}
	}

	private boolean isTclTv() {
		return Build.BRAND.contains("TCL");
	}


}
