package net.misara.common.domain;

/**
 * Verification state of an app customer, stored as an int in d_customers.verification_status and
 * in the per-document status columns of d_customer_verifications.
 */
public enum CustomerVerificationStatus {
    VERIFYING(1),
    VERIFIED(2);

    private int value;

    CustomerVerificationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
