package com.torrono.ott.lib.pay.interfaces.http;

/**
 * What HttpThread hands HttpManager: mType 1 is an exception, 2 a response, 3 progress.
 */
public class HttpMessage {
	public int mCommand;
	public Object mTag;
	public int mType;
	public Exception mHttpException;
	public String mEncoding;
	public long mPosition;
	public long mTotal;
	public int mResponseCode;
	public String mResponseContent;
	public byte[] mResponseResouce;
}
