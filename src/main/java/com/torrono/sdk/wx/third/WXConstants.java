/*
 * Declares an empty class with no fields or methods.
 */
package com.torrono.sdk.wx.third;

public class WXConstants {
}
