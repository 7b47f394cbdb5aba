/*
 * Works out what a payer is charged, the CNY amount shown to them, the gateway fee and the profit
 * split for an order, for every payment type except "payease". Every calculation first resolves a
 * pricing plan through PricingService. The plan's merchant-pays flag decides whether the margin is
 * added to the payer's price, capped by the maximum margin, or charged to the merchant instead. FX
 * rates come from FxRateMapper, except FLO2CASH, which uses a rate of 1. Gateway fee rates come
 * from Cache, keyed partly by the order's wallet. Helpers re-fetch the plan themselves, so one
 * calc call performs several plan lookups but keeps no state between calls.
 */
package net.misara.merchant.service.impl.margin;

import io.vavr.control.Option;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.exception.MisaraException;
import net.misara.common.margin.PricingPlanObj;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.util.TransactionUtils;
import net.misara.merchant.init.Cache;
import net.misara.merchant.model.FxRate;
import net.misara.merchant.model.PayCompanyInfo;
import net.misara.merchant.repository.FxRateMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.WalletPayeaseMapper;
import net.misara.merchant.service.IMarginModule;
import net.misara.merchant.service.PricingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OthersMargin implements IMarginModule {

    private static final Logger logger = LoggerFactory.getLogger(OthersMargin.class);

    @Autowired PricingService pricingService;

    @Autowired FxRateMapper fxRateMapper;

    @Autowired OrgWalletMapper orgWalletMapper;

    @Autowired WalletPayeaseMapper walletPayeaseMapper;

    /**
     * Builds the plan key from the order's organisation, payment method and currency, plus the
     * online/offline mode the order type maps to for its in-app flag, the customer currency's
     * English description and the given wallet id. calcPayAmtForOrder and the Redis calcAmtFields
     * repeat this same lookup inline.
     */
    private PricingPlanObj getPricingPlan(TransactionOrder txn, CurrencyType customerCcy, String walletId) throws MisaraException {
        InApp inApp = InApp.getInApp(txn.getInApp());
        return pricingService.getPricingPlan(txn.getOrganisationId(),
                                             txn.getPaymentMethod(),
                                             txn.getCurrency(),
                                             TransactionTypeEnum.fromDesc(txn.getType()).getOnlineOffline(inApp),
                                             customerCcy.getDescEng(),
                                             inApp,
                                             walletId);
    }

    @Override
    public void calcAccountingFields(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        logger.debug("Calculating fees: " + txn.toString());
        // Each value is computed from the order and plan rather than from fields set earlier.
        // netProfit recomputes gross profit and the gateway fee itself, so reordering these
        // setters does not change results. Both CNY fields come out as zero in this class.
        txn.setGatewayFee(gatewayFee(txn, customerCcy));
        txn.setGatewayFeeCNY(gatewayFeeCNY(txn));

        txn.setGross(grossProfit(txn, customerCcy));
        txn.setGrossCNY(grossProfitCNY(txn));

        txn.setNet(netProfit(txn, customerCcy));
        txn.setMerchantFee(merchantFee(txn, customerCcy));
    }

    @Override
    public void calcAmtFields(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        txn.setPayAmount(getPayPrice(txn, customerCcy));

        // CNY customers get their existing CNY amount with the margin applied, and nothing is
        // converted. Other customers get the pay price multiplied by the FX rate.
        if(customerCcy == CurrencyType.CNY){
            txn.setPayAmountCNY(showPriceCNY(txn, customerCcy));
        }else{
            txn.setPayAmountCNY(showPrice(txn, customerCcy));
        }

        txn.setMargin(getMarginRate(txn, customerCcy));

        txn.setProfitSharing(getProfitSharing(txn, customerCcy));

        // Stores the raw rate, not rounded here. For FLO2CASH this is 1.00000.
        FxRate fxRate = getFxRate(txn);
        txn.setRate(fxRate.getRate());
    }

    @Override
    public void calcPayAmtForOrder(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        BigDecimal amt = txn.getAmount();
        InApp inApp = InApp.getInApp(txn.getInApp());
        PricingPlanObj pricingPlan = pricingService.getPricingPlan(txn.getOrganisationId(),
            txn.getPaymentMethod(),
            txn.getCurrency(),
            TransactionTypeEnum.fromDesc(txn.getType()).getOnlineOffline(inApp),
            customerCcy.getDescEng(),
            inApp,
            txn.getAccountCode());

        // Same result as getPayPrice, but written to payAmount. For example, amount 200.00 with
        // margin 0.02 gives 4.00. A maximum margin of 3.00 caps this, giving 203.00; with no
        // maximum the result is 204.00.
        BigDecimal payAmt;
        if(!pricingPlan.getIsMerchantPaysMargin()){
            BigDecimal margin = amt.multiply(pricingPlan.getMargin()).setScale(2, RoundingMode.HALF_UP);
            payAmt = amt.add(
                Option.of(pricingPlan.getMaximumMargin())
                    .map(it -> it.compareTo(margin) > 0 ? margin : it)
                    .getOrElse(margin));
        }else {
            // When the merchant pays the margin, the payer is charged only the amount, rounded to
            // 2 decimals.
            payAmt = amt.setScale(2, RoundingMode.HALF_UP);
        }

        txn.setPayAmount(payAmt);
    }

    @Override
    public void calcAmtFields(TransactionOrderRedis txn,CurrencyType customerCcy) throws MisaraException {
        // This order carries its amount in hundredths, so 12345 becomes 123.45000 before the
        // margin is applied.
        BigDecimal amt = txn.getAmount().divide(new BigDecimal(100), 5, RoundingMode.HALF_UP);
        InApp inApp = InApp.getInApp(txn.getInApp());
        PricingPlanObj pricingPlan = pricingService.getPricingPlan(txn.getOrganisationId(),
                txn.getPaymentMethod(),
                txn.getCurrency(),
                TransactionTypeEnum.fromDesc(txn.getType()).getOnlineOffline(inApp),
                customerCcy.getDescEng(),
                inApp,
                txn.getAccountId());
        BigDecimal payAmt;
        if(!pricingPlan.getIsMerchantPaysMargin()){
            BigDecimal margin = amt.multiply(pricingPlan.getMargin()).setScale(2, RoundingMode.HALF_UP);
            payAmt = amt.add(
                    Option.of(pricingPlan.getMaximumMargin())
                            .map(it -> it.compareTo(margin) > 0 ? margin : it)
                            .getOrElse(margin));
        }else {
            payAmt = amt.setScale(2, RoundingMode.HALF_UP);
        }
        // Converts back to hundredths, so a pay amount of 102 is stored as 10200.
        txn.setAmount(payAmt.multiply(new BigDecimal(100)));
        String fxName = txn.getCurrency() + "CNY";
        // valueOf needs the upper-cased method to name a PaymentType constant exactly, otherwise
        // it throws IllegalArgumentException.
        PaymentType pwType = PaymentType.valueOf(txn.getPaymentMethod().toUpperCase());
        FxRate fxRate = null;
        if (pwType == PaymentType.FLO2CASH) {
            fxRate = new FxRate();
            fxRate.setRate(new BigDecimal(1).setScale(5));
        } else {
            // Looks the rate up by currency pair (e.g. the currency followed by "CNY"), the
            // payment type's constant name and the order's online/offline mode. A missing row
            // stops the calculation with a MisaraException.
            fxRate = fxRateMapper.getFxRate(fxName, pwType.name(),TransactionTypeEnum.fromDesc(txn.getType()).getOnlineOffline(InApp.getInApp(txn.getInApp())));
            if (fxRate == null) {
                throw new MisaraException("No FX rate found for " + fxName + " " + pwType.getCode() + "(" + txn.getPaymentMethod() + ")");
            }
        }
        // When isShifoushicnm is false, the CNY string is derived from the converted pay amount.
        // Otherwise the CNY amount already on the order is the base.
        if(!txn.isShifoushicnm()){
            if(PaymentType.getEnum(txn.getPaymentMethod()).equals(PaymentType.WECHAT)){
                // WeChat truncates at each step. For example, 102 × 4.73219 = 482.68338 becomes
                // 482.68, then is stored as "48268.00" in hundredths.
                BigDecimal amountShow = payAmt.multiply(fxRate.getRate()).setScale(2, RoundingMode.DOWN);
                txn.setAmountCNY(amountShow.multiply(new BigDecimal(100))
                        .setScale(0, RoundingMode.DOWN)
                        .setScale(2, RoundingMode.DOWN).toString());
            }else {
                // Other methods round half up to fen, then store whole hundredths with two
                // decimals, as in the WeChat case.
                BigDecimal amountShow = payAmt.multiply(fxRate.getRate()).setScale(2, RoundingMode.HALF_UP);
                txn.setAmountCNY(
                        amountShow.multiply(new BigDecimal(100))
                                .setScale(0, RoundingMode.HALF_UP)
                                .setScale(2, RoundingMode.HALF_UP).toString());
            }
        } else {
            // The given CNY amount is used directly, without fx conversion; only the margin is applied
            BigDecimal amountShow = null;
            BigDecimal amountCNY = new BigDecimal(txn.getAmountCNY());
            if(!pricingPlan.getIsMerchantPaysMargin()){
                // Multiplies by 1 + margin with no maximum-margin cap, and rounds to a whole
                // number of hundredths. With margin 0.02, "10000" becomes "10200.00".
                txn.setAmountCNY(amountCNY.multiply(
                        new BigDecimal(1).add(pricingPlan.getMargin()))
                        .setScale(0, RoundingMode.HALF_UP)
                        .setScale(2, RoundingMode.HALF_UP).toString());
            }else {
                // When the merchant pays, the CNY amount is only rescaled to 2 decimals.
                txn.setAmountCNY(amountCNY
                        .setScale(2, RoundingMode.HALF_UP).toString());
            }
        }
        // The payer pays the fee exactly when the merchant does not pay the margin.
        txn.setIsPayerPayFee(!pricingPlan.getIsMerchantPaysMargin());
        // Stored as a percentage string, so a margin of 0.02 becomes "2.00".
        txn.setMarginRate(pricingPlan.getMargin().multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).toString());
        txn.setCurrentRate(fxRate.getRate().setScale(5, RoundingMode.HALF_UP).toString());
    }

    @Override
    public BigDecimal showPrice(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        BigDecimal amountShow = null;
        // Throws MisaraException when no rate exists for a non-FLO2CASH method.
        FxRate fxRate = getFxRate(txn);
        BigDecimal amount = getPayPrice(txn, customerCcy);

        // The rounding mode is the only difference between the two branches. For example, 10.01 ×
        // 4.73219 = 47.3692219 shows as 47.36 for WeChat and 47.37 otherwise.
        if (PaymentType.getEnum(txn.getPaymentMethod()).equals(PaymentType.WECHAT)) {
            // round down
            amountShow = amount.multiply(fxRate.getRate()).setScale(2, RoundingMode.DOWN);
        } else {
            // round half up
            amountShow = amount.multiply(fxRate.getRate()).setScale(2, RoundingMode.HALF_UP);
        }
        return amountShow;
    }

    @Override
    public BigDecimal showPriceCNY(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        BigDecimal amountShow = null;
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy, txn.getAccountCode());
        // Applies the full margin to the order's CNY amount with no maximum-margin cap, unlike
        // getPayPrice. For example, 100.00 with margin 0.02 gives 102.00.
        if(!pricingPlan.getIsMerchantPaysMargin()){
            amountShow = txn.getAmountCNY().multiply(
                    new BigDecimal(1).add(pricingPlan.getMargin()))
                    .setScale(2, RoundingMode.HALF_UP);
        }else {
            amountShow = txn.getAmountCNY()
                    .setScale(2, RoundingMode.HALF_UP);
        }
        return amountShow;
    }

    private FxRate getFxRate(TransactionOrder txn) throws MisaraException {
        FxRate fxRate = null;
        // FLO2CASH is matched against its flag case-insensitively. Any other method must map
        // through valueOf, which throws IllegalArgumentException for unknown names.
        if (txn.getPaymentMethod().equalsIgnoreCase(PaymentType.FLO2CASH.getFlag())) {
            // Flo2cash uses a fixed rate of 1
            fxRate = new FxRate();
            fxRate.setRate(new BigDecimal(1).setScale(5));
        } else {
            // get fxRate info
            String fxName = txn.getCurrency() + "CNY";
            PaymentType pwType = PaymentType.valueOf(txn.getPaymentMethod().toUpperCase());

            fxRate = fxRateMapper.getFxRate(fxName, pwType.name(),TransactionTypeEnum.fromDesc(txn.getType()).getOnlineOffline(InApp.getInApp(txn.getInApp())));
            if (fxRate == null) {
                throw new MisaraException("No FX rate found for " + fxName + " " + pwType.getCode() + "(" + txn.getPaymentMethod() + ")");
            }
        }
        return fxRate;
    }

    /**
     * The amount paid by the payer. When the merchant does not pay the margin, the payer pays it on top
     * of the amount, capped by the maximum margin.
     */
    @Override
    public BigDecimal getPayPrice(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy, txn.getAccountCode());
        if(!pricingPlan.getIsMerchantPaysMargin()){
            // The margin is rounded to 2 decimals before the cap is compared. The cap wins only
            // when it is smaller, so 200.00 at 0.02 gives 4.00, capped to 3.00 when the maximum
            // margin is 3.00.
            BigDecimal margin = txn.getAmount().multiply(pricingPlan.getMargin())
                                           .setScale(2, RoundingMode.HALF_UP);
            return txn.getAmount().add(
                    Option.of(pricingPlan.getMaximumMargin())
                          .map(it -> it.compareTo(margin) > 0 ? margin : it)
                          .getOrElse(margin));
        } else {
            return txn.getAmount().setScale(2, RoundingMode.HALF_UP);
        }
    }

    @Override
    public BigDecimal gatewayFeeCNY(TransactionOrder txn) {
        // The CNY gateway fee is always zero in this class.
        return new BigDecimal(0);
    }

    @Override
    public BigDecimal gatewayFee(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        // TopUps use the pay amount if set, otherwise the amount
        BigDecimal amount = txn.getType().equalsIgnoreCase("TopUp") ?
                            Option.of(txn.getPayAmount()).getOrElse(txn.getAmount())
                            : getPayPrice(txn, customerCcy);

        PayCompanyInfo payCompanyInfo = getPayCompanyInfo(txn);
        logger.debug("Getting pay company info: " +  payCompanyInfo.toString());

        // get basic fee rate and calculate the fee amount
        int payRate = Option.of(payCompanyInfo).map(PayCompanyInfo::getBasicRate).getOrElse(0);

        // the basic rate is divided by 10000
        BigDecimal fee = amount.multiply(new BigDecimal(payRate)).divide(new BigDecimal(10000), 5, RoundingMode.HALF_UP);
        logger.debug("Fee from " + txn.getOrderId() + " calculated is: " + fee.toString());
        // consider maxFee
        BigDecimal maxFee = Option.of(payCompanyInfo)
                .map(PayCompanyInfo::getMaxFee)
                .flatMap(Option::of)
                .map(BigDecimal::new)
                .map(it -> it.divide(new BigDecimal(100), 2, RoundingMode.HALF_UP))
                .getOrElse(fee);
        logger.debug("Max Fee from " + txn.getOrderId() + " calculated is: " + maxFee.toString());
        if (fee.compareTo(maxFee) > 0) {
            fee = maxFee;
        }
        // add the fixed fee, divided by 100
        BigDecimal gateWayFee = new BigDecimal(payCompanyInfo.getFixedFee().intValue()).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP).add(fee);
        logger.debug("Gate Fee from " + txn.getOrderId() + " calculated is: " + gateWayFee.toString());
        return gateWayFee;
    }

    /*
        Alipay company info is looked up by online/offline sub type as well;
        other payment types only by currency and the wallet's additional currency.
    */
    private PayCompanyInfo getPayCompanyInfo(TransactionOrder txn){
        PayCompanyInfo payCompanyInfo = null;
        CurrencyType currencyType = CurrencyType.getEnum(txn.getCurrency());
        PaymentType paymentType = PaymentType.getEnum(txn.getPaymentMethod());
        // The wallet for the order's account code is dereferenced on every path below, so the
        // account code must resolve to a wallet.
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(txn.getAccountCode());
        if(txn.getPaymentMethod() != null && txn.getPaymentMethod().equalsIgnoreCase("alipay")){
            // A null order type falls through to the ONLINE sub type.
            if(txn.getType() != null && TransactionUtils.isOfflineTxn(txn)){
                payCompanyInfo = Cache.getCompanyInfo(paymentType, currencyType, GatewaySubType.OFFLINE, wallet.getCurrencyAdditional());
            } else {
                payCompanyInfo = Cache.getCompanyInfo(paymentType, currencyType, GatewaySubType.ONLINE, wallet.getCurrencyAdditional());
            }
        } else {
            payCompanyInfo = Cache.getCompanyInfo(paymentType, currencyType, wallet.getCurrencyAdditional());
        }
        return payCompanyInfo;
    }

    @Override
    public BigDecimal grossProfitCNY(TransactionOrder txn) {
        // The CNY gross profit is always zero in this class.
        return new BigDecimal(0);
    }

    /**
     * margin amt, minus the rebate if there is one
     */
    @Override
    public BigDecimal grossProfit(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy, txn.getAccountCode());
        BigDecimal marginAmt = getMarginAmt(txn, customerCcy);
        BigDecimal rebateAmt = rebateMoney(txn, customerCcy);
        // A rebate exists only when the payer pays the margin, since rebateMoney returns null
        // otherwise. For example, amount 200 with margin 0.02 gives a margin amount of 4.00000;
        // with profit sharing 0.005 the rebate is 1.00, leaving a gross of 3.00000.
        if (!pricingPlan.getIsMerchantPaysMargin() && null != rebateAmt) {
            BigDecimal result =  marginAmt.subtract(rebateAmt);
            logger.info("grossProfit for txn:" + txn.getOrderId() + ". The gross is set value of " + result.doubleValue());
            return result;
        }
        return marginAmt;
    }

    @Override
    public BigDecimal netProfit(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        // Recomputes both parts instead of reading the order's fields. For example, 3.00000 − 1.30
        // gives 1.70000.
        return grossProfit(txn, customerCcy).subtract(gatewayFee(txn, customerCcy)).setScale(5, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal midValue(TransactionOrder txn) {
        // The mid value is always zero in this class.
        return new BigDecimal(0);
    }

    @Override
    public BigDecimal merchantFee(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy, txn.getAccountCode());
        // The merchant is charged nothing when the payer carries the margin. Otherwise the
        // merchant is charged the capped margin amount at 5 decimals.
        if(!pricingPlan.getIsMerchantPaysMargin()){
            return new BigDecimal(0).setScale(5, RoundingMode.HALF_UP);
        }
        return getMarginAmt(txn, customerCcy);
    }

    @Override
    public Boolean isPayerPayFee(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy, txn.getAccountCode());
        // Returns the negation of the plan's merchant-pays flag.
        if(!pricingPlan.getIsMerchantPaysMargin()){
            return true;
        }
        return false;
    }

    @Override
    public BigDecimal getMarginRate(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy, txn.getAccountCode());
        // This is a fraction, not a percentage, so 0.02 is returned as 0.02000.
        return pricingPlan.getMargin().setScale(5, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal getProfitSharing(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy, txn.getAccountCode());
        // Returned at 5 decimals, for example 0.005 becomes 0.00500.
        return pricingPlan.getProfitSharing().setScale(5, RoundingMode.HALF_UP);
    }

    private BigDecimal getMarginAmt(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy, txn.getAccountCode());
        // Keeps 5 decimals, unlike getPayPrice, which rounds the margin to 2. For example, 123.45
        // × 0.015 stays 1.85175 here but becomes 1.85 in the pay price. The maximum margin cap
        // applies in the same way.
        BigDecimal calcMargin =  txn.getAmount().multiply(pricingPlan.getMargin()).setScale(5, RoundingMode.HALF_UP);
        return Option.of(pricingPlan.getMaximumMargin())
                     .map(it -> it.compareTo(calcMargin) > 0 ? calcMargin : it)
                     .getOrElse(calcMargin);
    }

    @Override
    public String getCurrentRate(TransactionOrder txn) {
        FxRate fxRate = null;
        // This method declares no checked exception, so a missing rate surfaces as an
        // IllegalStateException carrying the original message and cause.
        try {
            fxRate = getFxRate(txn);
        } catch (MisaraException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return fxRate.getRate().setScale(5, RoundingMode.HALF_UP).toString();
    }

    @Override
    public BigDecimal addMoney(TransactionOrder txn){
        // Returns the order amount alone, without margin, at 5 decimals.
        return txn.getAmount().setScale(5, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal subMoney(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy, txn.getAccountCode());
        // Nothing is deducted when the payer carries the margin. Otherwise the capped margin is
        // deducted, rounded to 2 decimals.
        if(!pricingPlan.getIsMerchantPaysMargin()){
            return new BigDecimal(0).setScale(5, RoundingMode.HALF_UP);
        }
        return getMarginAmt(txn, customerCcy).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The rebate from profit sharing; null when the merchant pays the margin
     * or there is no profit sharing.
     */
    @Override
    public BigDecimal rebateMoney(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy, txn.getAccountCode());

        // The rebate is based on the order amount, not the pay amount. For example, 200 × 0.005 =
        // 1.00. A profit sharing of exactly zero, at any scale, also gives null.
        if(!pricingPlan.getIsMerchantPaysMargin() && pricingPlan.getProfitSharing().compareTo(BigDecimal.ZERO)!= 0){
           return txn.getAmount().multiply(pricingPlan.getProfitSharing())
           .setScale(2, RoundingMode.HALF_UP);
        }

        return null;

    }

}
