/*
 * Stand-in for the Huan cashier screen that HuanPayActivity starts for a result (billing is not
 * rebuilt): it hands back RESULT_OK with "state" 0, not paid, and closes.
 */
package com.torrono.ott.lib.pay.huanpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("state", 0).putExtra("appSerialNo", getIntent().getStringExtra("appSerialNo")));
        finish();
    }
}
