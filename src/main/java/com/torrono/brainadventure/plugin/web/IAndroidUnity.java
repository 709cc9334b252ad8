package com.torrono.brainadventure.plugin.web;

public interface IAndroidUnity {
    //获取用户ID
    String getUserID();

    //获取product_code
    String getProductCode();

    //获取APP_CODE
    String getAppCode();

    //获取通道号
    String getChannelCode();

    //获取登录状态
    String getLoginState();

    //获取订单类型
    String getOrderType();

    //获取URL
    String getUrlAPI();

    //获取资源路径
    String getBasePath();

    //执行Unity方法
    String execUnityMethod(String methodName, String params);
}
