/*
 * Maps command numbers to request URLs on one host.
 */
package com.torrono.ott.lib.pay.interfaces.http;

public interface IHttpProtocol {
	String getHost();

	String getUrlFromCommand(int nCommand);
}
