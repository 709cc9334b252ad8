/*
 * Registers and unregisters a HomeWatcherRec on an Activity for ACTION_CLOSE_SYSTEM_DIALOGS
 * broadcasts, through a shared instance.
 */
package com.torrono.brainadventure.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyUse {
    private static HomeKeyUse instance;
    HomeWatcherRec mHomeWatcherReceiver;

    public static HomeKeyUse getIntance(){
        if( instance == null ) {
        	synchronized ( HomeKeyUse.class ) {
        		instance = new HomeKeyUse();
			}
        }
        return instance;
    }

    public void registerReceiver( Activity act ){
		// Each call creates a new receiver and overwrites the field, so unregisterReceiver reaches
		// only the latest one.
		mHomeWatcherReceiver = new HomeWatcherRec( act );
		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		act.registerReceiver(mHomeWatcherReceiver, filter);
	}

	public void unregisterReceiver( Activity act ){
		if (mHomeWatcherReceiver != null) {
			try {
				// The field is not cleared afterwards, so a second unregister throws inside and
				// the exception is only printed.
				act.unregisterReceiver(mHomeWatcherReceiver);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
