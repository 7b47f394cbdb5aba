/*
 * Appends a row to the wallet detail table, recording a wallet's balances alongside the
 * transaction that produced them.
 */
package net.misara.merchant.repository;

import net.misara.common.model.WalletDetail;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface WalletDetailMapper {
    /**
     * Each column is filled from the bean property of the matching camel-case name, and the
     * returned value is the inserted row count.
     */
    @Insert("INSERT INTO d_wallet_detail(code, currency, available_balance, unavailable_balance, transaction_id, transaction_type, transaction_amount, create_date) " +
            "VALUES(#{code}, #{currency}, #{availableBalance}, #{unavailableBalance}, #{transactionId}, #{transactionType}, #{transactionAmount}, #{createDate})")
    int saveOne(WalletDetail walletDetail);
}
