package com.torrono.lib.player;

import android.content.Context;

/**
 * The application context the player builds its views and data sources with; set once by the
 * Application's init.
 */
public class AppContext {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
