/*
 * Singleton that runs each request as an HttpThread on a pool of five threads and brings results
 * back to the main thread through one Handler. Three maps keyed by sequence number hold the
 * response listener, the progress listener and the running task. A new request with the same
 * number replaces the earlier entries, so only the latest listener is called. When a type 1
 * (error) or type 2 (response) message arrives, the handler clears all three entries for that
 * number before calling the listener.
 */
package com.torrono.ott.lib.pay.interfaces.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpManager implements IHttpManager {
	private ExecutorService mExecutorService = null;
	private HashMap<Integer, IOnResponseListener> mReponseLisenterMap = null;
	private HashMap<Integer, IOnProgressChangeListener> mProgressListenerMap = null;
	private HashMap<Integer, HttpThread> mRunnableList = null;
	private Handler mMessageHandler = null;
	private static HttpManager mInstance = null;

	private HttpManager() {
		initExecutorService();
		initListenerHashMap();
		initMessageHandler();
	}

	public static HttpManager getInstance() {
		if (mInstance == null) {
			mInstance = new HttpManager();
		}
		return mInstance;
	}

	@Override
	public void startPost(String url, int nSequence, Object tag, String strRequestContent, IOnResponseListener listener) {
		// A null URL returns before the listener is stored, so the caller never gets a callback.
		if (url == null) {
			return;
		}

		// The listener is stored before the task is submitted so the handler can find it even if
		// the response arrives at once.
		if (mReponseLisenterMap != null) {
			synchronized(mReponseLisenterMap) {
				mReponseLisenterMap.put(nSequence, listener);
			}
		}

		HttpThread runnable = new HttpThread(url, HttpThread.KEY_CONNECTION_TYPE_POST, nSequence, tag, strRequestContent, mMessageHandler);
		if (mExecutorService != null) {
			if (mRunnableList != null) {
				synchronized(mRunnableList) {
					mRunnableList.put(nSequence, runnable);
				}		
			}
			mExecutorService.submit(runnable);
		}
	}

	@Override
	public void startGet(String url, int nSequence, Object tag, IOnResponseListener listener) {
		if (url == null) {
			return;
		}

		if (mReponseLisenterMap != null) {
			synchronized(mReponseLisenterMap) {
				mReponseLisenterMap.put(nSequence, listener);
			}
		}

		HttpThread runnable = new HttpThread(url, HttpThread.KEY_CONNECTION_TYPE_GET, nSequence, tag, null, mMessageHandler);
		if (mExecutorService != null) {
			if (mRunnableList != null) {
				synchronized(mRunnableList) {
					mRunnableList.put(nSequence, runnable);
				}
			}
			mExecutorService.submit(runnable);
		}
	}

	@Override
	public void close(int nSequence) {
		if (mRunnableList != null) {
			synchronized(mRunnableList) {
				// Stopping only clears the task's running flag, which HttpThread checks before it
				// connects. A queued task then sends no message and its listener stays stored,
				// while a task already connecting still delivers its result.
				HttpThread task = mRunnableList.remove(nSequence);
				if (task != null) {
					task.stopConnection();
				}
			}
		}
	}

	@Override
	public void closeAll() {
		if (mRunnableList != null) {
			synchronized(mRunnableList) {
				// Tasks are stopped but left in the map; entries leave it on response or close.
				Collection<HttpThread> tasklist = mRunnableList.values();
				for (HttpThread task : tasklist) {
					if (task != null) {
						task.stopConnection();
					}
				}
			}
		}
	}

	private void initExecutorService() {
		// At most five requests run at once; further submissions wait in the pool's queue.
		mExecutorService = Executors.newFixedThreadPool(5);
	}

	private void initListenerHashMap() {
		mReponseLisenterMap = new HashMap<Integer, IOnResponseListener>();
		mProgressListenerMap = new HashMap<Integer, IOnProgressChangeListener>();
	}

	private void initMessageHandler() {
		// Bound to the main looper, so listener callbacks run on the UI thread.
		mMessageHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mReponseLisenterMap == null || msg == null || msg.obj == null) {
					return;
				}

				HttpMessage messageData = (HttpMessage)msg.obj;
				synchronized (mReponseLisenterMap) {
					// No listener, for example after a close or a repeated delivery, means the
					// message is dropped.
					IOnResponseListener listener = mReponseLisenterMap.get(messageData.mCommand);
					if (listener == null) {
						return;
					}

					switch (messageData.mType) {
					case 1: // 请求异常
					case 2: // 请求响应
						// Entries are removed before the callback, so a listener that restarts the
						// same command registers afresh and is not erased afterwards.
						mReponseLisenterMap.remove(messageData.mCommand);
						if (mProgressListenerMap != null) {
							mProgressListenerMap.remove(messageData.mCommand);
						}					
						if (mRunnableList != null) {
							synchronized (mRunnableList) {
								mRunnableList.remove(messageData.mCommand);
							}
						}	
						listener.onHttpResponse(messageData.mCommand, messageData);
						break;
					case 3: // 进度变化
						if (mProgressListenerMap != null) {
							IOnProgressChangeListener progressListener = mProgressListenerMap.get(messageData.mCommand);
							progressListener.onProgressChange(messageData.mPosition, messageData.mTotal);
						}
						break;
					default:
						break;
					}
				}
			}
		};
	}
}
