/*
 * Keeps one shared instance holding at most one HomeWatcherReceiver, registered on an activity for
 * the system-dialog-close broadcast. registerReceiver first drops any earlier receiver, so
 * repeated calls never stack receivers.
 */
package com.torrono.ott.lib.pay.interfaces.util.homekey;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyUtil {
    private static HomeKeyUtil instance;
    HomeWatcherReceiver mHomeWatcherReceiver;


    public static HomeKeyUtil getIntance(){
        if(instance==null){
            synchronized (HomeKeyUtil.class){
                instance = new HomeKeyUtil();
            }
        }
        return instance;
    }

    public void registerReceiver(Activity act){
        // Any receiver already held is removed first, so only the newest one stays referenced.
        unregisterReceiver(act);
        mHomeWatcherReceiver = new HomeWatcherReceiver(act);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        act.registerReceiver(mHomeWatcherReceiver, filter);
    }

    public void unregisterReceiver(Activity act){
        if(mHomeWatcherReceiver!=null){
            try {
                act.unregisterReceiver(mHomeWatcherReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering throws, so the next register call starts from a null
            // field.
            mHomeWatcherReceiver = null;
        }
    }


}
