/*
 * Receives each finished request's message together with its command number.
 */
package com.torrono.ott.lib.pay.interfaces.http;

public interface IOnResponseListener {
	void onHttpResponse(int command, HttpMessage message);
}
