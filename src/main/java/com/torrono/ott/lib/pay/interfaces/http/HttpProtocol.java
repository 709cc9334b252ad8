package com.torrono.ott.lib.pay.interfaces.http;

import java.util.HashMap;

/**
 * url协议接口
 * 
 *
 */
public class HttpProtocol implements IHttpProtocol {
    	//请求服务端URL
	private static final String HTTP_HOST 		 = "http://trade.example:5000/v1";
	/*** url ***/
	public static final String URI_GET_CONFIG = "GetConfig";
	/**
	 * Each URI is relative to HTTP_HOST; getFullUrl adds the "/" between them.
	 */
	public static final String URI_UPLOAD_FILE = "http/upload";
	public static final String URI_UNITED_ORDER_AUTH = "united/order/auth";
	public static final String URI_UNITED_ORDER_ADD = "united/order/add";
	public static final String URI_UNITED_HISENSE_ORDER_TYPE = "united/order/get-order-config"; // 获取海信订购类型
	public static final String URI_UNITED_ORDER_GET_STATUS = "united/order/get";
	public static final String URI_UNITED_ORDER_CANCEL_RENEW = "united/order/cancel-renew";
	public static final String URI_UNITED_ORDER_HISTORY_LIST = "united/order/history-list";
	public static final String URI_UNITED_ORDER_UNEXPIRED_LIST = "united/order/unexpired-list";
	public static final String URI_UNITED_ORDER_TEST_PAY_SUCCESS = "paytest/success"; // 支付成功通知
	public static final String URI_UNITED_ORDER_TEST_PAY_FAIL = "paytest/failure"; // 支付失败通知
	/*** command ***/
	public static final int COMMAND_GET_CONFIG = 1;
	public static final int COMMAND_UPLOAD_FILE = 2;
	/**
	 * Command values serve as map keys here and as request ids in HttpManager, so two requests
	 * with the same command share one listener slot.
	 */
	public static final int COMMAND_UNITED_ORDER_AUTH = 100001;
	public static final int COMMAND_UNITED_ORDER_ADD = 100002;
	public static final int COMMAND_UNITED_HISENSE_ORDER_TYPE = 100011;
	public static final int COMMAND_UNITED_ORDER_GET_STATUS = 100003;
	public static final int COMMAND_UNITED_ORDER_CANCEL_RENEW = 100004;
	public static final int COMMAND_UNITED_ORDER_HISTORY_LIST = 100005;
	public static final int COMMAND_UNITED_ORDER_UNEXPIRED_LIST = 100006;
	public static final int COMMAND_UNITED_ORDER_TEST_PAY_SUCCESS = 100007; // 支付成功通知
	public static final int COMMAND_UNITED_ORDER_TEST_PAY_FAIL = 100008; // 支付失败通知
	/*** for third party pkg***/
	public static final int COMMAND_USERPARAMS_PAY_ZHUJIANG = 100009;
	/*** for hisense ***/
    public static final int COMMAND_HISENSE_MONTH_AUTO_CALLBACK_INFO = 100010;

	/**
	 * Static, yet it is filled by the instance constructor; it stays null until getInstance has
	 * run once.
	 */
	private static HashMap<Integer, String> mCommandInterfacesHashMap = null;

	
	private static HttpProtocol mInstance = null;
	
	private HttpProtocol() {
		initCommandHashMap();
	}

	public static HttpProtocol getInstance() {
		if (mInstance == null) {
			mInstance = new HttpProtocol();
		}
		return mInstance;
	}

	@Override
	public String getHost() {
		return HTTP_HOST;
	}
	
	/**
	 * Returns null for any command not put in loadCommand.
	 */
	@Override
	public String getUrlFromCommand(int nCommand) {
		if (mCommandInterfacesHashMap == null) {
			return null;
		}
		return mCommandInterfacesHashMap.get(nCommand);
	}
	
	/**
	 * The null check means the map is built only once, even if another instance is created.
	 */
	private void initCommandHashMap() {
		if (mCommandInterfacesHashMap == null) {
			mCommandInterfacesHashMap = new HashMap<Integer, String>();
			loadCommand();
		}
	}
	
	private void loadCommand() {
		if (mCommandInterfacesHashMap != null) {
			mCommandInterfacesHashMap.put(COMMAND_GET_CONFIG, getFullUrl(URI_GET_CONFIG));
			mCommandInterfacesHashMap.put(COMMAND_UPLOAD_FILE, getFullUrl(URI_UPLOAD_FILE));
			mCommandInterfacesHashMap.put(COMMAND_UNITED_ORDER_AUTH, getFullUrl(URI_UNITED_ORDER_AUTH));
			mCommandInterfacesHashMap.put(COMMAND_UNITED_ORDER_ADD, getFullUrl(URI_UNITED_ORDER_ADD));
			mCommandInterfacesHashMap.put(COMMAND_UNITED_HISENSE_ORDER_TYPE, getFullUrl(URI_UNITED_HISENSE_ORDER_TYPE));
			mCommandInterfacesHashMap.put(COMMAND_UNITED_ORDER_GET_STATUS, getFullUrl(URI_UNITED_ORDER_GET_STATUS));
			mCommandInterfacesHashMap.put(COMMAND_UNITED_ORDER_CANCEL_RENEW, getFullUrl(URI_UNITED_ORDER_CANCEL_RENEW));
			mCommandInterfacesHashMap.put(COMMAND_UNITED_ORDER_HISTORY_LIST, getFullUrl(URI_UNITED_ORDER_HISTORY_LIST));
			mCommandInterfacesHashMap.put(COMMAND_UNITED_ORDER_UNEXPIRED_LIST, getFullUrl(URI_UNITED_ORDER_UNEXPIRED_LIST));
			mCommandInterfacesHashMap.put(COMMAND_UNITED_ORDER_TEST_PAY_SUCCESS, getFullUrl(URI_UNITED_ORDER_TEST_PAY_SUCCESS));
			mCommandInterfacesHashMap.put(COMMAND_UNITED_ORDER_TEST_PAY_FAIL, getFullUrl(URI_UNITED_ORDER_TEST_PAY_FAIL));
			// This URL is already absolute, so it is stored without getFullUrl.
			mCommandInterfacesHashMap.put(COMMAND_USERPARAMS_PAY_ZHUJIANG, "http://portal.example:8080/TPORTAL/getAccountInfo");
		}
	}
	
	private String getFullUrl(String strUri) {
		String strFullUrl = strUri;
		if (strFullUrl == null) {
			strFullUrl = HttpProtocol.HTTP_HOST;
		} else if ( !strFullUrl.startsWith("http://") && !strFullUrl.startsWith("https://")) {
			strFullUrl = HttpProtocol.HTTP_HOST + "/" + strFullUrl;
		}
		return strFullUrl;
	}
}
