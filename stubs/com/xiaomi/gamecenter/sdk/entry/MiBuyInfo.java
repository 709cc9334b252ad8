/*
 * Stand-in for the Xiaomi game-center SDK's purchase (see MiCommplatform).
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {
    private String productCode;
    private int quantity;
    private String cpOrderId;
    private int feeValue;

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setFeeValue(int feeValue) {
        this.feeValue = feeValue;
    }
}
