/*
 * Asks Alipay for the current state of a transaction order and reshapes the XML reply into a map
 * laid out like a payment notification. The order's type and in-app flag decide online or offline.
 * That choice selects the gateway credentials from Cache, the Alipay service name and the order-id
 * parameter. The parameters are signed with MD5 using the account password, posted to the
 * configured URL, and the parsed reply's fields are copied under fixed keys.
 */
package net.misara.merchant.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vavr.collection.HashMap;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.PaymentType;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.XMLUtil;
import net.misara.merchant.controller.payment.pay.impl.alipay.AlipaySign;
import net.misara.merchant.init.Cache;
import net.misara.merchant.model.PayCompanyInfo;
import net.misara.merchant.repository.OrgWalletMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class QueryService {
    @Value("${alipay.intlm.url}")
    String alipayUrl;
    @Autowired
    private OrgWalletMapper orgWalletMapper;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ObjectMapper objectMapper;

    @Autowired
    public QueryService(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * The result always carries out_trade_no. Gateway or business failures and IOException give
     * is_success false; other runtime exceptions propagate to the caller.
     */
    public HashMap<String, Object> queryAlipay(TransactionOrder order) {
        HashMap<String, Object> queryResult = HashMap.of("out_trade_no", order.getOrderId());
        try {
            // Online if the order type contains "online" in any case, or if inApp equals 1.
            boolean online = order.getType().toLowerCase().contains("online") || order.getInApp() == 1; //"Online"||InApp
            OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(order.getAccountCode());
            // Credentials are keyed by payment type, currency, gateway subtype and the wallet's
            // additional currency, which is null when no wallet matches. An unrecognised currency
            // makes requireNonNull throw.
            PayCompanyInfo payCompanyInfo = Cache.getCompanyInfo(PaymentType.ALIPAY,
                    Objects.requireNonNull(CurrencyType.getEnum(order.getCurrency())),
                    online ? GatewaySubType.ONLINE : GatewaySubType.OFFLINE,
                    wallet == null ? null : wallet.getCurrencyAdditional());

            // The online query identifies the order by out_trade_no; the offline query uses
            // partner_trans_id.
            String outTradeNoTag = online ? "out_trade_no" : "partner_trans_id";
            // Only these four entries are signed; sign_type and sign are added to the URL
            // afterwards.
            HashMap<String, String> payload = HashMap.of(
                    "_input_charset", "UTF-8",
                    outTradeNoTag, order.getOrderId(),
                    "partner", payCompanyInfo.getAccountNo(),//alipay account id/mrch id
                    "service", online ? "single_trade_query" : "alipay.acquire.overseas.query"
            );
            logger.info(payload.toString());
            URI uri = UriComponentsBuilder.fromUriString(alipayUrl)
                    .queryParam("_input_charset", "UTF-8")
                    .queryParam(outTradeNoTag, payload.get(outTradeNoTag).getOrElse(""))
                    .queryParam("partner", payload.get("partner").getOrElse(""))//mrch id
                    .queryParam("service", payload.get("service").getOrElse(""))
                    .queryParam("sign_type", "MD5")
                    .queryParam("sign", AlipaySign.generateSign(payload.toJavaMap(), payCompanyInfo.getAccountPassword()))
                    .build()
                    .encode()
                    .toUri();
            RestTemplate restTemplate = new RestTemplate();

            // The request body is empty; every parameter travels in the URL query.
            ResponseEntity<?> resultXML = restTemplate.postForEntity(uri, null, String.class);
            // The parsed reply is a nested map whose root key is "alipay".
            Map<String, Object> responseMap = XMLUtil.xml2map(resultXML.getBody().toString());

            logger.info(objectMapper.writeValueAsString(responseMap));
            if (((Map) responseMap.get("alipay")).get("is_success").toString().equalsIgnoreCase("T")) {
                // Trade data sits under response/trade for online queries and under
                // response/alipay for offline ones.
                Map<String, Object> responseData = (Map) ((Map) ((Map) responseMap
                        .get("alipay"))
                        .get("response"))
                        .get(online ? "trade" : "alipay");

                // A reply can succeed at the gateway level yet report result_code FAIL for the
                // trade itself.
                if (responseData.keySet().contains("result_code") && responseData.get("result_code").toString()
                        .equalsIgnoreCase("FAIL")) {
                    return queryResult.put("is_success", false)
                            .put("error", responseData.get("detail_error_code"))
                            .put("description", responseData.get("detail_error_des"));
                } else {
                    // notify_id is a 17-digit timestamp followed by a random fraction at 17
                    // decimals with its "0." removed. Example: 0.5 gives "50000000000000000" after
                    // the timestamp.
                    Random random = new Random();
                    // The vavr HashMap is immutable, so each put returns a new map and the chain's
                    // result is what is returned. Offline replies use trans_amount and
                    // alipay_trans_id, and their TRADE_SUCCESS status is renamed TRADE_FINISHED;
                    // online statuses pass through unchanged.
                    return queryResult.put("is_success", true)
                            .put("gateway", online ? GatewaySubType.ONLINE : GatewaySubType.OFFLINE)
                            .put("notify_id", ZonedDateTime
                                    .now()
                                    .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"))
                                    + BigDecimal
                                    .valueOf(random.nextDouble())
                                    .setScale(17, BigDecimal.ROUND_HALF_UP)
                                    .toString().replace("0.", ""))
                            .put("notify_time", ZonedDateTime
                                    .now()
                                    .format(DateTimeFormatter
                                            .ofPattern("yyyy-MM-dd HH:mm:ss")))
                            .put("currency", online ? "" : responseData.get("currency"))
                            .put("private_key", payCompanyInfo.getAccountPassword())
                            .put("notify_type", "query_from_misara")
                            .put("total_fee", online ? responseData.get("total_fee") : responseData.get("trans_amount"))
                            .put("trade_status",
                                    online ? responseData.get("trade_status") : responseData.get("alipay_trans_status")
                                            .toString()
                                            .replace("TRADE_SUCCESS", "TRADE_FINISHED")
                            )
                            .put("trade_no", online ? responseData.get("trade_no") : responseData.get("alipay_trans_id"));
                }
            } else {
                // is_success was not "T", so the gateway-level error from the root element is
                // reported.
                return queryResult.put("is_success", false)
                        .put("error", ((Map) responseMap.get("alipay")).get("error"));
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage());
            return queryResult.put("is_success", false)
                    .put("error", ex.getMessage());
        }
    }
}
