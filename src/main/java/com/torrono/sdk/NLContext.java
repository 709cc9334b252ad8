package com.torrono.sdk;

import android.app.Activity;
import android.app.Application;

/**
 * The Unity main activity and the application, as the sdk side reads them. The host's start sets both.
 */
public class NLContext {
    public static Activity MainActivity;
    public static Application MainApplication;
}
