/*
 * Decides whether a remittance user still has to go through KYC, using the customer record and the
 * customer-verification record, both looked up by user ID. The two checks differ in strictness.
 * needKyc asks only whether contact details, names and document URLs are filled in. verifyKyc also
 * requires the passport and proof-of-address statuses to equal the VERIFIED value.
 */
package net.misara.merchant.service.impl;

import io.vavr.control.Option;

import net.misara.common.domain.CustomerVerificationStatus;
import net.misara.common.model.CustomerVerification;
import net.misara.common.remittance.RemittanceLimit;
import net.misara.merchant.model.Customer;
import net.misara.merchant.repository.CustomerMapper;
import net.misara.merchant.repository.CustomerVerificationMapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RemittanceLimitImpl implements RemittanceLimit {

    private static final Logger log = LoggerFactory.getLogger(RemittanceLimitImpl.class);

    private final CustomerMapper customerMapper;
    private final CustomerVerificationMapper customerVerificationMapper;

    public RemittanceLimitImpl(CustomerMapper customerMapper,
                               CustomerVerificationMapper customerVerificationMapper) {
        this.customerMapper = customerMapper;
        this.customerVerificationMapper = customerVerificationMapper;
    }

    /**
     * Returns true when the customer is not fully verified, meaning any check in
     * hasCustomerVerified fails, including a missing customer or verification record.
     */
    public boolean verifyKyc(String userId) {
        return !hasCustomerVerified(userId);
    }

    /**
     * True when either record is missing or any required field is blank. Statuses are not
     * examined, so documents that were uploaded but not yet reviewed still satisfy this check.
     */
    @Override
    public boolean needKyc(String userId) {
        return !hasCustomerVerificationInfo(userId);
    }

    private boolean hasCustomerVerificationInfo(String userId) {
        // Option.of turns a null record into None, so a missing customer yields false without an
        // explicit null check.
        boolean hasContact = Option.of(customerMapper.getCustomerByUserId(userId))
                .filter(it -> StringUtils.isNotBlank(it.getMobile()) && StringUtils.isNotBlank(it.getEmail()))
                .map(it -> true).getOrElse(false);

        boolean hasKycInfo = Option.of(customerVerificationMapper.getCustomerVerificationByUserId(userId))
                .filter(it -> StringUtils.isNotBlank(it.getFirstName()) &&
                        StringUtils.isNotBlank(it.getLastName()) &&
                        StringUtils.isNotBlank(it.getProofOfAddressUrl()) &&
                        StringUtils.isNotBlank(it.getPassportUrl()) &&
                        StringUtils.isNotBlank(it.getPassportUrl()))
                .map(it -> true).getOrElse(false);

        return hasContact && hasKycInfo;
    }

    /**
     * The checks run in order and return false at the first gap: email and mobile, first and last
     * name, passport status and URL, then proof-of-address status and URL. A null status is
     * treated as unverified.
     */
    private boolean hasCustomerVerified(String userId) {
        Customer customer = customerMapper.getCustomerByUserId(userId);
        if (customer == null ||
                StringUtils.isBlank(customer.getEmail()) ||
                StringUtils.isBlank(customer.getMobile())) {
            return false;
        }

        CustomerVerification customerVerification =
                customerVerificationMapper.getCustomerVerificationByUserId(userId);
        if (customerVerification == null ||
                StringUtils.isBlank(customerVerification.getFirstName()) ||
                StringUtils.isBlank(customerVerification.getLastName())) {
            return false;
        }

        Integer passportStatus = customerVerification.getPassportStatus();
        if (passportStatus == null ||
                !passportStatus.equals(CustomerVerificationStatus.VERIFIED.getValue()) ||
                StringUtils.isBlank(customerVerification.getPassportUrl())) {
            return false;
        }

        Integer poaStatus = customerVerification.getProofOfAddressStatus();
        return poaStatus != null &&
                poaStatus.equals(CustomerVerificationStatus.VERIFIED.getValue()) &&
                StringUtils.isNotBlank(customerVerification.getProofOfAddressUrl());
    }
}
