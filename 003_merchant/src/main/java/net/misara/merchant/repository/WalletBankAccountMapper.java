/*
 * Resolves the bank accounts that wallets settle into, through the link table between wallets and
 * bank accounts. One query returns the full details of a single wallet's default account, and the
 * other lists the default links for every wallet of an organisation.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.BankAccount;
import net.misara.common.model.WalletBankAccount;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface WalletBankAccountMapper {
    /**
     * Returns the wallet's default settlement account, and only when that account has status 1 and
     * is not deleted, otherwise null. The aliases map columns onto the bean's property names, and
     * the files column lands in filesStr. If several default links match, MyBatis throws rather
     * than choosing one.
     */
    @Select("SELECT b.bank_account_id AS bankAccountId," +
            " b.org_id AS orgId," +
            " b.currency," +
            " b.register_bank AS registerBank," +
            " b.linkman_address AS linkmanAddress," +
            " b.linkman_country AS linkmanCountry," +
            " b.bank_branch AS bankBranch," +
            " b.account_name AS accountName," +
            " b.payee," +
            " b.account_number AS accountNumber," +
            " b.default_enable AS defaultEnable," +
            " b.country," +
            " b.swift_code AS swiftCode," +
            " b.branch_bank_address AS branchBankAddress," +
            " b.intermediary_bank AS intermediaryBank," +
            " b.email," +
            " b.tel," +
            " b.phone," +
            " b.fax," +
            " b.reason," +
            " b.status," +
            " b.line_number AS lineNumber," +
            " b.more_information AS moreInformation," +
            " b.is_del AS isDel," +
            " b.create_date AS createDate," +
            " b.modify_date AS modifyDate," +
            " b.files AS filesStr" +
            " from d_bank_account b," +
            " d_wallet_bank_accounts wb" +
            " WHERE wb.wallet_id = #{walletId}" +
            " AND wb.bank_account_id = b.bank_account_id" +
            " AND wb.default_settlement_account = 1" +
            " AND b.status= 1" +
            " AND b.is_del = 0")
    BankAccount getBankAccountByWalletId(
            @Param("walletId") String walletId);

    /**
     * Joins the wallet table's code to the link table's wallet_id to cover every wallet of the
     * organisation. It returns only the link rows marked as default and does not check the bank
     * account's status or deletion flag.
     */
    @Select("SELECT wb.wallet_id AS walletId, wb.bank_account_id AS bankAccountId, wb.settlement_reference as settlementReference"
            + " FROM d_wallet_bank_accounts wb, d_wallet w"
            + " WHERE w.organisation_id = #{orgId}"
            + " AND w.code = wb.wallet_id"
            + " AND wb.default_settlement_account = 1")
    List<WalletBankAccount> getAllWalletBankAccountsByOrgId(Integer orgId);
}
