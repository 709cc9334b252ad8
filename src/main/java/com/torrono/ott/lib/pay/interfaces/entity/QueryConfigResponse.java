/*
 * Response type for the config query; its parse accepts any text and always returns 0.
 */
package com.torrono.ott.lib.pay.interfaces.entity;

import com.torrono.ott.lib.pay.interfaces.http.IResponse;

public class QueryConfigResponse implements IResponse {

	
	public QueryConfigResponse() {
		super();
	}
	
	@Override
	public int parse(String source) {
		return 0;
	}

}
