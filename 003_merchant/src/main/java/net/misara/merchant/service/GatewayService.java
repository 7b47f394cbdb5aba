/*
 * Builds the list of payment gateways a cashier can offer for one merchant wallet. When a user is
 * logged in, the list is narrowed by that user's wallet. getGateways parses the comma-separated
 * method codes of both wallets and keeps their overlap. It then derives the merchant and customer
 * currencies and appends entries in a fixed sequence. getMargin and getMaxMargin each query
 * PricingService separately to price those entries. Missing wallets, blank or empty method lists
 * and uncaught exceptions yield null, while an overlap that matches none of the handled codes
 * yields an empty list.
 */
package net.misara.merchant.service;

import com.google.gson.Gson;

import io.vavr.control.Option;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.misara.common.domain.BankAccountStatusEnum;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PaymentType;
import net.misara.common.exception.MisaraException;
import net.misara.common.margin.PricingPlanObj;
import net.misara.common.model.BankAccount;
import net.misara.common.model.BankAccountTypeDO;
import net.misara.common.model.OrgWallet;
import net.misara.common.util.FinancialUtils;
import net.misara.merchant.controller.payment.app.response.AppCashierInfoGateway;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.repository.BankAccountMapper;
import net.misara.merchant.repository.OrgWalletMapper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static io.vavr.collection.List.ofAll;
import static java.util.Arrays.asList;

@Service
public class GatewayService {

    private static final Logger log = LoggerFactory.getLogger(GatewayService.class);

    private final OrgWalletMapper orgWalletMapper;
    private final IOrganisationModule organisationModule;
    private final BankAccountMapper bankAccountMapper;
    private final PricingService pricingService;

    /**
     * Collaborators arrive through the constructor: orgWalletMapper supplies the user's wallets,
     * organisationModule the merchant wallet and organisation, bankAccountMapper the DD bank
     * accounts and their types, and pricingService the plans behind each charge.
     */
    public GatewayService(
            OrgWalletMapper orgWalletMapper,
            IOrganisationModule organisationModule,
            BankAccountMapper bankAccountMapper,
            PricingService pricingService
    ) {
        this.orgWalletMapper = orgWalletMapper;
        this.organisationModule = organisationModule;
        this.bankAccountMapper = bankAccountMapper;
        this.pricingService = pricingService;
    }

    /**
     * loginContext may be null for an anonymous caller; then the merchant wallet's methods are
     * used unfiltered, MISARA shows no balance and DD is never offered. business and inAppFlag
     * reach every pricing lookup as env and InApp.
     */
    public List<AppCashierInfoGateway> getGateways(
            LoginContext loginContext,
            String orgWalletId,
            String business,
            Integer inAppFlag
    ) {
        // One outer try means failures such as a non-numeric method code or a null organisation
        // end in the error log below and a null return instead of propagating.
        try {

            Gson gson = new Gson();

            log.info("Get gateway: orgWalletId = " + orgWalletId + ", business = " + business + ", inApp = " + inAppFlag);

            List<AppCashierInfoGateway> gateways = new ArrayList<>();

            InApp inApp = Option.of(inAppFlag).map(InApp::getInApp).getOrElse(InApp.NO);

            String env = Option.of(business).getOrElse("online");

            List<Integer> userPaymentMethods = new ArrayList<>();

            // Stays null when nobody is logged in; later it decides whether the MISARA entry
            // carries a balance.
            OrgWallet userWallet = null;
            if (loginContext != null) {

                // Only wallets matching both the caller's organisation and user count; none at all
                // gives the caller null rather than merchant-only gateways.
                List<OrgWallet> userWallets = orgWalletMapper.getWalletByOrgAndUser(loginContext.getOrganisationId(), loginContext.getUserId());
                if (CollectionUtils.isEmpty(userWallets)) {
                    log.error("Get gateway: userId = " + loginContext.getUserId() + " does not have wallets");
                    return null;
                }

                // Only the first wallet returned is used, so the mapper's result order decides
                // whose methods and balance apply.
                userWallet = userWallets.get(0);
                log.info("Get gateways: User walletId = " + userWallet.getAccountCode() + ", payment methods = " + userWallet.getPaymentMethod());
                if (StringUtils.isBlank(userWallet.getPaymentMethod())) {
                    log.error("Get gateways: User walletId = " + userWallet.getAccountCode() + ", payment methods is empty");
                    return null;
                }

                // Splits on commas, drops blank pieces and removes duplicates in first-seen order,
                // so "3,1,,3" becomes [3, 1]. A piece like " 3" is not blank but makes
                // Integer.valueOf throw, which ends in a null result.
                List<Integer> paymentMethods =
                        ofAll(asList(userWallet.getPaymentMethod().split(",")))
                                .filter(StringUtils::isNotBlank)
                                .map(Integer::valueOf)
                                .distinct()
                                .toJavaList();

                if (CollectionUtils.isEmpty(paymentMethods)) {
                    log.error("Get gateways: User walletId = " + userWallet.getAccountCode() + ", payment methods is empty after conversion");
                    return null;
                }

                userPaymentMethods.addAll(paymentMethods);
            }

            // orgWalletId is looked up as a wallet code; an unknown code returns null.
            OrgWallet orgWallet = organisationModule.getWalletByCode(orgWalletId);
            if (orgWallet == null) {
                log.info("Get gateway: orgWallet id = " + orgWalletId);
                return null;
            }

            log.info("Get gateways: orgWalletId = " + orgWallet.getAccountCode() + ", payment methods = " + orgWallet.getPaymentMethod());
            if (StringUtils.isBlank(orgWallet.getPaymentMethod())) {
                log.error("Get gateways: orgWalletId = " + orgWallet.getAccountCode() + ", payment methods is empty");
                return null;
            }

            List<Integer> orgPaymentMethods =
                    ofAll(asList(orgWallet.getPaymentMethod().split(",")))
                            .filter(StringUtils::isNotBlank)
                            .map(Integer::valueOf)
                            .distinct()
                            .toJavaList();

            if (CollectionUtils.isEmpty(orgPaymentMethods)) {
                log.error("Get gateways: orgWalletId = " + orgWallet.getAccountCode() + ", payment methods is empty after conversion");
                return null;
            }

            // With a user, the result keeps the user's order and only codes the merchant also
            // allows: user [3, 1, 5] and merchant [1, 3] give [3, 1]. Without a user, the merchant
            // list is used as is.
            List<Integer> commonPaymentMethods = CollectionUtils.isNotEmpty(userPaymentMethods)
                    ? ofAll(userPaymentMethods).filter(it -> ofAll(orgPaymentMethods).contains(it)).toJavaList()
                    : orgPaymentMethods;

            if (CollectionUtils.isEmpty(commonPaymentMethods)) {
                log.error("Get gateways: common payment method list is empty");
                return null;
            }

            log.info("Get gateways: common payment methods are " + gson.toJson(commonPaymentMethods));

            Organisation org = organisationModule.getOrg(orgWallet.getOrganisationId());

            /*
             * 1st step: Check merchant wallet currency
             */
            String walletCurrency = CurrencyType.getEnumDescEng(orgWallet.getCurrency());

            String orgCurrency = CurrencyType.getEnum(org.getPrimaryCurrencyId()).getDescEng();

            String customerCcy = walletCurrency;

            // A wallet described as CNY, compared case-insensitively, is priced for the merchant
            // in the organisation's primary currency. So a CNY wallet in an organisation whose
            // primary currency is AUD gives merchantCcy AUD and customerCcy CNY, while an AUD
            // wallet gives AUD for both.
            String merchantCcy = walletCurrency.equalsIgnoreCase("CNY") ? orgCurrency : walletCurrency;

            /*
             * 2nd step: Get payment methods in this currency
             */
            if (!walletCurrency.equals(CurrencyType.CNY.getDescEng())) {

                // POLIPAY
                try {
                    // POLIPAY, MISARA and DD are offered only for non-CNY wallets; WECHAT and
                    // ALIPAY are offered for any wallet. A pricing failure drops just that
                    // gateway, not the whole list.
                    if (commonPaymentMethods.contains(PaymentType.POLIPAY.getCode())) {
                        // charge and maxCharge each run their own pricing lookup with identical
                        // arguments; if either throws, the builder never finishes and nothing is
                        // added for this gateway.
                        gateways.add(
                                AppCashierInfoGateway.builder()
                                        .id(PaymentType.POLIPAY.getCode())
                                        .name(PaymentType.POLIPAY.getFlag().toLowerCase())
                                        .charge(getMargin(orgWallet.getOrganisationId(), PaymentType.POLIPAY.getFlag().toLowerCase(), merchantCcy, customerCcy, env, inApp, orgWallet.getAccountCode()))
                                        .maxCharge(getMaxMargin(orgWallet.getOrganisationId(), PaymentType.POLIPAY.getFlag().toLowerCase(), merchantCcy, customerCcy, env, inApp, orgWallet.getAccountCode()))
                                        .build()
                        );
                    }
                } catch (Exception e) {
                    // skip POLIPAY when its pricing fails
                }
            }

            // WECHAT
            try {
                if (commonPaymentMethods.contains(PaymentType.WECHAT.getCode())) {
                    gateways.add(
                            AppCashierInfoGateway.builder()
                                    .id(PaymentType.WECHAT.getCode())
                                    .name(PaymentType.WECHAT.getFlag().toLowerCase())
                                    .charge(getMargin(orgWallet.getOrganisationId(), PaymentType.WECHAT.getFlag().toLowerCase(), merchantCcy, customerCcy, env, inApp, orgWallet.getAccountCode()))
                                    .maxCharge(getMaxMargin(orgWallet.getOrganisationId(), PaymentType.WECHAT.getFlag().toLowerCase(), merchantCcy, customerCcy, env, inApp, orgWallet.getAccountCode()))
                                    .build()
                    );
                }
            } catch (Exception e) {
                // skip WECHAT when its pricing fails
            }

            // ALIPAY
            try {
                if (commonPaymentMethods.contains(PaymentType.ALIPAY.getCode())) {
                    gateways.add(
                            AppCashierInfoGateway.builder()
                                    .id(PaymentType.ALIPAY.getCode())
                                    .name(PaymentType.ALIPAY.getFlag().toLowerCase())
                                    .charge(getMargin(orgWallet.getOrganisationId(), PaymentType.ALIPAY.getFlag().toLowerCase(), merchantCcy, customerCcy, env, inApp, orgWallet.getAccountCode()))
                                    .maxCharge(getMaxMargin(orgWallet.getOrganisationId(), PaymentType.ALIPAY.getFlag().toLowerCase(), merchantCcy, customerCcy, env, inApp, orgWallet.getAccountCode()))
                                    .build()
                    );
                }
            } catch (Exception e) {
                // skip ALIPAY when its pricing fails
            }

            if (!walletCurrency.equals(CurrencyType.CNY.getDescEng())) {

                // MISARA
                if (commonPaymentMethods.contains(PaymentType.MISARA.getCode())) {
                    // MISARA involves no pricing lookup: its charge is fixed at zero and its
                    // balance is the user wallet's amount, or null for anonymous callers.
                    gateways.add(
                            AppCashierInfoGateway.builder()
                                    .id(PaymentType.MISARA.getCode())
                                    .name(PaymentType.MISARA.getFlag().toLowerCase())
                                    .balance(userWallet != null ? userWallet.getAmount() : null)
                                    .charge(BigDecimal.ZERO)
                                    .build()
                    );
                }
            }

            if (!walletCurrency.equals(CurrencyType.CNY.getDescEng())) {

                // DD
                if (commonPaymentMethods.contains(PaymentType.DD.getCode()) && loginContext != null) {
                    // An empty list of payment bank accounts adds no DD entry but does not null
                    // the response.
                    List<BankAccount> bankAccounts = bankAccountMapper.getBankAccountsForPaymentByUserId(loginContext.getUserId());
                    log.debug("Get Gateways: user bank accounts = " + gson.toJson(bankAccounts));

                    if (CollectionUtils.isNotEmpty(bankAccounts)) {
                        // Bank types for every account's register bank come from one call and are
                        // matched per account below.
                        List<BankAccountTypeDO> bankAccountTypes = bankAccountMapper
                                .getBankAccountTypes(
                                        ofAll(bankAccounts)
                                                .map(BankAccount::getRegisterBank)
                                                .toJavaList()
                                );

                        // Each bank account becomes its own entry, so several DD entries can share
                        // one id and differ by bankId.
                        for (BankAccount bankAccount : bankAccounts) {
                            // iconUrl comes from the bank type only when exactly one type matches
                            // the register bank; zero or several matches give an empty string.
                            // verified is true only when the status equals the APPROVED id.
                            gateways.add(
                                    AppCashierInfoGateway.builder()
                                            .id(PaymentType.DD.getCode())
                                            .name(PaymentType.DD.getFlag().toLowerCase())
                                            .iconUrl(ofAll(bankAccountTypes).filter(it -> it.getBank().equals(bankAccount.getRegisterBank())).singleOption().map(BankAccountTypeDO::getIconUrl).getOrElse(""))
                                            .bankId(bankAccount.getBankAccountId())
                                            .bank(bankAccount.getRegisterBank())
                                            .accountNumber(FinancialUtils.maskBankAccountNumber(bankAccount))
                                            .verified(bankAccount.getStatus().equals(BankAccountStatusEnum.APPROVED.getId()))
                                            .charge(BigDecimal.ZERO)
                                            .build()
                            );
                        }
                    }
                }
            }

            // The order is fixed: POLIPAY, WECHAT, ALIPAY, MISARA, then DD.
            return gateways;

        } catch (Exception ex) {
            // The message and every stack frame, joined by newlines, go into one error entry
            // before falling through to the null return.
            log.error("Get Gateways: message = " + ex.getMessage() + ", ex = " +
                    String.join("\n", ofAll(asList(ex.getStackTrace()))
                            .map(StackTraceElement::toString)
                            .toJavaList()
                    )
            );
        }

        return null;
    }

    /**
     * Returns zero when there is no plan or the merchant pays the margin. Otherwise it returns the
     * plan margin rounded half-up to five decimals and multiplied by 100, so 0.012345 rounds to
     * 0.01235 and becomes 1.23500.
     */
    private BigDecimal getMargin(
            Integer orgId,
            String paymentMethod,
            String merchantCcy,
            String customerCcy,
            String env,
            InApp inapp,
            String walletId
    ) throws MisaraException {
        BigDecimal charge = BigDecimal.ZERO;
        // getPricingPlan takes env before customerCcy, the reverse of this method's parameter
        // order, so the arguments are swapped here.
        PricingPlanObj pp = pricingService.getPricingPlan(orgId, paymentMethod, merchantCcy, env, customerCcy, inapp, walletId);
        if (Objects.nonNull(pp) && !pp.getIsMerchantPaysMargin()) {
            charge = pp.getMargin().setScale(5, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L));
        }
        return charge;
    }

    /**
     * Returns the plan's maximum margin rounded half-up to five decimals, or zero without a plan
     * or maximum. Unlike getMargin, it ignores who pays the margin and does not multiply by 100,
     * so 0.0300049 becomes 0.03000.
     */
    private BigDecimal getMaxMargin(
            Integer orgId,
            String paymentMethod,
            String merchantCcy,
            String customerCcy,
            String env,
            InApp inapp,
            String walletId
    ) throws MisaraException {

        // The flatMap(Option::of) after the map turns a null maximum margin into an empty Option,
        // so getOrElse supplies zero instead of setScale running on null.
        return Option.of(pricingService.getPricingPlan(orgId, paymentMethod, merchantCcy, env, customerCcy, inapp, walletId))
                .flatMap(Option::of)
                .map(PricingPlanObj::getMaximumMargin)
                .flatMap(Option::of)
                .map(it -> it.setScale(5, RoundingMode.HALF_UP))
                .getOrElse(BigDecimal.ZERO);
    }
}
