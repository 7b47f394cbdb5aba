package net.misara.merchant.controller.organisation.requestbody;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;
import net.misara.merchant.controller.payment.schema.AppStaticPayCoupon;

import org.apache.commons.lang.StringUtils;

/**
 * Order for paying a merchant's static QR code from the app.
 */
@Data
public class AppStaticCreateOrderRequest extends RequestBody {

    private String paymentMethod;

    // payee wallet
    private String walletId;

    private BigDecimal amount;

    private String payCurrency;

    private String source;

    private List<AppStaticPayCoupon> coupons;

    private Integer qrCodeId;

    private String particulars;

    private String code;

    private String reference;

    /**
     * Checks run in order and return the first failure; SUCCESS when all pass.
     */
    public ResCode checkParams() {
        if (StringUtils.isBlank(paymentMethod)) {
            return ResCode.APP_PAYMENT_NEED_PAYER_WALLET_OR_BANKACCOUNT;
        }
        if (StringUtils.isBlank(walletId)) {
            return ResCode.APP_PAYMENT_NEED_PAYEE_WALLET;
        }
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            return ResCode.APP_PAYMENT_AMOUNT_INVALID;
        }
        return ResCode.SUCCESS;
    }
}
