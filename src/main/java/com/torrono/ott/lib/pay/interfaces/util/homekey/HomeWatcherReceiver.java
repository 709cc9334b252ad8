/*
 * Listens for the system-dialog-close broadcast and acts only when its "reason" extra equals
 * "homekey": it finishes the activity given at construction and then kills the whole current
 * process, not just that activity. Any other reason is ignored.
 */
package com.torrono.ott.lib.pay.interfaces.util.homekey;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;

public class HomeWatcherReceiver extends BroadcastReceiver {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private Activity act;
    public HomeWatcherReceiver(Activity act){
        this.act=act;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // TextUtils.equals accepts a null reason, which simply fails the match.
            if (TextUtils.equals(SYSTEM_DIALOG_REASON_HOME_KEY, reason)) {
                // 短按Home键
                act.finish();
                Process.killProcess(Process.myPid());//进程杀掉
            }
        }
    }
}
