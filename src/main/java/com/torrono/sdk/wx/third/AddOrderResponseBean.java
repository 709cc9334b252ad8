/*
 * Carries an order's payment fields as plain strings, each with a getter and a setter and no
 * validation, so every field stays null until it is set and the timestamp is kept as text rather
 * than a number. toString joins all seven fields in declaration order.
 */
package com.torrono.sdk.wx.third;

/**
 * The WeChat payment fields of an order: a prepay order, or a contract (preEntrustwebId).
 */
public class AddOrderResponseBean {
    private String appId;
    private String partnerId;
    private String prepayId;
    private String noncestr;
    private String timestamp;
    private String sign;
    /**
     * Set for a contract order; nothing in the bean stops it from being set alongside the prepay
     * fields.
     */
    private String preEntrustwebId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public void setNoncestr(String noncestr) {
        this.noncestr = noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getPreEntrustwebId() {
        return preEntrustwebId;
    }

    public void setPreEntrustwebId(String preEntrustwebId) {
        this.preEntrustwebId = preEntrustwebId;
    }

    @Override
    public String toString() {
        // A null field prints as the word null, and sign appears in full.
        return "AddOrderResponseBean{appId=" + appId + ", partnerId=" + partnerId + ", prepayId=" + prepayId
                + ", noncestr=" + noncestr + ", timestamp=" + timestamp + ", sign=" + sign
                + ", preEntrustwebId=" + preEntrustwebId + "}";
    }
}
