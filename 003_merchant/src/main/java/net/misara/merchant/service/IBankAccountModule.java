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
     * @param account, OrgId, status, bankName, accountNo, type
     */
    List<BankAccount> getUserBankAccounts(Integer account, Integer OrgId, Integer status,
                                          String bankName, String accountNo, Integer type);

    /**
     * 根据企业id和账户获取银行账户
     * @param account, OrgId
     */
    List<BankAccount> getBankAccountByAccountAndOrgId(String account, Integer OrgId);

    /**
     * 根据账户删除银行账户
     * @param account
     */
    boolean deleteBankAccount(Integer account,Integer bankAccountId);

    /**
     * Looks up by account and type, the same pair clearDefaultBankAccount takes.
     */
    BankAccount getDefaultBankAccount(Integer account,Integer type);

    /**
     * Reports success as a boolean instead of throwing.
     */
    boolean clearDefaultBankAccount(Integer account,Integer type);

    boolean updateByCondition(BankAccount bankAccount);

    /**
     * Updates verify status by order rather than by bank account id. It returns an Integer count
     * rather than a boolean.
     */
    Integer updateBankAccountVerifyStatusByOrder(String order,Integer status);


}
