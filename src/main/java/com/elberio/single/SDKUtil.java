/*
 * Wraps a native analytics library behind a lazily created singleton: each public ky_ method
 * forwards to a matching JNITools call and returns an int. Methods that take a map hand their work
 * to a new thread, which, under this instance's lock, flattens the map with encodeParams into a
 * key count and two delimiter-joined strings and passes those to native code. keyNum, keyBuffer
 * and valueBuffer are shared fields written by encodeParams and read right after, so encoding and
 * the native call stay inside one synchronized block. ky_initWithAppKey passes device, signature
 * and log directory details to KYinit, and ky_quit calls KYuninit.
 */
package com.elberio.single;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyrelio.jni.JNITools;
import com.cyrelio.tools.gps.Gps;
import com.cyrelio.tools.network.NetEventListener;
import com.cyrelio.tools.network.NetStateListener;
import com.cyrelio.tools.phone.CellInfos;
import com.elberio.utils.ToolUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDKUtil extends Activity implements NetEventListener {
	/**
	 * Gates the Log.i diagnostics in encodeParams and ky_initWithAppKey; off by default.
	 */
	public static boolean isOpenLog = false;
	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private volatile static SDKUtil instance;
	/**
	 * Output of encodeParams: delimiter-prefixed keys and values in matching order, rebuilt on
	 * every encode and read by the caller before the lock is released.
	 */
	StringBuffer keyBuffer, valueBuffer;
	/**
	 * Placed before every key and every value, so a non-empty buffer always starts with it.
	 */
	private final String separator = "$$$";
	int keyNum = 0; // 本次增加过的key的个数
	/**
	 * Last native return value; synchronous calls return it directly, while worker threads
	 * overwrite it after the calling method may already have returned.
	 */
	int resultNum = 0;
	/**
	 * Passed unchanged as the mode argument of KYinit.
	 */
	private int sdkMode = 2;
	JNITools jniTools = new JNITools();

	public SDKUtil() {
	}

	/**
	 * 设定GPS定位方式
	 */
	private static void setGpsMode(int mode) {
		Gps.setMode(mode);
	}

	/**
	 * 获取GPS使用方式
	 */
	private static int getGpsState() {
		return Gps.getMode();
	}

	/**
	 * Double-checked locking: the unlocked first test skips the lock once the instance exists, and
	 * the second test inside the lock stops two racing threads from each creating one.
	 */
	public static SDKUtil getInstance() {
		if (instance == null) {
			synchronized (SDKUtil.class) {
				if (instance == null) {
					instance = new SDKUtil();
				}
			}
		}

		return instance;
	}

	/**
	 * Resets keyNum and both buffers, then walks the entries in the order sortMapEntries returns.
	 * Entries whose key fails isNotEmpty are skipped and not counted, so keyNum equals the number
	 * of segments in each buffer. An empty map leaves keyNum 0 and both buffers empty. Example:
	 * keys a and b with values 1 and 2, if escapeDelimiters leaves them as they are, give keyNum
	 * 2, keys $$$a$$$b and values $$$1$$$2.
	 */
	private synchronized void encodeParams(HashMap<String, String> param) {
		keyNum = 0;
		keyBuffer = new StringBuffer();
		valueBuffer = new StringBuffer();
		List<Map.Entry<String, String>> list = ToolUtils.getInstance()
				.sortMapEntries(param);
		for (Map.Entry<String, String> entry : list) {
			if (ToolUtils.getInstance().isNotEmpty(entry.getKey())) {
				keyBuffer.append(separator);
				keyBuffer.append(ToolUtils.getInstance()
						.escapeDelimiters(entry.getKey()));
				valueBuffer.append(separator);
				valueBuffer.append(ToolUtils.getInstance()
						.escapeDelimiters(entry.getValue()));
				++keyNum;
			}
		}

		if (isOpenLog) {
			Log.i("SDK", "[1] keyNum: " + keyNum);
			Log.i("SDK", "[2] key: " + keyBuffer);
			Log.i("SDK", "[3] val: " + valueBuffer);
		}
	}

	/**
	 * 收集GPS与基站信息并上报
	 */
	private synchronized void collectLocationAndNetwork() {
		// Builds one report from the current GPS fix and serving-cell readings and sends it
		// through KYNetwork. Which keys appear depends on the radio family from
		// NetStateListener.isGsm and on the network type; a type not listed in the switches adds
		// no cell keys.
		HashMap<String, String> params = new HashMap<String, String>();
		// 收集GPS信息
		double[] gps = Gps.getLocation();
		// GPS keys are added only when a fix exists; the same test later decides whether anything
		// is sent.
		if (gps != null) {
			params.put("POSITION_TYPE", String.valueOf(Gps.getPositionType()));
			params.put("LONG", String.valueOf(gps[0]));
			params.put("LAT", String.valueOf(gps[1]));
			params.put("H", String.valueOf(Gps.getAltitude()));
		}
		// 当前的网络类型
		int netType = NetStateListener.getNetworkType();
		// GSM-family phones read signals from getGsmLteShorts and ids from getCellIds; the other
		// branch uses the CDMA arrays, whose index layout differs.
		if (NetStateListener.isGsm()) {
			// 读取手机信号
			short[] signal = NetStateListener.getGsmLteShorts();

			// 读取基站信息
			int[] cid = CellInfos.getCellIds();
			switch (netType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				// 2G/3G types take the two id keys from positions 0 and 1 of the id array, and
				// RXLEVEL and BER from signal positions 0 and 1.
				params.put("LAC", String.valueOf(cid[0]));
				params.put("CI", String.valueOf(cid[1]));
				// GPRS, EDGE and iDEN are labelled GSM; the other listed types in this case group
				// are labelled WCDMA.
				if (netType == TelephonyManager.NETWORK_TYPE_GPRS
						|| netType == TelephonyManager.NETWORK_TYPE_EDGE
						|| netType == TelephonyManager.NETWORK_TYPE_IDEN) {
					params.put("TYPE", "GSM");
				} else {
					params.put("TYPE", "WCDMA");
				}
				params.put("RXLEVEL", String.valueOf(signal[0]));
				params.put("BER", String.valueOf(signal[1]));
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				// LTE on a GSM-family phone reads ids from positions 2 and 3 and five LTE readings
				// from signal positions 2 to 6.
				params.put("LAC", String.valueOf(cid[2]));
				params.put("CI", String.valueOf(cid[3]));
				params.put("TYPE", "LTE");
				params.put("RSSI", String.valueOf(signal[2]));
				params.put("RSRP", String.valueOf(signal[3]));
				params.put("RSRQ", String.valueOf(signal[4]));
				params.put("RSSNR", String.valueOf(signal[5]));
				params.put("CQI", String.valueOf(signal[6]));
				break;
			default:
				break;
			}
		} else {
			short[] signal = NetStateListener.getCdmaEvdoShorts();
			int[] cid = CellInfos.getCdmaIds();
			switch (netType) {
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				// CDMA-family types take ids from positions 5 and 6 and the two 1x readings from
				// signal positions 0 and 1.
				params.put("LAC", String.valueOf(cid[5]));
				params.put("CI", String.valueOf(cid[6]));
				params.put("RXPOWER1X", String.valueOf(signal[0]));
				params.put("ECIO1X", String.valueOf(signal[1]));
				// EVDO types add three more readings from positions 2 to 4; CDMA and 1xRTT stop
				// after the 1x pair.
				if (netType == TelephonyManager.NETWORK_TYPE_EVDO_0
						|| netType == TelephonyManager.NETWORK_TYPE_EVDO_A
						|| netType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
					params.put("TYPE", "EVDO");
					params.put("RXPOWEREV", String.valueOf(signal[2]));
					params.put("ECIOEV", String.valueOf(signal[3]));
					params.put("EVSNR", String.valueOf(signal[4]));
				} else {
					params.put("TYPE", "CDMA");
				}
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				// LTE on a CDMA-family phone reuses ids 5 and 6 and takes LTE readings from signal
				// positions 5 to 9, after the CDMA and EVDO ones.
				params.put("LAC", String.valueOf(cid[5]));
				params.put("CI", String.valueOf(cid[6]));
				params.put("TYPE", "LTE");
				params.put("RSSI", String.valueOf(signal[5]));
				params.put("RSRP", String.valueOf(signal[6]));
				params.put("RSRQ", String.valueOf(signal[7]));
				params.put("RSSNR", String.valueOf(signal[8]));
				params.put("CQI", String.valueOf(signal[9]));
				break;
			default:
				break;
			}
		}

		// 保存数据
		if (gps != null) {
			encodeParams(params);
			// 网络埋点
			jniTools.KYNetwork(keyNum, keyBuffer.toString(), valueBuffer.toString());
		}
	}

	@Override
	public final void onSignalChanged() {
	}

	@Override
	public final void onNetworkChanged() {
	}

	@Override
	public final void onCellInfoChanged() {
		// Re-reads cell data through CellInfos, passing this instance as both of its first two
		// arguments.
		CellInfos.refresh(this, this, true);
	}

	@Override
	public final void onDataStateChanged() {
	}

	/**
	 * <br/>
	 * 初始化SDK
	 * 
	 * @param appKey
	 *            --->为管理后台使用者的appKey
	 * @param channelName
	 *            --->渠道名称
	 * @param context
	 *            --->当前应用的上下文，不是实例活动
	 */
	public int ky_initWithAppKey(Context context, String appKey,
			String channelName) {
		// Returns 0 without calling native code when no bridge is held; otherwise returns KYinit's
		// result.
		if (jniTools == null) {
			return 0;
		} else {
			String deviceId = ToolUtils.getInstance().getDeviceId(context);
			// The identifier sent to KYinit is the app signature SHA-1 and the process name joined
			// by a semicolon.
			String sha1 = ToolUtils.getInstance().getAppSignatureSha1(
					context)
					+ ";"
					+ ToolUtils.getInstance().getProcessName(context);
			// The log directory is named after the process under external storage and is created,
			// with any missing parents, only when absent.
			String logPath = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/" + ToolUtils.getInstance().getProcessName(context);
			File logFile = new File(logPath);
			if (!logFile.exists()) {
				if (isOpenLog) {
					Log.i("SDK",
							"  create file===  " + logPath);
				}
				logFile.mkdirs();
			}

			if (isOpenLog) {
				Log.i("SDK", "  appid===  " + sha1);
			}
			// Device model and OS release come from ToolUtils; sdkMode and a fixed last argument
			// complete the call.
			return jniTools.KYinit(appKey, deviceId,
					sha1, channelName,
					logPath,
					sdkMode, ToolUtils.getInstance().getModel(), ToolUtils.getInstance().getVersionRelease(), "123");
		}
	}

	public int ky_quit() {
		// Runs KYuninit on the calling thread and returns its result, or 0 when no bridge is held.
		resultNum = 0;
		if (jniTools == null) {
			return resultNum;
		} else {
			resultNum = jniTools.KYuninit();
			return resultNum;
		}

	}

	public int ky_playBufEnd(final HashMap<String, String> map) {
		// A worker thread does the encoding and the native call; this method does not wait for it,
		// so the returned value reflects KYplayBufEnd only if the worker has already finished.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Locking on SDKUtil.this, the same monitor encodeParams uses, stops another
					// thread from re-encoding the shared buffers between this encode and the
					// native call.
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYplayBufEnd(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_playBufStart(final HashMap<String, String> map) {
		// Same asynchronous pattern as ky_playBufEnd, calling KYplayBufStart.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYplayBufStart(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_playEnd(final HashMap<String, String> map) {
		// Same asynchronous pattern, calling KYplayEnd.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						// This worker discards KYplayEnd's return value, so this call never
						// updates resultNum.
						jniTools.KYplayEnd(keyNum,
								keyBuffer.toString(), valueBuffer.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_playPause(final HashMap<String, String> map) {
		// Same asynchronous pattern, storing KYplayPause's result in resultNum from the worker.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYplayPause(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_playResume(final HashMap<String, String> map) {
		// Same asynchronous pattern, storing KYplayResume's result from the worker.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYplayResume(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_playStart(final HashMap<String, String> map) {
		// Same asynchronous pattern, storing KYplayStart's result from the worker.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYplayStart(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_userSignIn(String userid) {
		// Runs synchronously and without the lock, returning KYuserSingIn's result directly.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			this.resultNum = jniTools.KYuserSingIn(userid);
			return this.resultNum;
		}

	}

	public int ky_userSignOut(String userid) {
		// Runs synchronously and without the lock, returning KYuserSingOut's result directly.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			this.resultNum = jniTools.KYuserSingOut(userid);
			return this.resultNum;
		}

	}

	public int ky_trackAd(final HashMap<String, String> map) {
		// Same asynchronous pattern, storing KYtrackAd's result from the worker.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYtrackAd(keyNum,
								keyBuffer.toString(), valueBuffer.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_trackButton(final HashMap<String, String> map) {
		// Same asynchronous pattern, calling KYtrackButton.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYtrackButton(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_trackCustom(final HashMap<String, String> map) {
		// Same asynchronous pattern, calling KYtrackCustom.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYtrackCustom(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_trackCustomBegin(final HashMap<String, String> map) {
		// Same asynchronous pattern, calling KYtrackCustomBegin.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYtrackCustomBegin(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_trackCustomEnd(final HashMap<String, String> map) {
		// Same asynchronous pattern, calling KYtrackCustomEnd.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYtrackCustomEnd(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_trackPageBegin(final HashMap<String, String> map) {
		// Same asynchronous pattern, calling KYtrackPageBegin.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYtrackPageBegin(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_trackPageEnd(final HashMap<String, String> map) {
		// Same asynchronous pattern, calling KYtrackPageEnd.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYtrackPageEnd(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_trackSearch(final HashMap<String, String> map) {
		// Same asynchronous pattern, calling KYtrackSearch.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYtrackSearch(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

	public int ky_trackTopic(final HashMap<String, String> map) {
		// Same asynchronous pattern, calling KYtrackTopic.
		this.resultNum = 0;
		if (jniTools == null) {
			return this.resultNum;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (SDKUtil.this) {
						encodeParams(map);
						SDKUtil.this.resultNum = jniTools.KYtrackTopic(
								keyNum, keyBuffer.toString(), valueBuffer
										.toString());
					}
				}
			}).start();
			return this.resultNum;
		}

	}

}
