/*
 * Serves two barcode endpoints under /org for the user taken from LoginContextHolder. POST
 * /barcode validates the request, passes it to PaymentService.processBarcode and maps the gateway
 * status onto a response code; it answers HTTP 200 in every branch, so the outcome is carried only
 * by the code in the body. GET /barcode_margin_rate/{wallet_id} loads the user's wallet and
 * chooses the pricing currency. It then returns one margin-and-rate entry per gateway, Alipay
 * first and then WeChat. The private getMarginRate helper builds each entry from PricingService
 * and FxRateService.
 */
package net.misara.merchant.controller.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.common.exception.MisaraException;
import net.misara.common.margin.PricingPlanObj;
import net.misara.common.model.OrgWallet;
import net.misara.common.payment.domain.GatewayResultStatus;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.controller.payment.schema.BarcodeMarginRateResponse;
import net.misara.merchant.controller.payment.schema.BarcodeRequest;
import net.misara.merchant.controller.payment.schema.BarcodeResponse;
import net.misara.merchant.service.FxRateService;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.PaymentService;
import net.misara.merchant.service.PricingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/org")
public class BarcodeController {
    private static final Logger log = LoggerFactory.getLogger(BarcodeController.class);
    private final IOrganisationModule organisationModule;
    private final PricingService pricingService;
    private final FxRateService fxRateService;
    private final PaymentService paymentService;

    public BarcodeController(IOrganisationModule organisationModule,
                             PricingService pricingService,
                             FxRateService fxRateService,
                             PaymentService paymentService) {
        this.organisationModule = organisationModule;
        this.pricingService = pricingService;
        this.fxRateService = fxRateService;
        this.paymentService = paymentService;
    }


    @RequestMapping(value = "/barcode", method = RequestMethod.POST)
    public ResponseEntity<?> pay(@RequestBody BarcodeRequest request) {
        final BarcodeResponse response = new BarcodeResponse();
        LoginContext context = LoginContextHolder.getContext();
        try {
            // A request that fails checkData is answered with FAIL_CHECK_DATA before the payment
            // service is called.
            if (!request.checkData()) {
                log.error("barcode process request data error, uid:" + context.getUserId()
                        + ", wid:" + request.getWallet_id());
                response.setCode(ResCode.FAIL_CHECK_DATA);
                return new ResponseEntity(response, HttpStatus.OK);
            }

            PaymentService.ProcessBarcodeResponse processBarcodeResponse = paymentService.processBarcode(context.getUserId(),
                    request.getWallet_id(),
                    request.getAmount(),
                    request.getPay_code(),
                    request.getMerchant_reference());

            // A null response, or one without a barcode pay result, yields plain FAIL with no
            // description.
            if (processBarcodeResponse == null || processBarcodeResponse.getBarcodePayResult() == null) {
                response.setCode(ResCode.FAIL);
            } else {
                GatewayResultStatus status = processBarcodeResponse.getBarcodePayResult().getGatewayResult().getStatus();
                // UNKNOW is handled like SUCCESS, so a payment whose outcome the gateway has not
                // settled still returns its order id. Any other status gives FAIL with the
                // gateway's error description.
                if (!status.equals(GatewayResultStatus.SUCCESS) && !status.equals(GatewayResultStatus.UNKNOW)) {
                    response.setCode(ResCode.FAIL, processBarcodeResponse.getBarcodePayResult().getGatewayResult().getErrorDesc());
                } else {
                    response.setOrderId(processBarcodeResponse.getBarcodePayResult().getOrderId());
                    response.setCode(ResCode.SUCCESS);
                }
            }
            return ResponseEntity.ok(response);

        } catch (Exception ex) {
            log.error("barcode process cause exception, uid:"
                    + context.getUserId()
                    + ", wid:" + request.getWallet_id(), ex);
            // Any exception, whether from checkData, processBarcode or reading the result, is
            // reported as code UNKNOW rather than FAIL, still with HTTP 200.
            response.setCode(ResCode.UNKNOW);
            return ResponseEntity.ok(response);
        }
    }

    @RequestMapping(value = "/barcode_margin_rate/{wallet_id}", method = RequestMethod.GET)
    public ResponseEntity<?> getMarginRate(@PathVariable("wallet_id") String walletId) {
        BarcodeMarginRateResponse response = new BarcodeMarginRateResponse();
        LoginContext context = LoginContextHolder.getContext();

        // The wallet is looked up by wallet id and user id together; a null result yields
        // WALLET_NOT_EXIST with HTTP 200.
        OrgWallet orgWallet = organisationModule.getOrgWallet(walletId, context.getUserId());
        if (orgWallet == null) {
            log.error("barcode_margin_rate get wallet failed. userid:{}, walletId:{}", context.getUserId(), walletId);
            response.setCode(ResCode.WALLET_NOT_EXIST);
            return new ResponseEntity(response, HttpStatus.OK);
        }
        CurrencyType currency = CurrencyType.getEnum(orgWallet.getCurrency());
        CurrencyType primaryCcy = currency;
        // Only a CNY wallet switches pricing to the user's primary currency; for any other wallet
        // both currencies equal the wallet currency. Example: for a CNY wallet whose owner's
        // primary currency is AUD, pricing uses AUD with customer currency CNY.
        if (currency.equals(CurrencyType.CNY)) {
            primaryCcy = CurrencyType.getEnum(organisationModule.getPrimaryCurrencyByUserId(context.getUserId()));
        }
        List<BarcodeMarginRateResponse.MarginRate> marginRates = new ArrayList<>();
        // primaryCcy goes into the helper's currency parameter and the wallet currency into
        // customerCcy, so the FX pair is built from the pricing currency.
        marginRates.add(getMarginRate(context.getOrganisationId(),
                primaryCcy.getDescEng(),
                currency.getDescEng(),
                PaymentType.ALIPAY,
                walletId));
        marginRates.add(getMarginRate(context.getOrganisationId(),
                primaryCcy.getDescEng(),
                currency.getDescEng(),
                PaymentType.WECHAT,
                walletId));

        response.setResult(marginRates);
        response.setCode(ResCode.SUCCESS);
        return ResponseEntity.ok(response);
    }

    /**
     * Builds the entry for one gateway. A MisaraException from the pricing or the FX lookup is
     * logged and leaves margin or rate null, instead of failing the whole response. Other
     * exceptions escape, and getMarginRate(walletId) has no catch of its own.
     */
    private BarcodeMarginRateResponse.MarginRate getMarginRate(Integer orgId,
                                                               String currency,
                                                               String customerCcy,
                                                               PaymentType paymentType,
                                                               String walletId) {
        BarcodeMarginRateResponse.MarginRate marginRate = new BarcodeMarginRateResponse.MarginRate();

        BigDecimal margin = null;
        try {
            PricingPlanObj pricingPlan = pricingService.getPricingPlan(orgId, paymentType.getFlag(), currency,
                    "offline", customerCcy, InApp.NO, walletId);
            // Margin is zero when the merchant pays it; otherwise it is shown as a percentage.
            // Example: 0.015 becomes 0.01500 and then 1.50000. setScale(5) without a rounding mode
            // throws ArithmeticException if the plan margin has more than five decimals.
            margin = pricingPlan.getIsMerchantPaysMargin() ? BigDecimal.ZERO : pricingPlan.getMargin().setScale(5).multiply(new BigDecimal(100));

        } catch (MisaraException e) {
            log.error("get pricing plan failed. exception:[{}]", e);
        }
        BigDecimal rate = null;
        try {
            // The pair name is the pricing currency's English description followed by "CNY". The
            // rate is rounded half up to five places, so 7.123456 becomes 7.12346.
            rate = fxRateService.getFxRate(currency + "CNY", paymentType).getRate().setScale(5, BigDecimal.ROUND_HALF_UP);
        } catch (MisaraException e) {
            log.error("get rate failed. exception:[{}]", e);
        }
        // The gateway is the same payment type flag that was passed to the pricing lookup.
        marginRate.setGateway(paymentType.getFlag());
        marginRate.setMargin(margin);
        marginRate.setRate(rate);
        return marginRate;
    }
}
