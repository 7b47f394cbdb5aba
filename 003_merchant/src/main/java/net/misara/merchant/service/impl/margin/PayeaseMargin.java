/*
 * Computes PayEase transaction amounts, CNY display prices, fees and profits from a pricing plan
 * and a currency-to-CNY FX rate. The plan is looked up by organisation, payment method, currency,
 * online/offline mode, customer currency, in-app flag and wallet. Its merchant-pays-margin flag
 * decides whether the margin is added to what the payer pays or charged to the merchant as a fee.
 * calcAmtFields stores the pay amounts first, and calcAccountingFields then derives fees and
 * profits from those stored values, so calcAmtFields must run first.
 */
package net.misara.merchant.service.impl.margin;

import static java.math.BigDecimal.ROUND_HALF_UP;

import java.math.BigDecimal;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.exception.MisaraException;
import net.misara.common.margin.PricingPlanObj;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.util.TransactionUtils;
import net.misara.merchant.init.Cache;
import net.misara.merchant.model.FxRate;
import net.misara.merchant.model.PayCompanyInfo;
import net.misara.merchant.repository.FxRateMapper;
import net.misara.merchant.repository.WalletPayeaseMapper;
import net.misara.merchant.service.IMarginModule;
import net.misara.merchant.service.PricingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 针对payease的算法
 */

@Service
public class PayeaseMargin implements IMarginModule {

    /**
     * Source of pricing plans; the plan's margin, profit sharing and merchant-pays flag drive most
     * results here.
     */
    @Autowired
    PricingService        pricingService;
    /**
     * Looks up FX rates by pair name such as USDCNY, payment type name and online/offline mode.
     */
    @Autowired
    FxRateMapper          fxRateMapper;
    /**
     * Maps a wallet code to the PayEase number that keys the cached company info used for the
     * gateway fee rate.
     */
    @Autowired
    WalletPayeaseMapper   walletPayeaseMapper;

    @Override
    public void calcAccountingFields(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        // Order matters: the fee in customer currency is always zero here. The CNY fee reads
        // payAmountCNY from calcAmtFields. Gross profit reads the CNY fee through midValue, and
        // grossCNY copies that fee, so neither may move above this line.
        txn.setGatewayFee(gatewayFee(txn, customerCcy));
        txn.setGatewayFeeCNY(gatewayFeeCNY(txn));
        txn.setGross(grossProfit(txn, customerCcy));
        txn.setGrossCNY(grossProfitCNY(txn));
        // Net profit is the same value as gross profit.
        txn.setNet(netProfit(txn, customerCcy));
        txn.setMerchantFee(merchantFee(txn, customerCcy));
    }

    @Override
    public void calcAmtFields(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        txn.setPayAmount(getPayPrice(txn, customerCcy));
        // The CNY amount is showPrice's FX-converted price, which gatewayFeeCNY later reads as its
        // base.
        txn.setPayAmountCNY(showPrice(txn, customerCcy));
        txn.setMargin(getMarginRate(txn, customerCcy));
        txn.setProfitSharing(getProfitSharing(txn, customerCcy));
    }

    /**
     * Example: amount 100.00 with margin 0.03 gives a pay amount of 103.00 when the payer bears
     * the margin, and 100.00 when the merchant does.
     */
    @Override
    public void calcPayAmtForOrder(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        BigDecimal amt = txn.getAmount();
        InApp inApp = InApp.getInApp(txn.getInApp());
        PricingPlanObj pricingPlan = pricingService.getPricingPlan(txn.getOrganisationId(), txn.getPaymentMethod(), txn.getCurrency(),
                TransactionTypeEnum.fromDesc(txn.getType()).getOnlineOffline(inApp), customerCcy.getDescEng(), inApp,
                txn.getAccountCode());
        if (pricingPlan == null) {
            throw new MisaraException("No pricing plan found for org,payMethod,ccy " + txn.getOrganisationId() + "," + txn.getPaymentMethod()
                    + "," + txn.getCurrency());
        }

        BigDecimal payAmt = new BigDecimal(0);
        if(!pricingPlan.getIsMerchantPaysMargin()){
            payAmt= amt.multiply(new BigDecimal(1).add(pricingPlan.getMargin())).setScale(2, java.math.BigDecimal.ROUND_HALF_UP);
        } else {
        	payAmt = amt.setScale(2, java.math.BigDecimal.ROUND_HALF_UP);
        }
        txn.setPayAmount(payAmt);

    }

    @Override
    public void calcAmtFields(TransactionOrderRedis txn, CurrencyType customerCcy) throws MisaraException {
        // This variant takes the amount in hundredths, so 12345 becomes 123.45000 at five
        // decimals.
        BigDecimal amt = txn.getAmount().divide(new BigDecimal(100), 5, java.math.BigDecimal.ROUND_HALF_UP);
        InApp inApp = InApp.getInApp(txn.getInApp());
        PricingPlanObj pricingPlan = pricingService.getPricingPlan(txn.getOrganisationId(), txn.getPaymentMethod(), txn.getCurrency(),
                TransactionTypeEnum.fromDesc(txn.getType()).getOnlineOffline(inApp), customerCcy.getDescEng(), inApp,
                txn.getAccountId());
        if (pricingPlan == null) {
            throw new MisaraException("No pricing plan found for org,payMethod,ccy " + txn.getOrganisationId() + "," + txn.getPaymentMethod()
                    + "," + txn.getCurrency());
        }
        // The FX pair name appends CNY to the transaction currency, e.g. USD gives USDCNY.
        String fxName = txn.getCurrency() + "CNY";
        // Enum valueOf throws IllegalArgumentException if the upper-cased method names no
        // PaymentType constant.
        PaymentType pwType = PaymentType.valueOf(txn.getPaymentMethod().toUpperCase());
        FxRate fxRate = fxRateMapper.getFxRate(fxName, pwType.name(), TransactionTypeEnum.fromDesc(txn.getType()).getOnlineOffline(InApp
                .getInApp(txn.getInApp())));
        if (fxRate == null) {
            throw new MisaraException("No FX rate found for " + fxName + " " + pwType.getCode() + "(" + txn.getPaymentMethod() + ")");
        }

        BigDecimal amountShow = amt;
        amountShow = amountShow.multiply(fxRate.getRate());
        if (!pricingPlan.getIsMerchantPaysMargin()) {
            amountShow = amountShow.multiply(new BigDecimal(1).add(pricingPlan.getMargin()));
        }
        // Traced: 123.45 at rate 6.5 with margin 0.02 gives 818.4735, times 100 is 81847.35,
        // rounded to 81847 and stored as the string 81847.00.
        txn.setAmountCNY(amountShow.multiply(new BigDecimal(100)).setScale(0, java.math.BigDecimal.ROUND_HALF_UP).setScale(2,
                java.math.BigDecimal.ROUND_HALF_UP).toString());
        txn.setIsPayerPayFee(!pricingPlan.getIsMerchantPaysMargin());
        // The margin is stored as a percent string, e.g. 0.025 becomes 2.50.
        txn.setMarginRate(pricingPlan.getMargin().multiply(new BigDecimal(100)).setScale(2, java.math.BigDecimal.ROUND_HALF_UP).toString());
        txn.setCurrentRate(fxRate.getRate().setScale(6, java.math.BigDecimal.ROUND_HALF_UP).toString());
    }

    /**
     * Chooses online or offline via TransactionUtils.isOfflineTxn rather than the transaction type
     * enum, and throws when no plan exists, so callers never see null.
     */
    private PricingPlanObj getPricingPlan(TransactionOrder txn, CurrencyType customerCcy, String walletId) throws MisaraException {
        PricingPlanObj pricingPlan = null;
        if (TransactionUtils.isOfflineTxn(txn)) {
            pricingPlan = pricingService.getPricingPlan(txn.getOrganisationId(), txn.getPaymentMethod(), txn.getCurrency(), "offline",
                    customerCcy.getDescEng(), InApp.getInApp(txn.getInApp()), walletId);
        } else {
            pricingPlan = pricingService.getPricingPlan(txn.getOrganisationId(), txn.getPaymentMethod(), txn.getCurrency(), "online",
                    customerCcy.getDescEng(), InApp.getInApp(txn.getInApp()), walletId);
        }
        if (pricingPlan == null) {
            throw new MisaraException("No pricing plan found for org,payMethod,ccy " + txn.getOrganisationId() + "," + txn.getPaymentMethod()
                    + "," + txn.getCurrency());
        }
        return pricingPlan;
    }

    /**
     * Example: amount 100, rate 7.1 and margin 0.03 give 731.30 when the payer bears the margin,
     * or 710.00 when the merchant does.
     */
    @Override
    public BigDecimal showPrice(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy,txn.getAccountCode());

        String fxName = txn.getCurrency() + "CNY";
        PaymentType pwType = PaymentType.valueOf(txn.getPaymentMethod().toUpperCase());

        FxRate fxRate = null;
        if (TransactionUtils.isOfflineTxn(txn)) {
            fxRate = fxRateMapper.getFxRate(fxName, pwType.name(), "offline");
        } else {
            fxRate = fxRateMapper.getFxRate(fxName, pwType.name(), "online");
        }
        if (fxRate == null) {
            throw new MisaraException("No FX rate found for " + fxName + " " + pwType.getCode() + "(" + txn.getPaymentMethod() + ")");
        }

        BigDecimal amount = txn.getAmount();
        BigDecimal fx = fxRate.getRate();
        BigDecimal amountShow = null;
        if (pricingPlan.getIsMerchantPaysMargin()) {
            amountShow = amount.multiply(fx).setScale(2, java.math.BigDecimal.ROUND_HALF_UP);
        } else {
            amountShow = amount.multiply(fx).multiply(new BigDecimal(1).add(pricingPlan.getMargin())).setScale(2,java.math.BigDecimal.ROUND_HALF_UP);
        }

        return amountShow;
    }

    @Override
    public BigDecimal showPriceCNY(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        return null;
    }

    /**
     * Needs payAmountCNY already set. Example: 731.30 at basic rate 30 gives 731.30 × 30 / 10000 =
     * 2.19390.
     */
    @Override
    public BigDecimal gatewayFeeCNY(TransactionOrder txn) throws MisaraException {
        BigDecimal amount = txn.getPayAmountCNY();

        String walletId = txn.getAccountCode();
        // The fee rate comes from the wallet's PayEase number, not from the pricing plan.
        String payeaseNo = this.walletPayeaseMapper.getPayeaseNoByWalletCode(walletId);
        if (null == payeaseNo) {
            throw new MisaraException("No payease type found for wallet " + walletId);
        }
        PayCompanyInfo payCompanyInfo = Cache.getCompanyInfo(payeaseNo);
        if (null == payCompanyInfo) {
            throw new MisaraException("Payment company info not found for " + payeaseNo);
        }
        int payRate = payCompanyInfo.getBasicRate();
        // basic rate is expressed in units of 1/10000
        return amount.multiply(new BigDecimal(payRate)).divide(new BigDecimal(10000),5, ROUND_HALF_UP);
    }

    /**
     * In customer currency the gateway fee is zero; it is counted only in CNY through
     * gatewayFeeCNY.
     */
    @Override
    public BigDecimal gatewayFee(TransactionOrder txn, CurrencyType customerCcy) {
        return new BigDecimal(0);
    }

    /**
     * Gross CNY equals the CNY gateway fee, so gatewayFeeCNY must be stored before this is called.
     */
    @Override
    public BigDecimal grossProfitCNY(TransactionOrder txn) {
        return txn.getGatewayFeeCNY();
    }

    /**
     * midValue converts what is left after the gateway fee back to transaction currency; the
     * original amount is then subtracted. Example: (710 − 2.13) / 7.0 = 101.12429, less amount 100
     * gives 1.12429. When the merchant pays, a 3.00000 merchant fee raises it to 4.12429.
     */
    @Override
    public BigDecimal grossProfit(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
    	PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy,txn.getAccountCode());
    	if(!pricingPlan.getIsMerchantPaysMargin()){
    		return midValue(txn).subtract(txn.getAmount()).setScale(5, ROUND_HALF_UP);
    	}
        return midValue(txn).subtract(txn.getAmount()).add(merchantFee(txn, customerCcy)).setScale(5, ROUND_HALF_UP);
    }

    @Override
    public BigDecimal netProfit(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        return grossProfit(txn, customerCcy);
    }

    /**
     * Uses the stored payeaseRate, not the FX rate; a zero rate makes divide throw
     * ArithmeticException.
     */
    @Override
    public BigDecimal midValue(TransactionOrder txn) {
        BigDecimal tmp = txn.getPayAmountCNY().subtract(txn.getGatewayFeeCNY());
        return tmp.divide(txn.getPayeaseRate(), 5, ROUND_HALF_UP);
    }

    /**
     * Zero when the payer bears the margin; otherwise amount × margin, e.g. 100 × 0.03 = 3.00000.
     */
    @Override
    public BigDecimal merchantFee(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy,txn.getAccountCode());
        if (!pricingPlan.getIsMerchantPaysMargin()) {
            return new BigDecimal(0);
        }
        return txn.getAmount().multiply(pricingPlan.getMargin()).setScale(5,ROUND_HALF_UP);
    }

    /**
     * True exactly when the merchant-pays-margin flag is false.
     */
    @Override
    public Boolean isPayerPayFee(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy,txn.getAccountCode());
        if (!pricingPlan.getIsMerchantPaysMargin()) {
            return true;
        }
        return false;
    }

    @Override
    public BigDecimal getMarginRate(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        // Returns the raw margin fraction at five decimals, unlike the percent string the Redis
        // path stores.
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy,txn.getAccountCode());
        return pricingPlan.getMargin().setScale(5, ROUND_HALF_UP);
    }

    @Override
    public BigDecimal getProfitSharing(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy,txn.getAccountCode());
        return pricingPlan.getProfitSharing().setScale(5, ROUND_HALF_UP);
    }

    /**
     * Throws the unchecked IllegalStateException because the signature declares no
     * MisaraException. The rate is scaled to five decimals, while the Redis path keeps six.
     */
    @Override
    public String getCurrentRate(TransactionOrder txn) {
        String fxName = txn.getCurrency() + "CNY";
        PaymentType pwType = PaymentType.valueOf(txn.getPaymentMethod().toUpperCase());
        FxRate fxRate = null;
        if (TransactionUtils.isOfflineTxn(txn)) {
            fxRate = fxRateMapper.getFxRate(fxName, pwType.name(), "offline");
        } else {
            fxRate = fxRateMapper.getFxRate(fxName, pwType.name(), "online");
        }
        if (fxRate == null) {
            throw new IllegalStateException("No FX rate found for " + fxName + " " + pwType.getCode() + "(" + txn.getPaymentMethod() + ")");
        }
        return fxRate.getRate().setScale(5, ROUND_HALF_UP).toString();
    }

    /**
     * The amount credited is the original amount rounded to cents, whoever bears the margin.
     */
    @Override
    public BigDecimal addMoney(TransactionOrder txn) {
        return txn.getAmount().setScale(2, ROUND_HALF_UP);
    }

    /**
     * The deduction is the merchant fee rounded to cents, or 0.00 when the payer bears the margin.
     */
    @Override
    public BigDecimal subMoney(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy,txn.getAccountCode());
        if (!pricingPlan.getIsMerchantPaysMargin()) {
            return new BigDecimal(0).setScale(2, ROUND_HALF_UP);
        }
        return merchantFee(txn, customerCcy).setScale(2, ROUND_HALF_UP);
    }

    @Override
    public BigDecimal rebateMoney(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy,txn.getAccountCode());
        // Returns null, not zero, when the merchant pays or profit sharing is zero. Otherwise
        // amount × share, e.g. 100 × 0.005 = 0.50.
        if (!pricingPlan.getIsMerchantPaysMargin() && pricingPlan.getProfitSharing().compareTo(BigDecimal.ZERO) != 0) {
            return txn.getAmount().multiply(pricingPlan.getProfitSharing()).setScale(2, ROUND_HALF_UP);
        }
        return null;
    }

    @Override
    public BigDecimal getPayPrice(TransactionOrder txn, CurrencyType customerCcy) throws MisaraException {
        PricingPlanObj pricingPlan = getPricingPlan(txn, customerCcy,txn.getAccountCode());
        // When the payer bears the margin, it is added to the amount, as in calcPayAmtForOrder.
        if (!pricingPlan.getIsMerchantPaysMargin()) {
            return txn.getAmount().multiply(new BigDecimal(1).add(pricingPlan.getMargin())).setScale(2, ROUND_HALF_UP);
        }
        // When the merchant bears the margin, the payer pays just the amount rounded to cents.
        return txn.getAmount().setScale(2, ROUND_HALF_UP);
    }

}
