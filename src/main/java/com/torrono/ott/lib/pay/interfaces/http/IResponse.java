/*
 * Parses a response source string into an int result.
 */
package com.torrono.ott.lib.pay.interfaces.http;

public interface IResponse {
	int parse(String source);
}
