/*
 * Answers account lookups by delegating to account, currency and wallet mappers;
 * getCurrencyByAccount chains two of them, reading the account's currency id and then loading that
 * currency. Only getOrgAccount, getSubAppidByAccount and getStoreInfoByAccount catch exceptions
 * and return null; every other method lets mapper exceptions reach the caller.
 */
package net.misara.merchant.service.impl;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.StoreInfo;
import net.misara.merchant.model.AccountOrganisationUser;
import net.misara.merchant.repository.AccountOrganisationUserMapper;
import net.misara.merchant.repository.CurrencyMapper;
import net.misara.merchant.repository.UserAccountMapper;
import net.misara.merchant.service.IAccountModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CAccountModule implements IAccountModule {

    private static final Logger logger = LoggerFactory.getLogger(CAccountModule.class);

    @Autowired
    private AccountOrganisationUserMapper accountOrganisationUserMapper;

    @Autowired
    private CurrencyMapper currencyMapper;

    @Autowired
    private UserAccountMapper userAccountMapper;

    @Override
    public AccountOrganisationUser getOrgAccount(String userCode, String accountCode) {
        try {
            return accountOrganisationUserMapper.getAccountOrganisationUser(userCode, accountCode);
        } catch (Exception ex) {
            // Logs both codes together with the stack trace, so a failed lookup shows which pair
            // was queried.
            logger.error("getOrgAccount cause exception. merchantCode:" + userCode + ", accountNo:" + accountCode, ex);
        }
        return null;
    }

    @Override
    public String getSubMccIdByAccount(String account) {
        return accountOrganisationUserMapper.getSubMccIdByAccount(account);
    }

    @Override
    public CurrencyType getCurrencyByAccount(String account) {
        // Two separate queries: first the account's numeric currency id, then the CurrencyType row
        // with that id.
        int currencyType = accountOrganisationUserMapper.getCurrencyByAccount(account);
        return currencyMapper.getCurrencyById(currencyType);
    }

    @Override
    public String getMccCodeByAccount(String account) {
        return accountOrganisationUserMapper.getMccCodeByAccount(account);
    }

    @Override
    public String getSubAppidByAccount(String account) {
        try {
            return accountOrganisationUserMapper.getSubAppidByAccount(account);
        } catch (Exception ex) {
            // Only the account is logged here, without the exception itself, before returning
            // null.
            logger.error("getSubAppidByAccount cause exception. account: " + account);
            return null;
        }
    }

    @Override
    public String getStoreIDByAccount(String account) {
        return accountOrganisationUserMapper.getStoreIdByAccount(account);
    }

    @Override
    public StoreInfo getStoreInfoByAccount(String account) {
        try {
            return accountOrganisationUserMapper.getStoreInfoByAccount(account);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public boolean isUserBindToEnableWallet(String userCode, String accountCode) {
        int res = userAccountMapper.isUserBindToEnableWallet(userCode, accountCode);
        // Only a result of exactly 1 means bound; 0, or any other count such as 2, returns false.
        if (1 == res) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isUserBindToWallet(String userCode, String accountCode) {
        // Same exactly-1 rule as above, applied to the isUserBindToWallet query result.
        int res = userAccountMapper.isUserBindToWallet(userCode, accountCode);
        if (1 == res) {
            return true;
        }
        return false;
    }

}
