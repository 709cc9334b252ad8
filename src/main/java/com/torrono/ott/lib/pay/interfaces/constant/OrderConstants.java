/*
 * Static lookup tables for the order flow: the plain order-type strings, and product ids keyed by
 * application package.
 */
package com.torrono.ott.lib.pay.interfaces.constant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class OrderConstants {

    /**
     * 订购类型：包月、包季、包年
     */
    private static final List<String> ORDER_TYPES = Arrays.asList("month", "quarter", "year");

    /**
     * 应用包名对应的 productId
     */
    private static final HashMap<String, String> PRODUCT_IDS = new HashMap<>();

    static {
        // A package name not listed here gets null from getProductID.
        PRODUCT_IDS.put("com.torrono.kalaok2", "blkg");
        PRODUCT_IDS.put("com.torrono.ott.health", "xfjst");
        PRODUCT_IDS.put("com.torrono.brainadventure", "nldmx");
    }

    public static String getProductID(String packageName) {
        return PRODUCT_IDS.get(packageName);
    }

    public static boolean isOrderType(String orderType) {
        // Exact, case-sensitive match, so Month or a padded value is sent by AbstractPay as a
        // configuration id.
        return ORDER_TYPES.contains(orderType);
    }
}
