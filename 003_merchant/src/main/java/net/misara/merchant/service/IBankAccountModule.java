package net.misara.merchant.service;

import java.util.List;

import net.misara.common.model.BankAccount;

/**
 * 银行账户服务
 *
 */
public interface IBankAccountModule {

    /**
     * 增加银行账户
     * @param bankAccount
     */
    boolean addBankAccount(BankAccount bankAccount);

    /**
     * 更新银行账户
     * @param bankAccount
     */
    boolean updateBankAccount(BankAccount bankAccount);

    /**
     * 根据银行账户ID获取银行账户
     * @param id
     */
    BankAccount getBankAccount(Integer id);

    /**
     * 根据账户、企业、状态、类型等获取银行账户
     * @param orgId, bankAccountId, currency, accountNumber, accountName, isDel
     */
    List<BankAccount> getUserBankAccounts(Integer orgId, Integer bankAccountId, Integer currency,
                                          String accountNumber, String accountName, Integer isDel);

    /**
     * 根据企业id和账户获取银行账户
     * @param bankAccount, orgId
     */
    List<BankAccount> getBankAccountByAccountAndOrgId(String bankAccount, Integer orgId);

    /**
     * 根据账户删除银行账户
     * @param orgId, bankAccountId
     */
    boolean deleteBankAccount(Integer orgId,Integer bankAccountId);

    /**
     * Looks up by org id and currency, the same pair clearDefaultBankAccount takes.
     */
    BankAccount getDefaultBankAccount(Integer orgId,Integer currency);

    /**
     * Reports success as a boolean instead of throwing.
     */
    boolean clearDefaultBankAccount(Integer orgId,Integer currency);

    boolean updateByCondition(BankAccount bankAccount);

    /**
     * Updates verify status by order rather than by bank account id. It returns an Integer count
     * rather than a boolean.
     */
    Integer updateBankAccountVerifyStatusByOrder(String orderId,Integer verifyStatus);


}
