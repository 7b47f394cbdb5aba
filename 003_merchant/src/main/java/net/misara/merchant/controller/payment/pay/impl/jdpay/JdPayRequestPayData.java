/*
 * Request payload whose signing and key-name methods both return null, so it supplies neither a
 * signature nor the name of a signature field.
 */
package net.misara.merchant.controller.payment.pay.impl.jdpay;

import net.misara.common.domain.CurrencyType;
import net.misara.merchant.controller.payment.pay.IRequestPayData;

public class JdPayRequestPayData implements IRequestPayData {
    @Override
    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional) {
        return null;
    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
