package net.misara.merchant.controller.payment.pay.impl.flo2cash;

import com.fasterxml.jackson.annotation.JsonInclude;

import net.misara.common.domain.CurrencyType;
import net.misara.merchant.controller.payment.pay.IRequestPayData;

/**
 * Flo2Cash takes no request data from us, so this holds no fields and nothing is signed. The
 * Jackson annotation lets it be written as {} inside ResponseGateWayData; Jackson refuses to
 * write an unannotated bean without properties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Flo2cashRequestData implements IRequestPayData {

    @Override
    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional) {
        return null;
    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
