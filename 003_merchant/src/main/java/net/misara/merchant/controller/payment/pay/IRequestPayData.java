/*
 * Implemented by outgoing request payloads to compute their signature and to report which field
 * holds it.
 */
package net.misara.merchant.controller.payment.pay;

import net.misara.common.domain.CurrencyType;

public interface IRequestPayData {

    /*
     * 生成签名
     */
    String generateSign(CurrencyType feeType, String currencyAdditional, String payeaseNo);

    /*
     * 签名字段的key name
     */
    String SignKeyName();

}
