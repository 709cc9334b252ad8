package com.torrono.brainadventure.plugin;

import android.app.Application;

import com.torrono.lib.player.AppContext;
import com.torrono.sdk.NLContext;

public class NLDMXApplication extends Application {
    private static NLDMXApplication sInstance;

    public static NLDMXApplication Instance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        NLContext.MainApplication = this;
    }

    /**
     * Starts what the app's parts need from the Application and that nothing else starts.
     */
    public void init() {
        HostServiceHelper.getInstance().initHostService(this);
        AppContext.init(this);
    }
}
