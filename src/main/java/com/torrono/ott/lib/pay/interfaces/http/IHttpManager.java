/*
 * Transport contract on full URLs and sequence numbers; requests can be closed one at a time or
 * all together.
 */
package com.torrono.ott.lib.pay.interfaces.http;

public interface IHttpManager {
	void startPost(String url, int nSequence, Object tag, String strRequestContent, IOnResponseListener listener);

	void startGet(String url, int nSequence, Object tag, IOnResponseListener listener);

	void close(int nSequence);

	void closeAll();
}
