/*
 * Decides whether a function type is allowed, either for a user by their verification status or
 * for a payment type by a fixed table. Both methods start from false, and only switch cases set
 * true, so any function or payment type not listed is denied. A null enum argument makes its
 * switch throw NullPointerException.
 */
package net.misara.merchant.service.impl;

import net.misara.common.domain.PaymentType;
import net.misara.common.domain.CustomerVerificationStatus;
import net.misara.merchant.model.Customer;
import net.misara.merchant.repository.CustomerMapper;
import net.misara.merchant.service.IEWalletPermissionModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EWalletPermissionModule implements IEWalletPermissionModule {

    @Autowired
    private CustomerMapper customerMapper;

    /**
     * An unknown user id gives a null customer, which denies the functions that need documents.
     * Both VERIFIED and VERIFYING count, so a customer still under review already passes.
     */
    public boolean HasPermission(String userID, FuncType funcType) {
        Customer customer = this.customerMapper.getCustomerByUserId(userID);
        boolean hasSubmittedDocs = customer != null
                                   && (customer.getVerificationStatus() == CustomerVerificationStatus.VERIFIED
                                                                                                               .getValue()
                                       || customer.getVerificationStatus() == CustomerVerificationStatus.VERIFYING
                                                                                                                  .getValue());
        boolean ret = false;
        // TOP_UP, SCAN_STATIC, SCAN_INVOICE, APP_E_PAY and APP_CCFX are granted to every user.
        // SETTLE, INTERNATIONAL_REMIT and APP_TRANSFER require hasSubmittedDocs. Any function type not
        // listed returns false.
        switch (funcType) {
            case TOP_UP:
                ret = true;
                break;
            case SETTLE:
                ret = hasSubmittedDocs;
                break;
            // With no break, SCAN_STATIC runs on into SCAN_INVOICE, which also sets true, so the
            // answer is unchanged.
            case SCAN_STATIC:
                ret = true;
            case SCAN_INVOICE:
                ret = true;
                break;
            case INTERNATIONAL_REMIT:
                ret = hasSubmittedDocs;
                break;
            case APP_E_PAY:
                ret = true;
                break;
            case APP_TRANSFER:
                ret = hasSubmittedDocs;
                break;
            case APP_CCFX:
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * Allowed pairs: TOP_UP only with POLIPAY; SETTLE only with MISARA; SCAN_STATIC and
     * SCAN_INVOICE with MISARA, WECHAT, ALIPAY or DD; INTERNATIONAL_REMIT and APP_CCFX with MISARA
     * or POLIPAY. APP_TRANSFER is allowed with MISARA, POLIPAY or DD, and APP_E_PAY with MISARA,
     * POLIPAY, DD, WECHAT or ALIPAY.
     */
    @Override
    public boolean HasPermission(PaymentType paymentType, FuncType funcType) {
        boolean ret = false;
        switch (funcType) {
            case TOP_UP:
                switch (paymentType) {
                    case POLIPAY:
                        ret = true;
                        break;
                }
                break;
            case SETTLE:
                switch (paymentType) {
                    case MISARA:
                        ret = true;
                        break;
                }
                break;
            // With no break, SCAN_STATIC falls into the SCAN_INVOICE switch. That switch accepts
            // the same four payment types, so both function types give the same answer.
            case SCAN_STATIC:
                switch (paymentType) {
                    case MISARA:
                        ret = true;
                        break;
                    case WECHAT:
                    case ALIPAY:
                    case DD:
                        ret = true;
                        break;
                }
            case SCAN_INVOICE:
                switch (paymentType) {
                    case MISARA:
                        ret = true;
                        break;
                    case WECHAT:
                    case ALIPAY:
                    case DD:
                        ret = true;
                        break;
                }
                break;
            case INTERNATIONAL_REMIT:
                switch (paymentType) {
                    case MISARA:
                        ret = true;
                        break;
                    case POLIPAY:
                        ret = true;
                        break;
                }
                break;
            case APP_E_PAY:
                switch (paymentType) {
                    case MISARA:
                        ret = true;
                        break;
                    case POLIPAY:
                        ret = true;
                        break;
                    case DD:
                        ret = true;
                        break;
                    case WECHAT:
                    case ALIPAY:
                        ret = true;
                }
                break;
            case APP_TRANSFER:
                switch (paymentType) {
                    case MISARA:
                        ret = true;
                        break;
                    case POLIPAY:
                        ret = true;
                        break;
                    case DD:
                        ret = true;
                }
                break;
            case APP_CCFX:
                switch (paymentType) {
                    case MISARA:
                        ret = true;
                        break;
                    case POLIPAY:
                        ret = true;
                }
                break;
        }
        return ret;
    }

}
