/*
 * Sends a response body to the parser for its command. Only COMMAND_GET_CONFIG with a
 * QueryConfigResponse is parsed; every other case returns -1.
 */
package com.torrono.ott.lib.pay.interfaces.http;

import com.torrono.ott.lib.pay.interfaces.entity.QueryConfigResponse;

/**
 * 接口响应处理类
 * 
 *
 */
public class HttpResponseParser {

	public static int parse(IResponse response, int nCommand, String source) {
		int nResult= -1;
		if (response != null) {
			switch(nCommand) {
			case HttpProtocol.COMMAND_GET_CONFIG:
				if (response instanceof QueryConfigResponse) {
					nResult = response.parse(source);
				}
				break;
	
			default:
				break;
			}
		}
		return nResult;
	}
}
