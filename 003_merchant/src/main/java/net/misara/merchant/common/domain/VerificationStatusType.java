/*
 * Pairs the unverified and verified states with explicit status codes 0 and 1, read through
 * getStatus.
 */
package net.misara.merchant.common.domain;

public enum VerificationStatusType {

    UNVERIFIED(0),
    VERIFIED(1);

    int status;

    VerificationStatusType(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

}
