/*
 * Supplies the IHttpManager in use: the shared HttpManager instance.
 */
package com.torrono.ott.lib.pay.interfaces.http;

public class HttpManagerFactory {
	public IHttpManager getHttpManager() {
		return HttpManager.getInstance();
	}
}
