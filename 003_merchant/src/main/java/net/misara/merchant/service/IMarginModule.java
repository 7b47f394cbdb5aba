/*
 * Declares margin calculations on transaction orders. It fills amount and accounting fields and
 * derives display prices, gateway and merchant fees, profits, rates and payable amounts, several
 * with a CNY variant beside the currency-aware one.
 */
package net.misara.merchant.service;

import java.math.BigDecimal;

import net.misara.common.domain.CurrencyType;
import net.misara.common.exception.MisaraException;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;

import org.springframework.stereotype.Service;

/**
 * Margin
 */
@Service
public interface IMarginModule {

    /**
     * Most methods take a data source currency and may throw MisaraException.
     */
    void calcPayAmtForOrder(TransactionOrder order, CurrencyType dataSourceCcy) throws MisaraException;

    /**
     * The calc methods return nothing, so callers see their outcome only through changed state
     * such as the passed order.
     */
    void calcAccountingFields(TransactionOrder order, CurrencyType currencyType) throws MisaraException;

    void calcAmtFields(TransactionOrder order, CurrencyType dataSourceCcy) throws MisaraException;

    /**
     * Overload for the Redis order type, declaring the same calculation for both order models.
     */
    void calcAmtFields(TransactionOrderRedis order, CurrencyType dataSourceCcy) throws MisaraException;

    BigDecimal showPrice(TransactionOrder order, CurrencyType dataSourceCcy) throws MisaraException;

    BigDecimal showPriceCNY(TransactionOrder order, CurrencyType dataSourceCcy) throws MisaraException;

    /**
     * Takes no currency yet still declares MisaraException, unlike grossProfitCNY.
     */
    BigDecimal gatewayFeeCNY(TransactionOrder order) throws MisaraException;

    BigDecimal gatewayFee(TransactionOrder order, CurrencyType dataSourceCcy) throws MisaraException;

    /**
     * grossProfitCNY, midValue, getCurrentRate and addMoney take no currency and declare no
     * MisaraException.
     */
    BigDecimal grossProfitCNY(TransactionOrder order);

    BigDecimal grossProfit(TransactionOrder order, CurrencyType dataSourceCcy) throws MisaraException;

    BigDecimal netProfit(TransactionOrder order, CurrencyType dataSourceCcy) throws MisaraException;

    BigDecimal midValue(TransactionOrder order);

    BigDecimal merchantFee(TransactionOrder order, CurrencyType dataSourceCcy) throws MisaraException;

    /**
     * Returns a boxed Boolean, so null is a possible result alongside true and false.
     */
    Boolean isPayerPayFee(TransactionOrder order, CurrencyType dataSourceCcy) throws MisaraException;

    BigDecimal getMarginRate(TransactionOrder order, CurrencyType currency) throws MisaraException;

    BigDecimal getProfitSharing(TransactionOrder order, CurrencyType currency) throws MisaraException;

    /**
     * The only method returning a String rather than BigDecimal, Boolean or void.
     */
    String getCurrentRate(TransactionOrder order);

    BigDecimal addMoney(TransactionOrder order);

    BigDecimal subMoney(TransactionOrder order, CurrencyType dsc) throws MisaraException;

    BigDecimal rebateMoney(TransactionOrder order, CurrencyType dsc) throws MisaraException;

    BigDecimal getPayPrice(TransactionOrder order,  CurrencyType dsc) throws MisaraException;
}
