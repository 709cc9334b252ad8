/*
 * Ends the app when the Home key is pressed, which shows up as a close-system-dialogs broadcast
 * whose reason extra is "homekey"; any other reason is ignored.
 */
package com.torrono.brainadventure.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class HomeWatcherRec extends BroadcastReceiver {
    private final static String SYSTEM_DIALOG_REASON_KEY = "reason";
    private final static String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private Activity act;
    public HomeWatcherRec( Activity act ){
        this.act = act;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (TextUtils.equals(SYSTEM_DIALOG_REASON_HOME_KEY, reason)) {
                // The activity is finished and the exit broadcast is sent before killProcess,
                // because nothing after killing this process runs.
                act.finish();
                PluginBroadcastUtil.sendPluginLifeBroadcast( context, PluginBroadcastUtil.PLUGIN_APP_EXIT );
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }
}
