/*
 * Wraps the map returned by the payment call into its two string fields.
 */
package com.torrono.ott.lib.pay.nldmx_mobile;

import java.util.Map;

/**
 * 支付宝 payV2 的结果：resultStatus 为结果码（9000 成功，6001 用户取消），result 为同步返回的信息
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        // A null map, or a missing key, leaves the field null.
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        result = rawResult == null ? null : rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
