/*
 * Receives transfer progress as a position out of a total.
 */
package com.torrono.ott.lib.pay.interfaces.http;

public interface IOnProgressChangeListener {
	void onProgressChange(long position, long total);
}
