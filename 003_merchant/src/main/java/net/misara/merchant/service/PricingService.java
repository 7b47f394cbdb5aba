/*
 * Picks the pricing plan, which holds the margin settings, for a merchant payment, and builds the
 * margins an invoice can show for each payment method. getPricingPlan reads a configured
 * merchant-id threshold to choose its path. From that id upward, it takes one exact active match,
 * or else a matching active default plan turned into a PricingPlanObj. Below it, it widens the
 * query in steps from the exact combination to any plan of the merchant for the account.
 * getAllMargins calls getPricingPlan once for each payment type enabled on the invoice's wallet
 * and gathers the results into a map.
 */
package net.misara.merchant.service;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.exception.MisaraException;
import net.misara.common.margin.PricingPlanObj;
import net.misara.common.margin.PricingPlanObjRepo;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.repository.Configuration;
import net.misara.common.repository.ConfigurationMapper;
import net.misara.common.util.PaymentMethodUtils;
import net.misara.merchant.model.PricingPlan;
import net.misara.merchant.repository.PricingPlanMapper;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PricingService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ConfigurationMapper configurationMapper;

    @Autowired
    PricingPlanObjRepo pricingPlanObjRepo;

    @Autowired
    IOrganisationModule organisationModule;

    @Autowired
    PricingPlanMapper pricingPlanMapper;

    /**
     * Needs a non-null paymentMethod and inApp, because both are dereferenced before any lookup.
     * It returns a single plan even when several rows match.
     */
    public PricingPlanObj getPricingPlan(Integer merchantId, String paymentMethod, String merchantCcy, String payType,
                                         String customerCcy, InApp inApp, String accountCode)
            throws MisaraException {
        logger.debug("Finding pricing plan: " + merchantId + paymentMethod + merchantCcy + payType + customerCcy +
                inApp + accountCode);
        String paymentMethodUpperCase = paymentMethod.toUpperCase();

        // A missing configuration row yields false and selects the stepped lookup below. A
        // non-numeric value throws NumberFormatException. Example: with a threshold of 5000,
        // merchant 5123 takes this path and merchant 4999 does not.
        if (Option.of(configurationMapper.getConfigByKey("PRECISE_PRICING_MERCHANT_ID_INFIMUM"))
                .map(Configuration::getSvalue)
                .map(Integer::parseInt)
                .map(it -> merchantId >= it)
                .getOrElse(false)) {
            // Inactive exact matches are skipped rather than returned, so only the first active
            // row counts. Only when no active row exists are the default plans filtered by wallet
            // version, active flag, payment method other than WeChat or Alipay, currencies, pay
            // type and in-app flag.
            return List.ofAll(pricingPlanObjRepo
                    .findPricingPlanObjsByMerchantIdAndPaymentMethodAndMerchantCcyAndPayTypeAndCustomerCcyAndInAppAndAccountCode(
                            merchantId,
                            paymentMethodUpperCase,
                            merchantCcy,
                            payType,
                            customerCcy,
                            inApp.getId(),
                            accountCode
                    ))
                    .filter(PricingPlanObj::getIsActive)
                    .peekOption()
                    .getOrElse(() -> List.ofAll(pricingPlanMapper.getDefaultPricingPlan())
                            // default plans only apply to wallets above version 1
                            .filter(it -> Option.of(organisationModule.getWalletByCode(accountCode))
                                    .map(OrgWallet::getVersion)
                                    .getOrElse(1) > 1)
                            .filter(PricingPlan::getIsActive)
                            .filter(it -> !it.getPaymentMethod().equals(PaymentType.WECHAT))
                            .filter(it -> !it.getPaymentMethod().equals(PaymentType.ALIPAY))
                            .filter(it -> it.getPaymentMethod().getFlag().equalsIgnoreCase(paymentMethod))
                            .filter(it -> it.getMerchantCcy().getDescEng().equalsIgnoreCase(merchantCcy))
                            .filter(it -> it.getCustomerCcy().getDescEng().equalsIgnoreCase(customerCcy))
                            .filter(it -> it.getPayType().equalsIgnoreCase(payType))
                            .filter(it -> inApp.getId().equals(it.getInApp()))
                            .peekOption()
                            .map(it -> PricingPlanObj.builder()
                                    .customerCcy(it.getCustomerCcy().getDescEng())
                                    .merchantCcy(it.getMerchantCcy().getDescEng())
                                    .paymentMethod(it.getPaymentMethod().getFlag().toLowerCase())
                                    .inApp(it.getInApp())
                                    .margin(it.getMargin())
                                    .maximumMargin(it.getMaximumMargin())
                                    .isActive(true)
                                    .payType(it.getPayType())
                                    .isMerchantPaysMargin(it.getIsMerchantPaysMargin())
                                    .comments(it.getComments())
                                    .profitSharing(it.getProfitSharing())
                                    .build())
                            .getOrElseThrow(() -> {
                                // Reached when neither a merchant plan nor a default plan matches.
                                logger.error("Cannot find pricing plan: " + merchantId + paymentMethod + merchantCcy +
                                        payType + customerCcy + inApp + accountCode);
                                // This is an unchecked exception, not MisaraException, so the
                                // retry loop further down never sees it; getAllMargins catches it
                                // because it catches Exception.
                                throw new NullPointerException("Missing pricing plan:" + inApp + paymentMethod + payType +
                                        "," + merchantId + "," + merchantCcy + "," + customerCcy + "," + accountCode);
                            }));
        }

        // pricingPlans is assigned on every attempt; the variable is declared here only so the
        // loop can reuse it.
        Collection<PricingPlanObj> pricingPlans;
        // count goes up only when an attempt throws MisaraException. With maxTries 2, the first
        // failure leaves count at 1 and the loop runs again; the second failure makes it 2 and the
        // exception is rethrown.
        int count = 0;
        int maxTries = 2;
        while (true) {
            try {
                // find pricing by merCcy and custCcy
                pricingPlans = pricingPlanObjRepo
                        .findPricingPlanObjsByMerchantIdAndPaymentMethodAndMerchantCcyAndPayTypeAndCustomerCcyAndInAppAndAccountCode(
                                merchantId, paymentMethodUpperCase, merchantCcy, payType, customerCcy, inApp.getId(),
                                accountCode);

                // find pricing by merCcy if no specific pricing have been found
                if (pricingPlans.isEmpty()) {
                    // This second step drops the customer currency and the in-app flag from the
                    // criteria.
                    pricingPlans = pricingPlanObjRepo.findPricingPlanObjsByMerchantIdAndPaymentMethodAndMerchantCcyAndPayTypeAndAccountCode(
                            merchantId, paymentMethodUpperCase, merchantCcy, payType, accountCode);
                    if (pricingPlans.isEmpty()) {
                        // find pricing by paymentMethod if no specific pricing have been found
                        pricingPlans = pricingPlanObjRepo.findPricingPlanObjsByMerchantIdAndPaymentMethodAndMerchantCcyAndAccountCode(
                                merchantId, paymentMethodUpperCase, merchantCcy, accountCode);

                        // If nothing matches yet, the next query keeps only the merchant, the
                        // upper-cased payment method and the account code.
                        if (pricingPlans.isEmpty()) {
                            // find pricing by payment method
                            pricingPlans = pricingPlanObjRepo.findPricingPlanObjsByMerchantIdAndPaymentMethodAndAccountCode(
                                    merchantId, paymentMethodUpperCase, accountCode);

                            // find any pricing of the merchant if no specific pricing have been found
                            if (pricingPlans.isEmpty()) {
                                // The last step ignores payment method and currencies, so any plan
                                // of the merchant on this account can be returned.
                                pricingPlans = pricingPlanObjRepo.findPricingPlanObjsByMerchantIdAndAccountCode(
                                        merchantId, accountCode);
                            }
                        }
                    }
                }
                // Reached only after all five queries have come back empty.
                if (pricingPlans.isEmpty()) {
                    throw new MisaraException("PricingPlan not found for merchantId,paymentMethod,merchantCcy=" +
                            merchantId + "," + paymentMethod + "," + merchantCcy);
                } else {
                    logger.info(pricingPlans.toString());
                    // Unlike the threshold path, this path has no isActive filter. The plan
                    // returned is the first one in the collection's iteration order.
                    return new ArrayList<>(pricingPlans).get(0);
                }
            } catch (MisaraException e) {
                if (++count == maxTries) {
                    throw e;
                }
            }
        }
    }

    /**
     * Maps each enabled payment type's lower-case flag to a margin at scale 5. It returns an empty
     * or partial map instead of throwing: if there is no wallet, no enabled payment types or no
     * primary currency for a CNY invoice, and on any exception.
     */
    public Map<String, BigDecimal> getAllMargins(Invoice invoice) {
        Map<String, BigDecimal> result = new HashMap<>();
        try {
            OrgWallet wallet = organisationModule.getWalletByCode(invoice.getWalletCode());
            // Without a wallet there is neither a payment-method list nor an account code to look
            // up plans with.
            if (wallet == null) {
                return result;
            }

            Set<PaymentType> paymentTypeSet = PaymentMethodUtils.getPaymentMethodSet(wallet.getPaymentMethod());
            if (CollectionUtils.isEmpty(paymentTypeSet)) {
                return result;
            }

            // For non-CNY invoices, the merchant and customer currencies are both the invoice
            // currency.
            CurrencyType currencyType = CurrencyType.getEnum(invoice.getCurrency());
            CurrencyType customerCcy = currencyType;
            // CNY
            if (currencyType.equals(CurrencyType.CNY)) {
                // For a CNY invoice, the merchant currency becomes the organisation's primary
                // currency, while the customer currency stays CNY.
                Integer primaryCurrency = organisationModule.getPrimaryCurrency(invoice.getOrgId());
                if (primaryCurrency == null) {
                    return result;
                }
                currencyType = CurrencyType.getEnum(primaryCurrency);
            }

            for (PaymentType paymentType : paymentTypeSet) {
                // The default is zero at scale 5 (0.00000). It is kept when the merchant pays the
                // margin.
                BigDecimal margin = BigDecimal.ZERO.setScale(5, RoundingMode.HALF_UP);
                PricingPlanObj pricingPlan;
                try {
                    // The pay type comes from the "Invoice" transaction type for a non-in-app
                    // payment, and InApp.NO is also passed as the in-app flag.
                    pricingPlan =
                        getPricingPlan(invoice.getOrgId(),
                                paymentType.getFlag(),
                                currencyType.getDescEng(),
                                TransactionTypeEnum.fromDesc("Invoice").getOnlineOffline(InApp.NO),
                                customerCcy.getDescEng(),
                                InApp.NO,
                                wallet.getAccountCode());
                } catch (Exception e) {
                    // If one payment type has no plan, it is left out of the map and the loop
                    // moves to the next type.
                    logger.error(e.getMessage(), e);
                    continue;
                }

                if (!pricingPlan.getIsMerchantPaysMargin()) {
                    // The plan margin is rounded half-up to five decimals, e.g. 0.0123456 becomes
                    // 0.01235.
                    margin = pricingPlan.getMargin().setScale(5, RoundingMode.HALF_UP);
                }
                result.put(paymentType.getFlag().toLowerCase(), margin);
            }
        } catch (Exception ex) {
            // Any failure outside the per-type lookup ends the loop, and the margins gathered up
            // to that point are still returned.
            logger.error(ex.getMessage(), ex);
        }

        return result;
    }
}
