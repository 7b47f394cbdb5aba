/*
 * Carries the fields of an app payment to a payee wallet, including optional coupons and a QR code
 * id. checkParams returns the ResCode of the first required field found blank, or SUCCESS when all
 * are present.
 */
package net.misara.merchant.controller.payment.app.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;
import net.misara.merchant.controller.payment.schema.AppStaticPayCoupon;

import org.apache.commons.lang.StringUtils;

/**
 * Lombok adds a builder, getters, setters, and both a no-argument and an all-field constructor, so
 * the class can be built in code or filled field by field.
 */
@Builder
@ToString
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AppStaticPayRequest extends RequestBody {
    private String nonce;

    private String bankId;

    private String paymentMethod;

    private String payeeWalletId;

    private String payeePhoneNumber;

    private String amount;

    private String particulars;

    private String code;

    private String reference;

    private String paymentPassword;

    private List<AppStaticPayCoupon> coupons;

    private Integer qrCodeId;

    /**
     * Stops at the first blank field, whether null, empty or whitespace only, in the order payment
     * method, payee wallet, amount. The amount is only tested for presence and is never parsed.
     */
    public ResCode checkParams() {
        if (StringUtils.isBlank(paymentMethod)) {
            return ResCode.APP_PAYMENT_NEED_PAYER_WALLET_OR_BANKACCOUNT;
        }
        if (StringUtils.isBlank(payeeWalletId)) {
            return ResCode.APP_PAYMENT_NEED_PAYEE_WALLET;
        }
        if (StringUtils.isBlank(amount)) {
            return ResCode.APP_PAYMENT_AMOUNT_INVALID;
        }
        return ResCode.SUCCESS;
    }
}
