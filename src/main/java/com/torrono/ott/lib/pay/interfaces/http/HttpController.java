/*
 * Singleton that turns a command number into a URL through HttpProtocol and hands the request to
 * the IHttpManager made by HttpManagerFactory. Both collaborators are set once in the private
 * constructor, and each request method does nothing if either is still null. GET parameters are
 * appended to the URL by HttpUtil, while POST parameters go in the request body. The command
 * number is passed as the request's sequence, so the listener registered for it is the one that
 * hears the result.
 */
package com.torrono.ott.lib.pay.interfaces.http;

import com.torrono.ott.lib.pay.interfaces.entity.QueryConfigRequest;
import com.torrono.ott.lib.pay.interfaces.util.HttpUtil;

public class HttpController implements IHttpController {

	private IHttpProtocol mHttpProtocol;
	private IHttpManager mHttpManager;
	private static HttpController mInstance = null;
	
	private HttpController() {
		initHttpManager();
		initHttpProtocol();
	}

	public static HttpController getInstance() {
		if (mInstance == null) {
			mInstance = new HttpController(); 
		}
		return mInstance;
	}

	@Override
	public void initHttpManager() {
		if (mHttpManager == null) {
			HttpManagerFactory factory = new HttpManagerFactory();
			mHttpManager = factory.getHttpManager();
		}
	}
	
	@Override
	public void initHttpProtocol() {
		if (mHttpProtocol == null) {
			mHttpProtocol = HttpProtocol.getInstance();
		}
	}
	
	@Override
	public void close(int nCommand) {
		if (mHttpManager != null) {
			mHttpManager.close(nCommand);
		}
	}
	
	@Override
	public void closeAll() {
		if (mHttpManager != null) {
			mHttpManager.closeAll();
		}
	}

	@Override
	public void httpPostCustom(int nCommand, String params, Object tag, IOnResponseListener listener) {
		if (mHttpManager != null && mHttpProtocol != null) {
			// An unmapped command gives a null URL here; the manager gets it unchanged.
			String url = mHttpProtocol.getUrlFromCommand(nCommand);		
			mHttpManager.startPost(url, nCommand, tag, params, listener);
		}	
	}

	@Override
	public void httpGetCustom(int nCommand, String params, Object tag, IOnResponseListener listener) {
		if (mHttpManager != null && mHttpProtocol != null) {
			String url = mHttpProtocol.getUrlFromCommand(nCommand);	
			url = HttpUtil.getHttpGetlUrl(url, params);
			mHttpManager.startGet(url, nCommand, tag, listener);
		}
	}
	
	/**
	 * The return value is always COMMAND_GET_CONFIG (1), even when nothing is sent, so callers can
	 * match it against the command in the listener callback. A null request sends a GET to the
	 * bare URL or a POST with an empty body.
	 */
	public int QueryConfig(boolean bGet, QueryConfigRequest request, Object tag, IOnResponseListener listener) {
		int nSequence = HttpProtocol.COMMAND_GET_CONFIG;
		if (mHttpManager != null && mHttpProtocol != null) {
			if (bGet) {
				String url = mHttpProtocol.getUrlFromCommand(nSequence);
				if (request != null) {
					url = HttpUtil.getHttpGetlUrl(url, request.getGetRequestContent());
				}
				mHttpManager.startGet(url, nSequence, tag, listener);
			} else {
				String content = "";
				if (request != null) {
					content = request.getPostRequestContent();
				}
				mHttpManager.startPost(mHttpProtocol.getUrlFromCommand(nSequence), nSequence, tag, content, listener);
			}
		}
		return nSequence;
	}
}
