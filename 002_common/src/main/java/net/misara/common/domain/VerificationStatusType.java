/*
 * Maps the unverified and verified states to the integers 0 and 1.
 */
package net.misara.common.domain;

public enum VerificationStatusType {
    UNVERIFIED(0), VERIFIED(1);

    int status;

    VerificationStatusType(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
