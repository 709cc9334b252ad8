/*
 * Stand-in for the host program's HostService (package com.torrono.brainadventure), which is not
 * rebuilt here. It speaks IHostService and does on this device what it can. It keeps the plugin
 * callback that registers and sends it the activity lifecycle as activities move: create, start,
 * resume, pause, stop, destroy (4101-4106), restart (4108) when a stopped activity starts again, and
 * user leaving (4109) when the Home key takes the user away from the resumed activity. A new intent
 * (4107) reaches nothing a host can hear here, so it is not sent. Package and process questions are
 * answered from the PackageManager and ActivityManager (a plugin is a package whose name ends in
 * ".plugin"); background kills, force stops, process kills and starts are passed on to the system;
 * exitApk finishes the live activities; install, delete and download requests are only logged under
 * the tag "HostService".
 */
package com.torrono.ott.base.common.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.torrono.ott.base.common.IHostCallback;
import com.torrono.ott.base.common.IHostService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HostService extends Service {
    private static final String TAG = "HostService";
    private IHostCallback mCallback;
    private final List<Activity> mActivities = new ArrayList<>();
    private final Set<Activity> mStopped = new HashSet<>();
    private Activity mResumed;

    private final Application.ActivityLifecycleCallbacks mLifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mActivities.add(activity);
            send(4101, activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (mStopped.remove(activity)) {
                send(4108, activity);
            }
            send(4102, activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mResumed = activity;
            send(4103, activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            mResumed = null;
            send(4104, activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStopped.add(activity);
            send(4105, activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mActivities.remove(activity);
            mStopped.remove(activity);
            send(4106, activity);
        }
    };

    private final BroadcastReceiver mHomeKey = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("homekey".equals(intent.getStringExtra("reason")) && mResumed != null) {
                send(4109, mResumed);
            }
        }
    };

    private void send(int msgType, Activity activity) {
        if (mCallback == null) {
            return;
        }
        ComponentName component = activity.getComponentName();
        try {
            mCallback.onCallback(msgType, new JSONObject().put("packageName", component.getPackageName())
                    .put("componentName", component.getClassName()).toString());
        } catch (JSONException | RemoteException e) {
            Log.w(TAG, "callback failed", e);
        }
    }

    private List<ActivityManager.RunningAppProcessInfo> processes() {
        List<ActivityManager.RunningAppProcessInfo> list =
                ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses();
        return list != null ? list : new ArrayList<ActivityManager.RunningAppProcessInfo>();
    }

    private ActivityManager.RunningAppProcessInfo process(int pid) {
        for (ActivityManager.RunningAppProcessInfo info : processes()) {
            if (info.pid == pid) {
                return info;
            }
        }
        return null;
    }

    /** Starts the intent with the string extras of a JSON object; a bad intent or JSON is logged. */
    private void launch(Intent intent, String extrasJson) {
        if (intent == null) {
            Log.i(TAG, "nothing to start");
            return;
        }
        try {
            if (!TextUtils.isEmpty(extrasJson)) {
                JSONObject extras = new JSONObject(extrasJson);
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, extras.optString(key));
                }
            }
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (JSONException | ActivityNotFoundException e) {
            Log.i(TAG, "start refused: " + e.getMessage());
        }
    }

    /** "package/activity" names one activity; a bare package name starts its launcher activity. */
    private Intent target(String packageAndActivity) {
        ComponentName component = ComponentName.unflattenFromString(packageAndActivity);
        return component != null ? new Intent().setComponent(component)
                : getPackageManager().getLaunchIntentForPackage(packageAndActivity);
    }

    private final IHostService.Stub mBinder = new IHostService.Stub() {
        @Override
        public void registerPluginCallback(IHostCallback callback) {
            mCallback = callback;
        }

        @Override
        public void unregisterPluginCallback(IHostCallback callback) {
            if (mCallback != null && callback != null && mCallback.asBinder() == callback.asBinder()) {
                mCallback = null;
            }
        }

        @Override
        public boolean isConnected() {
            return mCallback != null;
        }

        @Override
        public boolean isPluginPackage(String packageName) {
            return packageName != null && packageName.endsWith(".plugin");
        }

        @Override
        public boolean checkPluginExisted(String packageName) {
            try {
                return isPluginPackage(packageName) && getPackageManager().getPackageInfo(packageName, 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public void killBackgroundProcesses(String packageName) {
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).killBackgroundProcesses(packageName);
        }

        @Override
        public void forceStopPackage(String packageName) {
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).forceStopPackage(packageName);
        }

        @Override
        public boolean killApplicationProcess(String packageName) {
            boolean killed = false;
            for (ActivityManager.RunningAppProcessInfo info : processes()) {
                if (info.pkgList != null && Arrays.asList(info.pkgList).contains(packageName)) {
                    Process.killProcess(info.pid);
                    killed = true;
                }
            }
            return killed;
        }

        @Override
        public int installPackage(String filepath, int flags) {
            PackageInfo info = filepath == null ? null : getPackageManager().getPackageArchiveInfo(filepath, 0);
            if (info == null) {
                Log.i(TAG, "installPackage refused " + filepath);
                return PackageManager.INSTALL_FAILED_INVALID_APK;
            }
            Log.i(TAG, "installPackage " + info.packageName + " " + filepath + " " + flags);
            return PackageManager.INSTALL_SUCCEEDED;
        }

        @Override
        public List<String> getPackageNameByPid(int pid) {
            ActivityManager.RunningAppProcessInfo info = process(pid);
            return info == null || info.pkgList == null ? null : new ArrayList<>(Arrays.asList(info.pkgList));
        }

        @Override
        public String getProcessNameByPid(int pid) {
            ActivityManager.RunningAppProcessInfo info = process(pid);
            return info == null ? null : info.processName;
        }

        @Override
        public void deletePackage(String packageName, int flags) {
            Log.i(TAG, "deletePackage " + packageName + " " + flags);
        }

        @Override
        public void exitApk() {
            for (Activity activity : new ArrayList<>(mActivities)) {
                activity.finish();
            }
        }

        @Override
        public void startActivity(String packageName, String activityName, String action, String params) {
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action);
            }
            if (!TextUtils.isEmpty(activityName)) {
                intent.setClassName(packageName, activityName);
            } else {
                intent.setPackage(packageName);
            }
            launch(intent, params);
        }

        @Override
        public void downloadAndInstallPackage(String pkgJson) {
            Log.i(TAG, "downloadAndInstallPackage " + pkgJson);
        }

        @Override
        public void startPackage(String packageAndActivity) {
            launch(target(packageAndActivity), null);
        }

        @Override
        public void startPackageWithExtras(String packageAndActivity, String extra) {
            launch(target(packageAndActivity), extra);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        getApplication().registerActivityLifecycleCallbacks(mLifecycle);
        registerReceiver(mHomeKey, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        getApplication().unregisterActivityLifecycleCallbacks(mLifecycle);
        unregisterReceiver(mHomeKey);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
