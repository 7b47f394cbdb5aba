/*
 * Serves a logged-in user's remittance orders, which always buy NZD and sell CNY. Its four
 * endpoints list orders a page at a time with receiver bank details attached, query one order with
 * its payment status and KYC need, report whether KYC is needed, and create a new order. New
 * orders are priced from the configured FX rate and a per-currency fee. The user id always comes
 * from LoginContextHolder, and the lookups by user use it. Creation resolves fees through
 * getRemittanceFee's cache, database and property chain and stores the order through
 * createRemittanceDO.
 */
package net.misara.merchant.controller.remittance;

import com.google.gson.Gson;

import io.vavr.control.Option;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.misara.common.controller.event.UserVerifyBankAccount;
import net.misara.common.domain.CfgFxRate;
import net.misara.common.domain.MisaraEventType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.RemittanceStatus;
import net.misara.common.domain.ResCode;
import net.misara.common.model.RemittanceDO;
import net.misara.common.model.RemittanceInfo;
import net.misara.common.model.RemittanceReceiverDO;
import net.misara.common.model.TransactionOrder;
import net.misara.common.remittance.RemittanceLimit;
import net.misara.common.remittance.RemittanceReceiverService;
import net.misara.common.repository.Configuration;
import net.misara.common.repository.ConfigurationMapper;
import net.misara.common.util.CfgFxRateUtils;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.remittance.request.RemittanceListRequest;
import net.misara.merchant.controller.remittance.request.RemittanceQueryRequest;
import net.misara.merchant.controller.remittance.response.RemittanceListResponse;
import net.misara.merchant.controller.remittance.response.RemittanceQueryResponse;
import net.misara.merchant.controller.remittance.response.RemittanceResponse;
import net.misara.merchant.repository.RemittanceMapper;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.impl.EventRegisterModule;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemittanceController {

    private static final Logger log = LoggerFactory.getLogger(RemittanceController.class);

    /**
     * Fallback fees from application properties. getRemittanceFee uses them only when the cache
     * holds 0 and no configuration row exists, and it never writes them to the cache.
     */
    @Value("${remittance.cny.fee}")
    private Integer REMITTANCE_CNY_FEE;
    @Value("${remittance.nzd.fee}")
    private Integer REMITTANCE_NZD_FEE;

    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    @Autowired
    private RemittanceMapper remittanceMapper;

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    @Autowired
    private ConfigurationMapper configurationMapper;

    @Autowired
    private EventRegisterModule eventRegisterModule;

    @Autowired
    private RemittanceLimit remittanceLimit;

    @Autowired
    private RemittanceReceiverService remittanceReceiverService;

    /**
     * Returns one page of the caller's remittances as RemittanceInfo entries, each joined in
     * memory to its receiver's bank details.
     */
    @GetMapping("/org/app/remittance/list")
    public ResponseEntity<?> listRemittance(RemittanceListRequest request) {
        RemittanceListResponse response = new RemittanceListResponse();
        // Paging parameters that fail checkData yield FAIL_CHECK_DATA; errors are signalled by
        // code while the HTTP status stays 200.
        if (!request.checkData()) {
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity(response, HttpStatus.OK);
        }
        String userId = LoginContextHolder.getContext().getUserId();
        // lastId and pageSize are handed to the mapper unchanged, so the paging scheme is whatever
        // findByPage implements.
        List<RemittanceDO> remittanceDOList = remittanceMapper.findByPage(userId, request.getLastId(), request.getPageSize());
        // An empty page is a success with no list set on the response.
        if (CollectionUtils.isEmpty(remittanceDOList)) {
            response.setCode(ResCode.SUCCESS);
            return new ResponseEntity(response, HttpStatus.OK);
        }
        List<RemittanceInfo> remittanceInfoList = new ArrayList<>();
        // All of the user's receivers are loaded once and indexed by id instead of being queried
        // per row; Collectors.toMap throws IllegalStateException if two receivers share an id.
        List<RemittanceReceiverDO> remittanceReceiverDOList = remittanceReceiverService.getAllRemittanceReceiverList(userId);
        Map<Integer, RemittanceReceiverDO> map = remittanceReceiverDOList.stream().collect(Collectors.toMap(x->x.getId(), x->x));
        for (RemittanceDO remittanceDO : remittanceDOList) {
            RemittanceInfo remittanceInfo = new RemittanceInfo();
            remittanceInfo.setId(remittanceDO.getId());
            remittanceInfo.setUserId(remittanceDO.getUserId());
            remittanceInfo.setReceiverId(remittanceDO.getReceiverId());
            remittanceInfo.setTxnId(remittanceDO.getTxnId());
            remittanceInfo.setCfgOrderId(remittanceDO.getCfgOrderId());
            remittanceInfo.setRate(remittanceDO.getRate());
            remittanceInfo.setBuyAmount(remittanceDO.getBuyAmount());
            remittanceInfo.setBuyCurrency(remittanceDO.getBuyCurrency());
            remittanceInfo.setSellAmount(remittanceDO.getSellAmount());
            remittanceInfo.setSellCurrency(remittanceDO.getSellCurrency());
            remittanceInfo.setStatus(remittanceDO.getStatus());
            remittanceInfo.setNotes(remittanceDO.getNotes());
            remittanceInfo.setMessage(remittanceDO.getMessage());
            // Timestamps are parsed with the given pattern by UTCTime.getUTCMillis, and the string
            // form of the returned millis is sent.
            remittanceInfo.setCreateDate(UTCTime.getUTCMillis(remittanceDO.getCreateDate(), "yyyy-MM-dd HH:mm:ss").toString());
            remittanceInfo.setModifyDate(UTCTime.getUTCMillis(remittanceDO.getModifyDate(), "yyyy-MM-dd HH:mm:ss").toString());

            // A remittance whose receiver id is not in the user's receiver list keeps all receiver
            // fields unset rather than failing the page.
            RemittanceReceiverDO remittanceReceiverDO = map.get(remittanceDO.getReceiverId());
            if (remittanceReceiverDO != null) {
                remittanceInfo.setReceiverName(remittanceReceiverDO.getName());
                remittanceInfo.setReceiverAccountName(remittanceReceiverDO.getAccountName());
                remittanceInfo.setReceiverAccountNumber(remittanceReceiverDO.getAccountNumber());
                remittanceInfo.setReceiverBankId(remittanceReceiverDO.getBankId());
                remittanceInfo.setReceiverBankCode(remittanceReceiverDO.getBankCode());
                remittanceInfo.setReceiverBankName(remittanceReceiverDO.getBankName());
                remittanceInfo.setReceiverProvince(remittanceReceiverDO.getProvince());
                remittanceInfo.setReceiverCity(remittanceReceiverDO.getCity());
                remittanceInfo.setReceiverTown(remittanceReceiverDO.getTown());
                remittanceInfo.setReceiverBranchName(remittanceReceiverDO.getBranchName());
            }
            remittanceInfoList.add(remittanceInfo);
        }

        response.setList(remittanceInfoList);
        response.setCode(ResCode.SUCCESS);
        return new ResponseEntity(response, HttpStatus.OK);
    }

    /**
     * Looks up a single remittance by id, restricted to the caller, so another user's id yields
     * APP_REMITTANCE_NOT_EXIST.
     */
    @GetMapping("/org/app/remittance/query/{txn_id}")
    public ResponseEntity<?> queryRemittance(@PathVariable(value = "txn_id") String id,
                                             @RequestParam(value = "needNotify", required = false) Integer needNotify) {
        RemittanceQueryResponse remittanceQueryResponse = new RemittanceQueryResponse();
        String userId = LoginContextHolder.getContext().getUserId();
        RemittanceDO remittanceDO = remittanceMapper.findByIdAndUserId(id, userId);
        if (remittanceDO == null) {
            remittanceQueryResponse.setCode(ResCode.APP_REMITTANCE_NOT_EXIST);
            return new ResponseEntity(remittanceQueryResponse, HttpStatus.OK);
        }

        // Payment status is filled only when the remittance has a transaction id and that order
        // exists. Orders built by createRemittanceDO start with an empty txnId and so return none.
        if (StringUtils.isNotBlank(remittanceDO.getTxnId())) {
            TransactionOrder txn = transactionOrderModule.getOrderByOrderID(remittanceDO.getTxnId());
            if (txn != null) {
                remittanceQueryResponse.setPaymentStatus(txn.getStatus().name());
            }
        }

        remittanceQueryResponse.setCode(ResCode.SUCCESS);
        remittanceQueryResponse.setId(remittanceDO.getId());
        remittanceQueryResponse.setTransactionId(remittanceDO.getTxnId());
        remittanceQueryResponse.setStatus(remittanceDO.getStatus());
        remittanceQueryResponse.setNotes(remittanceDO.getNotes());
        remittanceQueryResponse.setMessage(remittanceDO.getMessage());
        boolean needKyc = remittanceLimit.needKyc(userId);
        remittanceQueryResponse.setNeedKyc(needKyc ? 1 : 0);
        // A USER_CCFX_FAIL event is raised only when KYC is needed and the caller passes
        // needNotify=1. It carries the user id and the remittance's transaction id as JSON, and
        // each such call raises another event.
        if (needKyc && needNotify != null && needNotify == 1) {
            UserVerifyBankAccount userVerifyBankAccount = new UserVerifyBankAccount();
            userVerifyBankAccount.setUserID(userId);
            userVerifyBankAccount.setOrderID(remittanceDO.getTxnId());
            eventRegisterModule.DoEvent(MisaraEventType.USER_CCFX_FAIL, new Gson().toJson(userVerifyBankAccount));
        }

        log.info(remittanceQueryResponse.toString());
        return new ResponseEntity(remittanceQueryResponse, HttpStatus.OK);
    }

    /**
     * Answers whether the caller needs KYC. A missing login context gives USER_NOT_EXIST instead
     * of an exception, unlike the other endpoints, which call getUserId on the context directly.
     */
    @GetMapping("/org/app/remittance/need_kyc")
    public ResponseEntity<?> needKyc() {
        return ResponseEntity.ok(Option.of(LoginContextHolder.getContext())
                .map(it -> ResCode.generateMap(ResCode.SUCCESS)
                        .put("needKyc", remittanceLimit.needKyc(it.getUserId())).toJavaMap())
                .getOrElse(ResCode.generateMap(ResCode.USER_NOT_EXIST).toJavaMap()));
    }

    /**
     * Creates a remittance order priced from the configured rate and fee; the amount may be given
     * either as CNY to receive or as NZD to pay.
     */
    @PostMapping("/org/app/remittance")
    public ResponseEntity<?> remittance(@RequestBody RemittanceQueryRequest request) {
        // The APP_CCFX_DISABLED setting acts as a switch: a value of "1" rejects every request as
        // deprecated before any input is checked.
        Configuration ccfxDisabled = configurationMapper.getConfigByKey("APP_CCFX_DISABLED");
        if (ccfxDisabled != null && "1".equals(ccfxDisabled.getSvalue())) {
            return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_API_DEPRECATED).toJavaMap());
        }

        RemittanceResponse response = new RemittanceResponse();

        String inputCurrency = request.getCurrency();
        BigDecimal fromAmount;
        try {
            // new BigDecimal throws NullPointerException for a missing amount and
            // NumberFormatException for text such as "12a"; both are reported as FAIL_CHECK_DATA.
            fromAmount = new BigDecimal(request.getAmount());
        } catch (NullPointerException | NumberFormatException ex) {
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity(response, HttpStatus.OK);
        }
        if (inputCurrency == null) {
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity(response, HttpStatus.OK);
        }
        BigDecimal toAmount = null;

        try {
            String buyCurrency = "NZD";
            String sellCurrency = "CNY";
            //根据汇率计算充值金额
            CfgFxRate cfgFxRate = CfgFxRateUtils.getCfgFxRate();
            // The sell price is used as the factor from the NZD side to the CNY side, so NZD
            // amounts are multiplied by it and CNY amounts divided.
            BigDecimal rate = new BigDecimal(cfgFxRate.getSellPrice());
            BigDecimal buyAmount;
            BigDecimal sellAmount;
            // CNY input is the amount to receive: the CNY fee is added and the sum divided by the
            // rate to get the NZD to pay. For example, 1000 CNY with fee 20 at rate 4.5 gives 1020
            // / 4.5 = 226.67 NZD.
            if (inputCurrency.equalsIgnoreCase("CNY")) {
                buyAmount = fromAmount.add(new BigDecimal(getRemittanceFee(inputCurrency))).divide(rate, 2, BigDecimal.ROUND_HALF_UP);
                sellAmount = fromAmount;

                // The CNY amount moves to toAmount and the NZD amount to fromAmount, so the
                // response always reports NZD as from and CNY as to.
                toAmount = fromAmount;
                fromAmount = buyAmount;
            } else {
                // Any other currency is treated as NZD to pay: it is converted at the rate,
                // rounded to cents, and the NZD fee setting is subtracted. For example, 100 at
                // rate 4.5 with fee 20 gives 450.00 - 20 = 430.00 CNY.
                buyAmount = fromAmount;
                sellAmount = fromAmount.multiply(rate).setScale(2, BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal(getRemittanceFee(inputCurrency)));

                toAmount = sellAmount;
            }
            // Amounts that are zero or negative after fees are rejected. For example, 4 NZD at
            // rate 4.5 with fee 20 gives 18.00 - 20 = -2.00.
            if (buyAmount.signum() <= 0 || sellAmount.signum() <= 0) {
                response.setCode(ResCode.FAIL_CHECK_DATA);
                return new ResponseEntity(response, HttpStatus.OK);
            }

            LoginContext context = LoginContextHolder.getContext();
            RemittanceDO remittanceDO = createRemittanceDO(context.getUserId(), rate, buyCurrency, buyAmount, sellCurrency, sellAmount);
            // The response amounts and order id are filled only when exactly one row was saved;
            // any other count is reported as FAIL.
            if (remittanceMapper.save(remittanceDO) == 1) {
                response.setFromAmount(fromAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                response.setToAmount(toAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                response.setRate(rate.toString());
                response.setOrderId(remittanceDO.getId());
                response.setCode(ResCode.SUCCESS);
            } else {
                response.setCode(ResCode.FAIL);
            }
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);

            response.setCode(ResCode.UNKNOW);
        }

        return new ResponseEntity(response, HttpStatus.OK);
    }

    /**
     * Builds an order in created status with an id from the NoSQL service and an empty transaction
     * id, which makes queryRemittance skip the payment status lookup.
     */
    private RemittanceDO createRemittanceDO(String userId, BigDecimal rate, String buyCurrency, BigDecimal buyAmount, String sellCurrency, BigDecimal sellAmount) {
        RemittanceDO remittanceDO = new RemittanceDO();
        remittanceDO.setId(noSqlServiceModule.genRemittanceOrderId());
        remittanceDO.setBuyCurrency(buyCurrency);
        remittanceDO.setBuyAmount(buyAmount);
        remittanceDO.setSellCurrency(sellCurrency);
        remittanceDO.setSellAmount(sellAmount);
        remittanceDO.setRate(rate);
        remittanceDO.setUserId(userId);
        remittanceDO.setTxnId("");
        remittanceDO.setStatus(RemittanceStatus.created.getCode());
        return remittanceDO;
    }

    /**
     * Resolves the fee for a currency: CNY uses the CNY settings and any other currency the NZD
     * ones. A cached value of 0 counts as not cached, so the configuration row is read and cached;
     * if there is no row, the property value is used without caching. A configured fee of 0 is
     * therefore read from the database on every call.
     */
    private int getRemittanceFee(String currency) {
        int fee = 0;
        if (currency.equalsIgnoreCase("CNY")) {
            fee = noSqlServiceModule.getRemittanceCNYFee();
            if (fee == 0) {
                Configuration configuration = configurationMapper.getConfigByKey("REMITTANCE_CNY_FEE");
                if (configuration != null) {
                    // Integer.valueOf throws NumberFormatException for a non-integer configuration
                    // value.
                    fee = Integer.valueOf(configuration.getSvalue());
                    noSqlServiceModule.setRemittanceCNYFee(fee);
                } else {
                    fee = REMITTANCE_CNY_FEE;
                }
            }
        } else {
            fee = noSqlServiceModule.getRemittanceNZDFee();
            if (fee == 0) {
                Configuration configuration = configurationMapper.getConfigByKey("REMITTANCE_NZD_FEE");
                if (configuration != null) {
                    fee = Integer.valueOf(configuration.getSvalue());
                    noSqlServiceModule.setRemittanceNZDFee(fee);
                } else {
                    fee = REMITTANCE_NZD_FEE;
                }
            }
        }
        return fee;
    }

}
