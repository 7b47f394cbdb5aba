/*
 * When the isSendAppNotify setting is "true", notify first pushes an app notification. It then
 * looks up the organisation wallet for the order and sends a GET request to the configured
 * merchant endpoint. The query carries the openid, order id, local transaction time, currency,
 * amount and a signature, then the reference and wallet name. Errors from the HTTP call are
 * logged, not thrown. main builds a request of the same shape with fixed values against a local
 * address and prints URL encoding results.
 */
package net.misara.merchant.service;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.CurrencyType;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.repository.Configuration;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.utils.SignUtil;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service("wechatOfficialAccountNotify")
public class WechatOfficialAccountNotifyService implements WechatOfficialAccountNotify {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Base URL of the merchant notify endpoint; the query template is appended to it.
     */
    @Value("${pay.notify.merchant.url}")
    private String notifyMerchantUrl;

    /**
     * Key passed to SignUtil when signing the query parameters.
     */
    @Value("${pay.notify.merchant.key}")
    private String notifyMerchantKey;

    @Autowired
    private ConfigurationCache configurationCache;

    /**
     * Cached isSendAppNotify setting, filled by the getter on first use.
     */
    private Configuration isSendAppNotifyConfig = null;



    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private AppNotifyService appNotifyService;



    /**
     * Loads the setting once and reuses it afterwards; if the cache returns null, the field stays
     * null and every later call asks again.
     */
    private Configuration getIsSendAppNotifyConfig(){
        if(isSendAppNotifyConfig == null){
            synchronized (this){
                isSendAppNotifyConfig = configurationCache.getConfigByKey("isSendAppNotify");
            }
        }
        return isSendAppNotifyConfig;
    }

    @Override
    public void notify(TransactionOrder transactionOrder) {

        Configuration config = getIsSendAppNotifyConfig();
        // The match ignores case, so "TRUE" also counts, and a missing setting means no app
        // notification. The merchant request below is sent either way.
        if (config != null && config.getSvalue().equalsIgnoreCase("true")) {
            appNotifyService.sentAppNotify(transactionOrder);
        }


        // A new RestTemplate is built for each call with only a byte array converter, so the
        // response body arrives as raw bytes and is decoded as UTF-8 when logged.
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        messageConverters.add(new ByteArrayHttpMessageConverter());
        final RestTemplate restTemplate = new RestTemplate(messageConverters);

        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");
        // The entity carries only the headers, with no body.
        HttpEntity<String> entity = new HttpEntity<String>(headers);

        OrgWallet orgWallet = organisationModule.getOrgWallet(transactionOrder.getAccountCode(), transactionOrder.getUserId());
        // Without a wallet or openid nothing goes to the merchant, although the app notification
        // may already have been sent.
        if ( orgWallet == null || orgWallet.getOpenid() == null ){
            logger.error("get organisation wallet failed. userid : [{}], walletId : [{}]", transactionOrder.getUserId(), transactionOrder.getAccountCode());
            return;
        }
        String openid = orgWallet.getOpenid();
        // Each {name} placeholder is filled from uriParams by key when the URI is built, and every
        // key must be present in the map or expansion fails.
        StringBuilder sb = new StringBuilder(notifyMerchantUrl);
        sb.append("?openid={openid}&");
        sb.append("transaction_id={transaction_id}&");

        sb.append("reference={reference}&");

        sb.append("wallet={wallet}&");
        sb.append("transaction_time={transaction_time}&");
        sb.append("payment_ccy={payment_ccy}&");
        sb.append("payment_amt={payment_amt}&");

        sb.append("sign={sign}");
        String wechatNotifyUrl = sb.toString();
        Map<String, String> uriParams =  new HashMap<String, String>();
        uriParams.put("openid", openid);
        uriParams.put("transaction_id", transactionOrder.getOrderId());


        // NZD orders get their time converted from UTC to Auckland time, AUD orders to Sydney
        // time, and other currencies are sent as stored. In every case the space becomes a comma,
        // so "yyyy-MM-dd HH:mm:ss" turns into "yyyy-MM-dd,HH:mm:ss".
        String transactionTime = "";
        if(transactionOrder.getCurrency().equals(CurrencyType.NZD.getDescEng())){
            transactionTime = UTCTime.convertTime(transactionOrder.getModifyDate(),"UTC","Pacific/Auckland","yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm:ss").replace(" ",",");
        }else if(transactionOrder.getCurrency().equals(CurrencyType.AUD.getDescEng())){
            transactionTime = UTCTime.convertTime(transactionOrder.getModifyDate(),"UTC","Australia/Sydney","yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm:ss").replace(" ",",");
        }else{
            transactionTime = transactionOrder.getModifyDate().replace(" ",",");
        }


        uriParams.put("transaction_time",transactionTime);
        uriParams.put("payment_ccy", transactionOrder.getCurrency());
        // setScale(2) pads 5 to 5.00; an amount with more than two decimal places throws
        // ArithmeticException because no rounding mode is given.
        uriParams.put("payment_amt", transactionOrder.getAmount().setScale(2).toString());
        // reference and wallet are added after signing and are not part of the sign
        uriParams.put("sign", SignUtil.generateSign(uriParams, notifyMerchantKey));

        // A null customer order id still yields a reference parameter rather than the text null.
        // The values are put unencoded and are encoded once when the URI is built.
        if(transactionOrder.getCustomerOrderId()!=null){
            uriParams.put("reference", transactionOrder.getCustomerOrderId());
        }else{
            uriParams.put("reference","");
        }
        uriParams.put("wallet", orgWallet.getAccountName());

        UriComponentsBuilder builder8 = UriComponentsBuilder.fromUriString (wechatNotifyUrl);
        // Values are substituted first, then encode() percent-encodes the expanded parts, such as
        // spaces or non-ASCII characters in the wallet name.
        URI uri = builder8.buildAndExpand(uriParams).encode().toUri();
        logger.info("Notify Uri : [{}]", uri.toString());
        // A failed request or error status is caught and logged, and notify returns normally.
        try {
            ResponseEntity<byte[]> response = restTemplate.exchange(uri, HttpMethod.GET, entity, byte[].class);
            logger.info("Notify merchant respons body:[{}]", IOUtils.toString(response.getBody(), "UTF-8"));
        } catch (Exception e) {
            logger.error("Notify merchant exception:", e);
        }
    }


    /**
     * Prints a fixed text with its URLEncoder form, then one, two and three rounds of URLDecoder
     * applied to a fixed encoded string. It then sends a sample notify request.
     */
    public static void main(String arg[]){
        String wallet = "世界杯竞猜 CNYWallet_01分部";
        System.out.println(wallet);

        wallet = URLEncoder.encode(wallet);
        System.out.println(wallet);

        String str1 = URLDecoder.decode(
                "%25E4%25B8%2596%25E7%2595%258C%25E6%259D%25AF%25E7%25"
                        + "AB%259E%25E7%258C%259C+CNYWallet_01%25E5%"
                        + "2588%2586%25E9%2583%25A8");
        System.out.println(str1);
        System.out.println(URLDecoder.decode(str1));
        System.out.println(URLDecoder.decode(URLDecoder.decode(str1)));

        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        messageConverters.add(new ByteArrayHttpMessageConverter());
        final RestTemplate restTemplate = new RestTemplate(messageConverters);

        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");
        HttpEntity<String> entity = new HttpEntity<String>(headers);

        TransactionOrder transactionOrder = new TransactionOrder();
        transactionOrder.setOrderId("setOrderId");
        transactionOrder.setCustomerOrderId("setCustomerOrderId");
        transactionOrder.setCurrency("payment_ccy");


        String openid = "getOpenid()";
        StringBuilder sb = new StringBuilder("http://127.0.0.1:5000/notify");
        sb.append("?openid={openid}&");
        sb.append("transaction_id={transaction_id}&");

        sb.append("reference={reference}&");

        sb.append("wallet={wallet}&");
        sb.append("transaction_time={transaction_time}&");
        sb.append("payment_ccy={payment_ccy}&");
        sb.append("payment_amt={payment_amt}&");

        sb.append("sign={sign}");
        String wechatNotifyUrl = sb.toString();

        Map<String, String> uriParams =  new HashMap<String, String>();
        uriParams.put("openid", openid);
        uriParams.put("transaction_id", transactionOrder.getOrderId());
        uriParams.put("reference", transactionOrder.getCustomerOrderId());
        uriParams.put("wallet", "getAccountName");

        String transactionTime = "12121";
        uriParams.put("transaction_time",transactionTime);
        uriParams.put("payment_ccy", transactionOrder.getCurrency());
        uriParams.put("payment_amt", "0.99");
        // Unlike notify, reference and wallet are already in the map here, so they are included in
        // the signature.
        uriParams.put("sign", net.misara.merchant.common.utils.SignUtil.generateSign(uriParams, "YOUR_NOTIFY_KEY"));

        UriComponentsBuilder builder8 = UriComponentsBuilder.fromUriString (wechatNotifyUrl);
        // The URI is built without calling encode().
        URI uri = builder8.buildAndExpand(uriParams).toUri();
        try {
            ResponseEntity<byte[]> response = restTemplate.exchange(uri.toString(), HttpMethod.GET, entity, byte[].class);
            System.out.println(response);
        } catch (Exception e) {
            System.out.println(e.toString());

        }
    }
}
