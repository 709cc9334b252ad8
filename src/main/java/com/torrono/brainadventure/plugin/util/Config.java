/*
 * Mutable static holders for channel, user id and sku code, shared process-wide; each stays null
 * until assigned.
 */
package com.torrono.brainadventure.plugin.util;

public class Config
{
    public static String mChannel;
    public static String mUserId;
    public static String mSkuCode;//商品ID
}
