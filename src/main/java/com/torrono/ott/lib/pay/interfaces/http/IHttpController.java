/*
 * Command-keyed request contract: setup, POST or GET requests with a listener, and closing one
 * command or all.
 */
package com.torrono.ott.lib.pay.interfaces.http;

public interface IHttpController {
	void initHttpManager();

	void initHttpProtocol();

	void close(int nCommand);

	void closeAll();

	void httpPostCustom(int nCommand, String params, Object tag, IOnResponseListener listener);

	void httpGetCustom(int nCommand, String params, Object tag, IOnResponseListener listener);
}
