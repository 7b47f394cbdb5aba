/*
 * Builds the PayEase payment request for an order and queries an order's status from PayEase.
 * getRequestPayData maps the order's account to a PayEase merchant number through
 * WalletPayEaseModule and reads that merchant's cached settings. It fills and signs the merchant,
 * amount and date fields, then adds bank mode, identity defaults and, for physical-trade
 * merchants, item fields. queryPaymentOrder instead finds settings by payment type, currency and
 * wallet, sends an HMAC-signed GET to the configured query URL and unmarshals the XML reply. Both
 * createOrder forms return null, and the check methods and doPayment return false.
 */
package net.misara.merchant.controller.payment.pay.impl.payease;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.PaymentType;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.util.HttpService;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.common.utils.MD5;
import net.misara.merchant.controller.payment.pay.IPayeasePayment;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.controller.payment.schema.payease.PayeaseOrderMessage;
import net.misara.merchant.controller.payment.schema.payease.PayeaseOrderMessageHead;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.PayeaseBanksMapper;
import net.misara.merchant.service.impl.WalletPayEaseModule;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PayeasePayment implements IPayment, IPayeasePayment {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Endpoint for the status query, read from the payease.order.query.url property.
     */
    @Value("${payease.order.query.url}")
    private String payeaseQueryUrl;

    /**
     * Bank table used to accept a bank id as v_pmode only when a matching row exists.
     */
    @Autowired
    private PayeaseBanksMapper payeaseBanksMapper;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    /**
     * Maps an account code to its PayEase merchant number, which is the key for cached company
     * settings.
     */
    @Autowired
    private WalletPayEaseModule walletPayEaseModule;

    /**
     * Checked with String.contains, so any substring match counts: with the value A1,B2 the number
     * A1 qualifies, and so would a bare A.
     */
    @Value("${payease.physical.trade.accounts}")
    private String physicalTradeAccounts;

    @Override
    public boolean checkParam() {
        return false;
    }

    @Override
    public boolean checkPermission() {
        return false;
    }

    @Override
    public boolean checkBank() {
        return false;
    }

    @Override
    public boolean doPayment() {
        return false;
    }

    /**
     * Logs and returns null when the currency is unknown, the account has no merchant number or no
     * cached settings exist; otherwise returns a filled PayeaseRequestData.
     */
    @Override
    public IRequestPayData getRequestPayData(TransactionOrderRedis order, RequestGatewayData request) {
        PayeaseRequestData requestPayData = new PayeaseRequestData();

        CurrencyType currency = CurrencyType.getEnum(order.getCurrency());
        if (currency == null) {
            logger.error(LogBuilder.buildLogInfo("pay",
                    "getRequestPayData", "Currnecy is null"," Currnecy is null"));
            return null;
        }

        String payeaseNo = walletPayEaseModule.getPayeaseNoByAccountCode(order.getAccountId());

        if (payeaseNo == null) {
            logger.error(LogBuilder.buildLogInfo("pay",
                    "getRequestPayData", "payeaseNo is null"," payeaseNo is null"));
            return null;
        }

        // Settings are keyed by merchant number here, not by payment type and currency as in
        // queryPaymentOrder.
        PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(payeaseNo);
        if (paymentCompanyInfo == null) {
            logger.error(LogBuilder.buildLogInfo("pay",
                    "getRequestPayData", "PaymentCompanyInfo is null"," PaymentCompanyInfo is null"));
            return null;
        }

        // Every key read from this map must be present, because a missing one makes toString throw
        // a NullPointerException that this method does not catch.
        Map<String, Object> paymentCompanyInfoAttribute = paymentCompanyInfo.getAttributeMap();
        String mid = paymentCompanyInfoAttribute.get("v_mid").toString();
        // The merchant id also fills the receiver name, address, postcode and order name.
        requestPayData.setV_mid(mid);
        requestPayData.setV_oid(order.getOrderId());
        requestPayData.setV_rcvname(mid);
        requestPayData.setV_rcvaddr(mid);
        requestPayData.setV_rcvtel(paymentCompanyInfoAttribute.get("v_rcvtel").toString());
        requestPayData.setV_rcvpost(mid);
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(order.getAccountId());
        // The stored amount is read as hundredths and scaled to two decimals, rounding half up:
        // 12345 becomes 123.45 and 5 becomes 0.05.
        requestPayData.setV_amount(String.valueOf(
                new BigDecimal(order.getAmountCNY()).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP)));
        // Keeps the first ten characters of createDate, expected as yyyy-MM-dd, and drops the
        // dashes to give yyyyMMdd.
        requestPayData.setV_ymd(order.getCreateDate().substring(0, 10).replace("-", ""));
        requestPayData.setV_orderstatus(Integer.parseInt(paymentCompanyInfoAttribute.get("v_orderstatus").toString()));
        requestPayData.setV_ordername(mid);
        requestPayData.setV_moneytype(Integer.parseInt(paymentCompanyInfoAttribute.get("v_moneytype").toString()));
        requestPayData.setV_url(paymentCompanyInfoAttribute.get("easyPayFront").toString());
        // The signature is computed here, so fields assigned after this call are not yet set when
        // generateSign runs; moving an assignment across this call changes what it sees.
        requestPayData.setV_md5info(requestPayData.generateSign(currency,
                paymentCompanyInfo.getAttributeMap().get("private_key").toString(), wallet.getCurrencyAdditional()));


        requestPayData.setV_producttype("");
        requestPayData.setV_idtype(paymentCompanyInfoAttribute.get("v_idtype").toString());
        // The request's bank id wins over the order's, and each is used only if it is non-null,
        // not 0 and found in the PayEase bank table; otherwise v_pmode stays unset. Example: a
        // request id of 0 and an order id of 3 with a row for 3 gives 3. A non-numeric id throws
        // NumberFormatException from parseInt.
        if (null != request.getBankId() && !request.getBankId().equals("0") &&
                null != payeaseBanksMapper.getPayeaseBanksByBankId(Integer.parseInt(request.getBankId())))
            requestPayData.setV_pmode(request.getBankId());
        else if (null != order.getBankId() && !order.getBankId().equals("0") &&
                null != payeaseBanksMapper.getPayeaseBanksByBankId(Integer.parseInt(order.getBankId())))
            requestPayData.setV_pmode(order.getBankId());

        // The configured ID number is used only when the request's is blank; a non-blank request
        // value leaves v_idnumber unset here.
        if (StringUtils.isBlank(request.getIdNumber())) {
            requestPayData.setV_idnumber(paymentCompanyInfoAttribute.get("v_idnumber").toString());
        }

        if (StringUtils.isBlank(request.getIdName())) {
            requestPayData.setV_idname(paymentCompanyInfoAttribute.get("v_idname").toString());
        }

        requestPayData.setV_idcountry(Integer.parseInt(paymentCompanyInfoAttribute.get("v_idcountry").toString()));
        requestPayData.setV_idaddress(paymentCompanyInfoAttribute.get("v_idaddress").toString());


        requestPayData.setV_userref(order.getUserId());
        requestPayData.setV_merdata1("");

        // For merchants listed in physicalTradeAccounts, the merchant data fields get the first 5
        // and 8 characters of one random UUID, and the whole amount is sent as a single item.
        if (physicalTradeAccounts.contains(payeaseNo)) {
            String uuid = UUID.randomUUID().toString();
            requestPayData.setV_merdata5(uuid.substring(0,5));
            requestPayData.setV_merdata8(uuid.substring(0,8));
            requestPayData.setV_itemquantity("1");
            requestPayData.setV_itemunitprice(requestPayData.getV_amount());
        }

        return requestPayData;
    }

    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl, String returnUrl, String primaryCurrency) {
        return null;
    }

    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl, String primaryCurrency) {
        // Delegates to the four-argument form with a null returnUrl, and that form returns null.
        return createOrder(requestPayData, gatewayUrl, null, primaryCurrency);
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId) {

        // currencyType is not used; the account's merchant number alone selects the settings.
        String payeaseNo = walletPayEaseModule.getPayeaseNoByAccountCode(accountId);

        if (payeaseNo == null) {
            logger.error(LogBuilder.buildLogInfo("pay",
                    "getRequestPayData", "payeaseNo is null"," payeaseNo is null"));
            return null;
        }

        return Cache.getCompanyInfo(payeaseNo);
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId, GatewaySubType gatewaySubType) {

        // Resolves exactly like the two-argument overload; currencyType and gatewaySubType are not
        // used.
        String payeaseNo = walletPayEaseModule.getPayeaseNoByAccountCode(accountId);

        if (payeaseNo == null) {
            logger.error(LogBuilder.buildLogInfo("pay",
                    "getRequestPayData", "payeaseNo is null"," payeaseNo is null"));
            return null;
        }

        return Cache.getCompanyInfo(payeaseNo);
    }

    @Override
    public void queryPaymentOrder(TransactionOrderRedis order) {
        // HTTP and XML failures are logged and swallowed, so the method returns normally;
        // unchecked exceptions, such as one from a missing settings key, still propagate.
        try {
            Map<String, String> params = new HashMap<>();
            CurrencyType currency = CurrencyType.getEnum(order.getCurrency());
            if (currency == null) {
                logger.error(LogBuilder.buildLogInfo("pay",
                        "getRequestPayData", "Currnecy is null"," Currnecy is null"));
                return;
            }
            OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(order.getAccountId());
            // If no wallet exists for the account, getCurrencyAdditional throws a
            // NullPointerException, which the catch blocks below do not handle.
            PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.PAYEASE, currency,
                    wallet.getCurrencyAdditional());
            String vMid = paymentCompanyInfo.getAttributeMap().get("v_mid").toString();
            String vOid = order.getOrderId();

            params.put("v_mid", vMid);
            params.put("v_oid", vOid);

            // The MAC input is v_mid followed directly by v_oid, with no separator, keyed by
            // private_key; the digest is stringified into v_mac.
            StringBuilder sbSign = new StringBuilder();
            sbSign.append(vMid);
            sbSign.append(vOid);
            MD5 md5 = new MD5("");
            md5.hmac_MD5(sbSign.toString(), paymentCompanyInfo.getAttributeMap().get("private_key").toString());
            byte[] b = md5.getDigest();

            params.put("v_mac", MD5.stringify(b));

            // Sends v_mid, v_oid and v_mac as parameters of a GET request to payeaseQueryUrl.
            String queryResponse = HttpService.get(payeaseQueryUrl, params);

            JAXBContext context = JAXBContext.newInstance(PayeaseOrderMessage.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // parse without DTDs or external entities
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new StringReader(queryResponse));
            // A reply whose root does not unmarshal to PayeaseOrderMessage fails this cast with a
            // ClassCastException, which is not caught.
            PayeaseOrderMessage payeaseOrderMessage = (PayeaseOrderMessage) unmarshaller
                    .unmarshal(xmlStreamReader);


            PayeaseOrderMessageHead payeaseOrderMessageHead = payeaseOrderMessage.getOrderMessageHead();
            payeaseOrderMessage.getOrderMessageBody();

            if (payeaseOrderMessageHead.getStatus() == "0") {
            }
        } catch (IOException e) {
            logger.error("queryPaymentOrder throw IOException exception, detail is {}", e.getMessage());
        } catch (JAXBException e) {
            logger.error("queryPaymentOrder throw JAXBException exception, detail is {}", e.getMessage());
        } catch (XMLStreamException e) {
            logger.error("queryPaymentOrder throw XMLStreamException exception, detail is {}", e.getMessage());
        }
    }
}
