package com.torrono.brainadventure.plugin;

import android.app.Application;

import com.torrono.sdk.NLContext;

public class NLDMXApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NLContext.MainApplication = this;
    }
}
