/*
 * Declares two KYC checks on a user id, each returning a boolean.
 */
package net.misara.common.remittance;

public interface RemittanceLimit {

    boolean verifyKyc(String userId);
    boolean needKyc(String userId);

}
