/*
 * Request body for adding a withdrawal: checkData accepts it only when accountCode, amount and
 * bankAccountId are present, amount is above zero, and reference is either missing or at most 18
 * characters long.
 */
package net.misara.merchant.controller.finance.requestbody;

import java.math.BigDecimal;

import lombok.Data;

import net.misara.merchant.controller.RequestBody;

@Data
public class RequestAddWithdrawMoneyBody extends RequestBody {
    private String accountCode;
    private BigDecimal amount;
    private Integer bankAccountId;
    private String reference;
    private String paymentPassword;

    @Override
    public boolean checkData() {
        if (accountCode == null
                || amount == null
                || amount.compareTo(BigDecimal.ZERO) <= 0
                || bankAccountId == null
                || reference != null && reference.length() > 18) {

            return false;
        }

        return true;
    }
}
