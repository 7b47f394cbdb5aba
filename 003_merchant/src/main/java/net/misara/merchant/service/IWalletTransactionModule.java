/*
 * Declares wallet balance changes for a transaction order. Add, subtract and rebate amounts,
 * together with a payer-fee flag, are applied either to the available amount or to the unavailable
 * amount. calcCommissionFee returns a vavr Option, so no fee is an empty Option rather than null.
 */
package net.misara.merchant.service;

import io.vavr.control.Option;

import java.math.BigDecimal;

import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.model.VirtualGoodsOrder;

public interface IWalletTransactionModule {

    boolean updateWalletAmountByCode(TransactionOrder txn, BigDecimal addMoney, BigDecimal subMoney, BigDecimal rebateMoney, boolean isPayerFee);

    boolean updateWalletUnavailableAmountByCode(TransactionOrder txn, BigDecimal addMoney, BigDecimal subMoney, BigDecimal rebateMoney, boolean isPayerFee);

    Option<BigDecimal> calcCommissionFee(TransactionOrder order, VirtualGoodsOrder goodsOrder);

    TransactionOrder addRelatedTransactionRecord(TransactionOrder order, BigDecimal orderAmount, TransactionTypeEnum type);

    TransactionOrder processFeeOrRebate(TransactionOrder order, BigDecimal subMoney, BigDecimal rebateMoney, boolean isPayerFee);
}
