package net.misara.merchant.controller.invoice.request;

import lombok.Data;
import net.misara.common.domain.PaymentType;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class RequestInvoiceToWallet extends RequestBody {
    private String invoice_id;
    private String password;
    private String bankID;
    private String paymentMethod;
    private String func;

    /**
     * Valid only with a non-blank invoice_id and paymentMethod. The password is checked only
     * when paymentMethod matches the Misara flag, ignoring case.
     */
    @Override
    public boolean checkData() {
        if (StringUtils.isBlank(invoice_id)) {
            return false;
        }
        // paying from a Misara wallet requires the wallet password
        if (StringUtils.isBlank(paymentMethod) || (paymentMethod.equalsIgnoreCase(PaymentType.MISARA.getFlag()) && StringUtils.isBlank(password))) {
            return false;
        }
        return true;
    }
}
