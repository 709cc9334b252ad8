/*
 * Unity-side handler receiving a method name and JSON argument string.
 */
package com.torrono.sdk.web;

public interface IAndroidUnity {
    String execUnityMethod(String methodName, String args);
}
