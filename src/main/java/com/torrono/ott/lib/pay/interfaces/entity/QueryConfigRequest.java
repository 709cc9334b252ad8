/*
 * Holds a channel id and a product id, and renders them either as a GET query string or as a JSON
 * POST body.
 */
package com.torrono.ott.lib.pay.interfaces.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetConfig 请求：渠道和产品的配置
 */
public class QueryConfigRequest {

	private final String mChannelId;
	private final String mProductId;

	public QueryConfigRequest(String channelId, String productId) {
		mChannelId = channelId;
		mProductId = productId;
	}

	public String getGetRequestContent() {
		return "channelId=" + mChannelId + "&productId=" + mProductId;
	}

	public String getPostRequestContent() {
		try {
			return new JSONObject().put("channelId", mChannelId).put("productId", mProductId).toString();
		} catch (JSONException e) {
			// A failed put yields an empty body instead of an exception.
			return "";
		}
	}
}
