package com.torrono.brainadventure.plugin.wxapi;

/**
 * WeChat answers a payment by starting this activity; handled as in WXEntryActivity.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
