/*
 * Relays payment order details from the Intent that launched it to PayActivity, then turns
 * PayActivity's result into a callback. onCreate reads the extras and immediately starts
 * PayActivity for a result. onActivityResult maps the returned state to success or failure and
 * reports it through the static callback on HuanPayOrderUtilNew, and the activity then finishes.
 * It sets no layout and finishes in onStop.
 */
package com.torrono.ott.lib.pay.huanpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torrono.ott.lib.pay.interfaces.http.HttpProtocol;

public class HuanPayActivity extends Activity {

    private String mProductOrderId, mProductName, mProductPrice, mOrderCount, mAppKey, mNoticeUrl, mAccountID;
    /**
     * Static fields; mValidateType is overwritten from the Intent on each launch.
     */
    private static String mValidateType, mAppPayKey = "999";
    private boolean mIsHuan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("info", "huanPayActivity--> onPause");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("info", "huanPayActivity--> onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("info", "huanPayActivity--> onStop");
        // Finishes as soon as the activity is no longer visible.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("info", "huanPayActivity--> onDestroy");
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mProductName = intent.getStringExtra("productName");
            mOrderCount = intent.getStringExtra("productCount");
            mProductPrice = intent.getStringExtra("productPrice");
            mProductOrderId = intent.getStringExtra("appSerialNo");
            mAppKey = intent.getStringExtra("appPayKey");
            mNoticeUrl = intent.getStringExtra("noticeUrl");
            mValidateType = intent.getStringExtra("validateType");
            mAccountID = intent.getStringExtra("accountID");
            mIsHuan = intent.getBooleanExtra("huan", false);
            order();
        }
    }

    private void order() {
        Intent payIntent = new Intent(this, PayActivity.class);

        payIntent.putExtra("productName", mProductName);
        // Concatenating with "" turns a missing extra into the string "null" rather than a null
        // extra.
        payIntent.putExtra("productCount", "" + mOrderCount);
        payIntent.putExtra("productPrice", "" + mProductPrice);
        payIntent.putExtra("appSerialNo", mProductOrderId);
        payIntent.putExtra("appPayKey", mAppKey);
        payIntent.putExtra("noticeUrl", mNoticeUrl);
        payIntent.putExtra("validateType", mValidateType);
        payIntent.putExtra("accountID", mAccountID);
        payIntent.putExtra("huan", mIsHuan);

        // Request code 0 is the value onActivityResult checks for.
        startActivityForResult(payIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // A result other than RESULT_OK, or a different request code, skips the callback, and
            // the activity finishes without reporting.
            if (resultCode == Activity.RESULT_OK) {
                // A missing state extra defaults to 0 and counts as failure; any non-zero state
                // counts as success.
                int state = data.getIntExtra("state", 0);

                if (state == 0) {
                    callbackOrderResult(102, 110018, "failed");
                } else {
                    callbackOrderResult(102, 0, "success");
                }
            }

        }
        finish();
    }

    protected void callbackOrderResult(int command, int responseCode, String content) {
        // With no callback registered, nothing is reported, but the activity still finishes.
        if (HuanPayOrderUtilNew.mPayCallback != null) {

            // 将内部命令码转换为回调命令码
            if (command == HttpProtocol.COMMAND_UNITED_ORDER_AUTH) {
                // Commands that match none of the constants pass through unchanged; for example,
                // 102 from onActivityResult stays 102 unless it equals one of them.
                command = 101;
            } else if (command == HttpProtocol.COMMAND_UNITED_ORDER_ADD) {
                command = 102;
            } else if (command == HttpProtocol.COMMAND_UNITED_ORDER_CANCEL_RENEW) {
                command = 103;
            } else if (command == HttpProtocol.COMMAND_UNITED_ORDER_GET_STATUS) {
                command = 106;
            } else if (command == HttpProtocol.COMMAND_UNITED_ORDER_HISTORY_LIST) {
                command = 105;
            } else if (command == HttpProtocol.COMMAND_UNITED_ORDER_UNEXPIRED_LIST) {
                command = 104;
            }
            Log.i("info", "call back order result " + command + " : " + responseCode + " : " + mProductOrderId + " : " + content);
            HuanPayOrderUtilNew.mPayCallback.onHttpResponse(command, responseCode, mProductOrderId, content);
        }
        finish();
    }
}
