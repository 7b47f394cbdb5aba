/*
 * Request body holding a single payeeWalletId. Its equality, hash and text form depend on that
 * value alone.
 */
package net.misara.merchant.controller.organisation.requestbody;

import net.misara.merchant.controller.RequestBody;

public class ScanVerifyRequest extends  RequestBody {

    private String payeeWalletId;

    public String getPayeeWalletId() {
        return payeeWalletId;
    }

    public void setPayeeWalletId(String payeeWalletId) {
        this.payeeWalletId = payeeWalletId;
    }

    /**
     * Two instances are equal when their payeeWalletId values are equal or both null. canEqual
     * lets a subclass refuse equality symmetrically.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ScanVerifyRequest)) return false;
        ScanVerifyRequest other = (ScanVerifyRequest) o;
        if (!other.canEqual(this)) return false;
        Object this$payeeWalletId = this.getPayeeWalletId();
        Object other$payeeWalletId = other.getPayeeWalletId();
        if (this$payeeWalletId == null ? other$payeeWalletId != null : !this$payeeWalletId.equals(other$payeeWalletId))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ScanVerifyRequest;
    }

    /**
     * With payeeWalletId null, the result is 1*59+43 = 102. Otherwise it is 59 plus the string's
     * hash.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $payeeWalletId = this.getPayeeWalletId();
        result = result * PRIME + ($payeeWalletId == null ? 43 : $payeeWalletId.hashCode());
        return result;
    }

    public String toString() {
        return "ScanVerifyRequest(payeeWalletId=" + this.getPayeeWalletId() + ")";
    }
}
