/*
 * Internal request for the direct-debit bank file, sent with an account and a password.
 */
package net.misara.merchant.controller.payment.app.request;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class AppBankFileRequest extends RequestBody {

    /**
     * 内部API帐号
     */
    private String account;

    /**
     * 内部API密码
     */
    private String password;

    /**
     * Returns FIELDS_MISSING if either credential is null, empty or whitespace-only, and SUCCESS
     * otherwise; the values are not checked against anything here.
     */
    public ResCode checkParams() {
        if (StringUtils.isBlank(account) || StringUtils.isBlank(password)) {
            return ResCode.FIELDS_MISSING;
        }
        return ResCode.SUCCESS;
    }
}
