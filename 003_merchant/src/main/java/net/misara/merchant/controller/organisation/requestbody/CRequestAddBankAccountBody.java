/*
 * Validates the body of a request that adds a bank account. checkData first presets
 * FAIL_CHECK_DATA as the error code, then checks the fields in a fixed order and stops at the
 * first one that fails, logging its value and returning false. Only a missing currency reports a
 * different error code. If every check passes, it fills in isDefault and returns true. Because it
 * can change isDefault, callers should read the fields after calling checkData.
 */
package net.misara.merchant.controller.organisation.requestbody;

import java.util.List;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.WhetherEnum;
import net.misara.common.model.BankAccount;
import net.misara.common.util.InputValidation;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Data
public class CRequestAddBankAccountBody extends RequestBody {

    /**
     * The logger belongs to each instance and is named after the runtime class; every rejection in
     * checkData writes the rejected value through it before returning false.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // bank account currency
    private Integer currency;

    // bank name
    private String registerBank;

    // linkMan address
    private String linkmanAddress;

    // linkMan country
    private Integer linkmanCountry;

    /**
     * checkData never examines bankBranch, so any value, including null, passes.
     */
    private String bankBranch;

    /**
     * Required: null, empty, whitespace-only or longer than 100 characters makes checkData fail.
     */
    private String accountName;

    // payee
    private String payee;

    // bank account number
    private String accountNumber;

    // bank country
    private Integer country;

    // bank swift code
    private String swiftCode;

    private String branchBankAddress;

    private String intermediaryBank; // 中转行

    // linkMan contact-mode
    private String email;

    // linkMan contact-mode
    private String tel;

    // linkMan contact-mode
    private String phone;

    // linkMan contact-mode
    private String fax;

    // linkMan contact-mode
    private String lineNumber;

    // more information
    private String moreInformation;

    // defaults to WhetherEnum.NO when not given
    private Integer isDefault;

    /**
     * checkData does not look at this list, so null or empty lists pass as they are.
     */
    private List<BankAccount.File> files;

    @Override
    public boolean checkData() {
        // This code stays in place for every rejection below except a null currency, and it is
        // still set when the method returns true.
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        if (null == getCurrency()) {
            setErrorCode(ResCode.CURRENCY_NOT_EXIST);
            logger.error("validateBankAccountParams parameter is error. currency is null");
            return false;
        }

        // Required field: StringUtils.isBlank treats null, "" and "   " alike as missing; a
        // 100-character name passes and a 101-character one fails.
        if (StringUtils.isBlank(getRegisterBank()) || getRegisterBank().length() > 100) {
            logger.error("validateBankAccountParams parameter is error. registerBank is null or length is too long. registerBank[{}]", getRegisterBank());
            return false;
        }

        if (StringUtils.isBlank(getAccountName()) || getAccountName().length() > 100) {
            logger.error("validateBankAccountParams parameter is error. accountName is null or length is too long. accountName[{}]", getAccountName());
            return false;
        }
        // This is the pattern for optional fields: a blank value skips the length test completely,
        // so null passes, and only non-blank text is measured against its limit.
        if (!StringUtils.isBlank(getPayee()) && getPayee().length() > 100) {
            logger.error("validateBankAccountParams parameter is error. payee is too long. payee[{}]", getPayee());
            return false;
        }

        if (!StringUtils.isBlank(getSwiftCode()) && getSwiftCode().length() > 30) {
            logger.error("validateBankAccountParams parameter is error. swiftcode is too long. swiftcode[{}]", getSwiftCode());
            return false;
        }
        // Both address-style fields allow up to 150 characters, so a 150-character value passes
        // and a 151-character one fails.
        if (!StringUtils.isBlank(getBranchBankAddress()) && getBranchBankAddress().length() > 150) {
            logger.error("validateBankAccountParams parameter is error. branchBankAddress is too long. branchBankAddress[{}]",
                    getBranchBankAddress());
            return false;
        }

        if (!StringUtils.isBlank(getIntermediaryBank()) && getIntermediaryBank().length() > 150) {
            logger.error("validateBankAccountParams parameter is error. intermediaryBank is too long. intermediaryBank[{}]",
                    getIntermediaryBank());
            return false;
        }

        // The length test runs first and short-circuits, so InputValidation.checkEmail only sees
        // non-blank values of at most 50 characters; failing either test rejects the body.
        if (!StringUtils.isBlank(getEmail()) && (getEmail().length() > 50 || !InputValidation.checkEmail(getEmail()))) {
            logger.error("validateBankAccountParams parameter is error. email is too long or format error. email[{}]", getEmail());
            return false;
        }
        // tel, phone and fax share a limit of 20 characters; lineNumber, below, allows 30.
        if (!StringUtils.isBlank(getTel()) && getTel().length() > 20) {
            logger.error("validateBankAccountParams parameter is error. tel is too long. tel[{}]", getTel());
            return false;
        }
        if (!StringUtils.isBlank(getPhone()) && getPhone().length() > 20) {
            logger.error("validateBankAccountParams parameter is error. phone is too long. phone[{}]", getPhone());
            return false;
        }
        if (!StringUtils.isBlank(getFax()) && getFax().length() > 20) {
            logger.error("validateBankAccountParams parameter is error. fax is too long. fax[{}]", getFax());
            return false;
        }
        if (!StringUtils.isBlank(getLineNumber()) && getLineNumber().length() > 30) {
            logger.error("validateBankAccountParams parameter is error. lineNumber is too long. lineNumber[{}]", getLineNumber());
            return false;
        }
        if (!StringUtils.isBlank(getMoreInformation()) && getMoreInformation().length() > 200) {
            logger.error("validateBankAccountParams parameter is error. moreInformation is too long. moreInformation[{}]", getMoreInformation());
            return false;
        }

        // The default is written only after every check has passed, so a rejected body keeps
        // isDefault null; an accepted body that omitted it comes back holding the NO id.
        if (getIsDefault() == null) {
            setIsDefault(WhetherEnum.NO.getId());
        }

        // Success is signalled only by this return value, because the preset FAIL_CHECK_DATA code
        // is still set.
        return true;
    }

}
