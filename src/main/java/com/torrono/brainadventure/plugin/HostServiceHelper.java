/*
 * Binds to a host service whose package is derived from this app's package name, then forwards
 * calls to it through the IHostService proxy. Each public wrapper checks the cached proxy and
 * catches RemoteException, so it returns a default (false, null or -110) when unbound or when the
 * remote call fails. The host reports plugin activity lifecycle events through a registered Binder
 * callback. Each event is parsed from JSON, updates the on-top plugin on resume, and is passed to
 * a single listener. initHostService must run first: it stores the context and starts binding, and
 * after a disconnect the helper binds again on its own.
 */
package com.torrono.brainadventure.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.torrono.ott.base.common.IHostCallback;
import com.torrono.ott.base.common.IHostService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HostServiceHelper {
	/**
	 * Null until initHostService runs, so connectHost and releaseHostService do nothing before
	 * that call.
	 */
	private Context mContext;
	// 用于记录/调用方获取当前置于最上层插件的包名
	private volatile String mOnTopPlugin;
	/**
	 * Volatile so that double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile HostServiceHelper INSTANCE = null;
	/**
	 * Volatile so every wrapper sees the latest proxy or null after the connection callbacks set
	 * or clear it.
	 */
	private volatile IHostService mHostService;
	/**
	 * Binder stub that the host calls back into; it is registered on connect and unregistered on
	 * disconnect or release.
	 */
	private IHostCallback mCallback = new IHostCallback.Stub() {
		@Override
		public void onCallback(int msgType, String msg) throws RemoteException {
			// Only the nine plugin-activity codes are dispatched; package install and download
			// codes fall to default and are ignored here.
			switch (msgType) {
				case HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_START:
				case HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_CREATE:
				case HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_RESUME:
				case HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_PAUSE:
				case HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_STOP:
				case HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_DESTROY:
				case HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_NEW_INTENT:
				case HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_RESTART:
				case HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_USER_LEAVING:
					callbackPluginActivityLifeCircle(msgType, msg);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Message codes the host passes as msgType to onCallback; only the activity codes (4101 to
	 * 4109) reach the lifecycle listener.
	 */
	public static final int MSG_TYPE_PACKAGE_INSTALL_SUCCESS = 4097;
	public static final int MSG_TYPE_PACKAGE_INSTALL_FAILURE = 4098;
	public static final int MSG_TYPE_PACKAGE_DOWNLOAD_FAILURE = 4099;
	public static final int MSG_TYPE_PACKAGE_DOWNLOAD_PROGRESS = 4100;
	public static final int MSG_TYPE_PLUGIN_ACTIVITY_CREATE = 4101;
	public static final int MSG_TYPE_PLUGIN_ACTIVITY_START = 4102;
	public static final int MSG_TYPE_PLUGIN_ACTIVITY_RESUME = 4103;
	public static final int MSG_TYPE_PLUGIN_ACTIVITY_PAUSE = 4104;
	public static final int MSG_TYPE_PLUGIN_ACTIVITY_STOP = 4105;
	public static final int MSG_TYPE_PLUGIN_ACTIVITY_DESTROY = 4106;
	public static final int MSG_TYPE_PLUGIN_ACTIVITY_NEW_INTENT = 4107;
	public static final int MSG_TYPE_PLUGIN_ACTIVITY_RESTART = 4108;
	public static final int MSG_TYPE_PLUGIN_ACTIVITY_USER_LEAVING = 4109;
	
	private HostServiceHelper(){
	}
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static HostServiceHelper getInstance(){
		if(INSTANCE == null){
			synchronized (HostServiceHelper.class) {
				if(INSTANCE == null){
					INSTANCE = new HostServiceHelper();
				}
			}
		}
		return INSTANCE;
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The callback is registered right after the proxy is built so that lifecycle events
			// start arriving at once.
			mHostService = IHostService.Stub.asInterface(service);
			Log.i("wtf", "host service connected!");
			try {
				mHostService.registerPluginCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("wtf", "host service disconnected!");
			try {
				if (mHostService != null) {
					mHostService.unregisterPluginCallback(mCallback);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mHostService = null;
			connectHost();
		}
	};
	
	public void initHostService(Context context){
		mContext = context;
		// The on-top plugin starts as this app's own package until the first resume message
		// replaces it.
		mOnTopPlugin = mContext.getPackageName();
		connectHost();
	}

	private void connectHost() {
		if (mContext != null) {
			Intent intent = new Intent();
			String packageName = mContext.getPackageName();
			// Example: a package named "a.b.plugin" becomes "a.b"; any other name is used
			// unchanged as the host package.
			if(packageName.endsWith(".plugin")){
				packageName = packageName.substring(0, packageName.lastIndexOf("."));
			}
			intent.setComponent(new ComponentName(packageName, "com.torrono.ott.base.common.service.HostService"));
			// BIND_AUTO_CREATE starts the host service if it is not already running; the
			// connection result arrives later in mServiceConnection.
			mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			Log.i("wtf", "start connecting host service!");
		}
	}
	
	/**
	 * Unregistering must happen before the proxy is cleared because it needs the proxy. An
	 * explicit unbind does not trigger onServiceDisconnected, so no reconnect follows.
	 */
	public void releaseHostService(){
		if(mContext != null){
			try {
				if (mHostService != null) {
					mHostService.unregisterPluginCallback(mCallback);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mHostService = null;
			mContext.unbindService(mServiceConnection);
			Log.i("wtf", "release host service connection!");
		}
	}
	
	/**
	 * Asks the host for its own connected state; false also means this side is not bound.
	 */
	public boolean isConnected(){
		boolean result = false;
		if (mHostService != null) {
			try {
				result = mHostService.isConnected();
				Log.i("wtf", "host service isConnected:" + result);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns false both when the host says no and when no proxy is available.
	 */
	public boolean isPluginPackage(String packageName){
		boolean result = false;
		if (mHostService != null) {
			try {
				result = mHostService.isPluginPackage(packageName);
				Log.i("wtf", "isPluginPackage:" + result);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public boolean checkPluginExisted(String packageName){
		boolean result = false;
		if (mHostService != null) {
			try {
				result = mHostService.checkPluginExisted(packageName);
				Log.i("wtf", "checkPluginExisted:" + result);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void killBackgroundProcesses(String packageName){
		if (mHostService != null) {
			try {
				mHostService.killBackgroundProcesses(packageName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void forceStopPackage(String packageName){
		if (mHostService != null) {
			try {
				mHostService.forceStopPackage(packageName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean killApplicationProcess(String packageName){
		boolean result = false;
		if (mHostService != null) {
			try {
				result = mHostService.killApplicationProcess(packageName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public int installPackage(String filepath, int flags){
		// -110 is returned when there is no proxy or the remote call throws; otherwise the host's
		// code is returned as is.
		int result = -110;
		if (mHostService != null) {
			try {
				result = mHostService.installPackage(filepath, flags);
				Log.i("wtf", "installPackage:" + result);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public List<String> getPackageNameByPid(int pid){
		// null signals no proxy or a failed call, which a caller can tell apart from a list the
		// host returns.
		List<String> result = null;
		if (mHostService != null) {
			try {
				result = mHostService.getPackageNameByPid(pid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getProcessNameByPid(int pid){
		String result = null;
		if (mHostService != null) {
			try {
				result = mHostService.getProcessNameByPid(pid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void deletePackage(String packageName, int flags){
		if (mHostService != null) {
			try {
				mHostService.deletePackage(packageName, flags);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void exitApk(){
		if (mHostService != null) {
			try {
				mHostService.exitApk();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void startActivity(String packageName, String activityName, String action, String params){
		if (mHostService != null) {
			try {
				mHostService.startActivity(packageName, activityName, action, params);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void downloadAndInstallPackage(String pkgJson){
		if (mHostService != null) {
			try {
				mHostService.downloadAndInstallPackage(pkgJson);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void startPackage(String packageAndActivity){
		if (mHostService != null) {
			try {
				mHostService.startPackage(packageAndActivity);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void startPackageWithExtras(String packageAndActivity, String extra){
		if (mHostService != null) {
			try {
				mHostService.startPackageWithExtras(packageAndActivity, extra);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取当前最上层的插件名
	 */
	public String getOnTopPlugin(){
		// Changed only by resume messages, so after pause, stop or destroy it still holds the last
		// resumed package.
		return mOnTopPlugin;
	}
	
	/**
	 * Holds a single listener: registering again replaces the old one, and passing null stops
	 * dispatch.
	 */
	private IPluginActivityLifeCallback mPluginActivityLifeCallback;
	
	public void registerPluginActivityLifeCallback(IPluginActivityLifeCallback callback){
		mPluginActivityLifeCallback = callback;
	}
	
	/**
	 * msg must be a JSON object; missing keys become "". Example: type 4103 with
	 * {"packageName":"p","componentName":"c"} sets mOnTopPlugin to "p" and then calls
	 * onPluginActivityResume("p","c"). Malformed JSON is logged and no listener call is made.
	 */
	private void callbackPluginActivityLifeCircle(int type, String msg) {

		try {
			JSONObject jsonObject = new JSONObject(msg);
			String packageName = jsonObject.optString("packageName", "");
			String componentName = jsonObject.optString("componentName", "");
			if (HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_CREATE == type) {
				Log.i("wtf", "onCreate:" + packageName);
				if(mPluginActivityLifeCallback != null){
					mPluginActivityLifeCallback.onPluginActivityCreated(packageName, componentName);
				}
			}
			if (HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_START == type) {
				Log.i("wtf", "onStart:" + packageName);
				if(mPluginActivityLifeCallback != null){
					mPluginActivityLifeCallback.onPluginActivityStart(packageName, componentName);
				}
			}
			if (HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_RESUME == type) {
				Log.i("wtf", "onResume:" + packageName);
				// Updated before the listener runs, so a listener calling getOnTopPlugin already
				// sees the new package.
				mOnTopPlugin = packageName;
				if(mPluginActivityLifeCallback != null){
					mPluginActivityLifeCallback.onPluginActivityResume(packageName, componentName);
				}
			}
			if (HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_PAUSE == type) {
				Log.i("wtf", "onPause:" + packageName);
				if(mPluginActivityLifeCallback != null){
					mPluginActivityLifeCallback.onPluginActivityPause(packageName, componentName);
				}
			}
			if (HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_STOP == type) {
				Log.i("wtf", "onStop:" + packageName);
				if(mPluginActivityLifeCallback != null){
					mPluginActivityLifeCallback.onPluginActivityStop(packageName, componentName);
				}
			}
			if (HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_DESTROY == type) {
				Log.i("wtf", "onDestroy:" + packageName);
				if(mPluginActivityLifeCallback != null){
					mPluginActivityLifeCallback.onPluginActivityDestroy(packageName, componentName);
				}
			}
			if (HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_NEW_INTENT == type) {
				Log.i("wtf", "onNewIntent:" + packageName);
				if(mPluginActivityLifeCallback != null){
					mPluginActivityLifeCallback.onPluginActivityNewIntent(packageName, componentName);
				}
			}
			if (HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_RESTART == type) {
				Log.i("wtf", "onRestart:" + packageName);
				if(mPluginActivityLifeCallback != null){
					mPluginActivityLifeCallback.onPluginActivityRestart(packageName, componentName);
				}
			}
			if (HostServiceHelper.MSG_TYPE_PLUGIN_ACTIVITY_USER_LEAVING == type) {
				Log.i("wtf", "onUserLeaving:" + packageName);
				if(mPluginActivityLifeCallback != null){
					mPluginActivityLifeCallback.onPluginUserLeaving(packageName, componentName);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Methods are invoked on the thread that delivers onCallback, not necessarily the main thread.
	 */
	public interface IPluginActivityLifeCallback{
		void onPluginActivityStart(String packageName, String componentName);
		void onPluginActivityCreated(String packageName, String componentName);
		void onPluginActivityResume(String packageName, String componentName);
		void onPluginActivityPause(String packageName, String componentName);
		void onPluginActivityStop(String packageName, String componentName);
		void onPluginActivityDestroy(String packageName, String componentName);
		void onPluginActivityNewIntent(String packageName, String componentName);
		void onPluginActivityRestart(String packageName, String componentName);
		void onPluginUserLeaving(String packageName, String componentName);
	}
}
