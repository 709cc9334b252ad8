/*
 * Runnable that performs one HTTP GET or POST with HttpURLConnection and posts the outcome to the
 * handler as an HttpMessage. A response becomes type 2 with its status code and body, and an
 * exception becomes type 1 with code -1000. mIsRunning is set by the constructor and cleared by
 * stopConnection and by both push methods. It is checked only before connecting, so stopping a
 * request that is under way does not hold back its result.
 */
package com.torrono.ott.lib.pay.interfaces.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class HttpThread implements Runnable {

	public static final int KEY_CONNECTION_TYPE_POST = 0;
	public static final int KEY_CONNECTION_TYPE_GET = 1;
	private boolean mIsRunning = false;
	private String mURL = null;
	private int mConnectionType;
	private int mCommand;
	private Object mTag = null;
	private String mRequestContent = null;
	private Handler mMessageHandler = null;
	private static final int CONNENTION_TIME_OUT = 2*60*1000;


	/**
	 * With a null URL the fields stay unset and mIsRunning stays false, so run sends no message.
	 */
	public HttpThread(String url, int nType, int nCommand, Object tag, String strRequestContent, Handler handler) {
		if (url == null) {
			return;
		}

		mIsRunning = true;
		mURL = url;
		mCommand = nCommand;
		mTag = tag;
		mConnectionType = nType;
		mRequestContent = strRequestContent;
		mMessageHandler = handler;
	}

	// 下载起点与文件路径参数未使用
	public HttpThread(String url, int nType, int nCommand, long downloadThisThread, Object tag, String strRequestContent, 
			String filePath, Handler handler) {
		if (url == null) {
			return;
		}

		mIsRunning = true;
		mURL = url;
		mCommand = nCommand;
		mTag = tag;
		mConnectionType = nType;
		mRequestContent = strRequestContent;
		mMessageHandler = handler;
	}

	@Override
	public void run()	{
		// Any type other than POST (0) or GET (1) does nothing and sends no message.
		if (mConnectionType == KEY_CONNECTION_TYPE_POST) {
			post();
		} else if (mConnectionType == KEY_CONNECTION_TYPE_GET) {
			get();
		}
	}

	public void stopConnection() {
		mIsRunning = false;
	}

	private void post() {
		if (!mIsRunning || mURL == null || mURL.equals("")) {
			return;
		}

		URL httpUrl = null;
		HttpURLConnection httpURLConnection = null;
		try {
			httpUrl = new URL(mURL);
			httpURLConnection = (HttpURLConnection) httpUrl.openConnection();
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("POST");
			// Connect and read each time out after 15000 ms, which ends in an error message.
			httpURLConnection.setReadTimeout(15000);
			httpURLConnection.setConnectTimeout(15000); 
			httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
			httpURLConnection.setRequestProperty("accept", "application/json");
			httpURLConnection.connect();

			DataOutputStream os = new DataOutputStream(httpURLConnection.getOutputStream());
			// The body is the request string's bytes, sent as they are after connecting.
			os.write(mRequestContent.getBytes());
			os.flush();
			os.close();

			pushResponse(httpURLConnection);

		}  catch (ProtocolException e) {
			e.printStackTrace();
			pushHttpErrorException(e);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			pushHttpErrorException(e);
		} catch (IOException e) {
			e.printStackTrace();
			pushHttpErrorException(e);
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}

	private void get() {
		if (!mIsRunning || mURL == null || mURL.equals("")) {
			return;
		}

		HttpURLConnection httpURLConnection = null;
		try {
			// No explicit connect: getResponseCode in pushResponse opens the connection and sends
			// the request.
			httpURLConnection = (HttpURLConnection) new URL(mURL).openConnection();
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setReadTimeout(15000);
			httpURLConnection.setConnectTimeout(15000);
			httpURLConnection.setRequestProperty("accept", "application/json");

			pushResponse(httpURLConnection);
		} catch (IOException e) {
			e.printStackTrace();
			pushHttpErrorException(e);
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}

	// Reads the answer (its body only on 200) and hands it on.
	private void pushResponse(HttpURLConnection httpURLConnection) throws IOException {
		String encodeLine = "UTF-8";
		StringBuffer Buffer = new StringBuffer();
		// Any code other than 200 leaves the content empty; a 404, for example, is delivered as
		// code 404 with content "". readLine drops line breaks, so a body of "a\nb" arrives as
		// "ab".
		int nResCode = httpURLConnection.getResponseCode();
		if (HttpURLConnection.HTTP_OK == nResCode) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(),encodeLine));
			String temp;
			while ((temp = reader.readLine()) != null) {
				Buffer.append(temp);
			}
			reader.close();
		}
		httpURLConnection.disconnect();
		// Only text is passed; the byte-array slot is null on this path.
		pushHttpResponseContent(encodeLine, Buffer.toString() ,null, nResCode);
	}

	/**
	 * Apache HttpResponse variant: on 200 it copies the entity's bytes and keeps its content
	 * encoding; otherwise the status reason phrase becomes the content.
	 */
	private void processHttpResponse(HttpResponse httpResponse) throws IllegalStateException, IOException {
		StatusLine statusLine = httpResponse.getStatusLine();
		if (statusLine == null) {
			return;
		}

		int nResCode = statusLine.getStatusCode();
		String strResponseEncoding = null;
		String ResponseContent = null;
		byte[] ResponseResource = null;
		if (nResCode == HttpURLConnection.HTTP_OK) {
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null && mIsRunning) {
				if (httpEntity.getContentEncoding() != null) {
					strResponseEncoding = httpEntity.getContentEncoding().getValue();
				}

				InputStream includeStream = httpEntity.getContent();
				ByteArrayOutputStream ChunkStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[4*1024];
				int nLength = 0;
				// Reading stops early once stopConnection clears the flag, and the bytes read so
				// far are still delivered.
				while (mIsRunning) {
					int nSize = includeStream.read(buffer, nLength, buffer.length);
					if (nSize <= 0) {
						break;
					}
					ChunkStream.write(buffer, 0, nSize);
				}

				ResponseResource = ChunkStream.toByteArray();
				ChunkStream.close();
				includeStream.close();
			}
		} else {
			ResponseContent = statusLine.getReasonPhrase();
		}

		Log.e("wtf", "responseContent-->" + ResponseContent + ", responseResource-->" + ResponseResource);

		pushHttpResponseContent(strResponseEncoding, ResponseContent, ResponseResource, nResCode);
	}




	/**
	 * Clearing the flag first means the task counts as finished before the handler sees the error.
	 */
	private void pushHttpErrorException(Exception e) {
		stopConnection();
		//请求异常
		if (mMessageHandler != null) {
			HttpMessage messageData = new HttpMessage();
			messageData.mCommand = mCommand;
			messageData.mTag = mTag;
			messageData.mType = 1;
			messageData.mHttpException = e;
			messageData.mEncoding = null;
			messageData.mPosition = 0;
			messageData.mTotal = 0;
			messageData.mResponseCode = -1000;
			messageData.mResponseContent = null;

			// Message.obtain takes a pooled Message; the handler gets the HttpMessage through obj.
			Message msg = Message.obtain();
			msg.obj = messageData;
			mMessageHandler.sendMessage(msg);
		}
	}

	/**
	 * Type 2 tells the handler to remove this command's entries and call its listener with the
	 * code and content.
	 */
	private void pushHttpResponseContent(String strEncode, String strContent, byte[] Resource, int nCode) {
		stopConnection();
		//请求响应
		if (mMessageHandler != null) {
			HttpMessage messageData = new HttpMessage();
			messageData.mType = 2;
			messageData.mCommand = mCommand;
			messageData.mTag = mTag;
			messageData.mEncoding = strEncode;
			messageData.mResponseCode = nCode;
			messageData.mResponseContent = strContent;
			messageData.mResponseResouce = Resource;
			messageData.mHttpException = null;
			messageData.mPosition = 0;
			messageData.mTotal = 0;

			Message msg = Message.obtain();
			msg.obj = messageData;
			mMessageHandler.sendMessage(msg);
		}
	}

	
}
