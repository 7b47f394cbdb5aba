/*
 * Holds a barcode payment outcome as an order id paired with a GatewayResult, with value equality
 * over both fields. The object is Serializable, so its fields must stay serializable for it to be
 * sent or stored that way. equals, hashCode and toString read through the getters, so any field
 * added later must be added to all three to keep them consistent.
 */
package net.misara.common.payment.domain;

import java.io.Serializable;

public class BarcodePayResult implements Serializable {
    public String getOrderId() {
        return this.orderId;
    }

    public GatewayResult getGatewayResult() {
        return this.gatewayResult;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setGatewayResult(GatewayResult gatewayResult) {
        this.gatewayResult = gatewayResult;
    }

    /**
     * Two results are equal only when both orderId and gatewayResult match, and a null field
     * matches only another null.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof BarcodePayResult)) return false;
        BarcodePayResult other = (BarcodePayResult) o;
        // The canEqual check on the other object keeps equality symmetric when a subclass
        // overrides canEqual.
        if (!other.canEqual(this)) return false;
        Object this$orderId = getOrderId(), other$orderId = other.getOrderId();
        if (this$orderId == null ? other$orderId != null : !this$orderId.equals(other$orderId)) return false;
        Object this$gatewayResult = getGatewayResult(), other$gatewayResult = other.getGatewayResult();
        return !(this$gatewayResult == null ? other$gatewayResult != null : !this$gatewayResult.equals(other$gatewayResult));
    }

    protected boolean canEqual(Object other) {
        return other instanceof BarcodePayResult;
    }

    /**
     * Each field adds 43 when null, else its own hash, after multiplying by 59; with both fields
     * null the result is (1*59+43)*59+43 = 6061.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $orderId = getOrderId();
        result = result * 59 + ($orderId == null ? 43 : $orderId.hashCode());
        Object $gatewayResult = getGatewayResult();
        result = result * 59 + ($gatewayResult == null ? 43 : $gatewayResult.hashCode());
        return result;
    }

    public String toString() {
        return "BarcodePayResult(orderId=" + getOrderId() + ", gatewayResult=" + getGatewayResult() + ")";
    }

    private String orderId;
    private GatewayResult gatewayResult;
}
