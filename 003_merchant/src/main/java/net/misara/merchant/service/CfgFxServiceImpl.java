/*
 * Sends remittance orders and customer KYC details to a remote Cfg Fx service over HTTP, and
 * records the outcome on the stored remittance. createOrder loads a remittance, builds a
 * CfgFxOrder from its rate, currencies and amounts, a Kyc from getKycFromUserId and a Beneficiary
 * from the receiver record, then posts it. From the reply it writes pending or fail, with the
 * remote notes, message and order id, back through RemittanceMapper. createOrderAsync runs the
 * same work on a shared two-thread pool, and updateKyc sends the Kyc alone with a PUT. notify
 * takes the later result for an order that createOrder sent, sets success or fail, and on success
 * raises a USER_CCFX_FINISHED event.
 */
package net.misara.merchant.service;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.vavr.control.Option;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.misara.common.controller.event.CCFXNotifyRequest;
import net.misara.common.domain.MisaraEventType;
import net.misara.common.domain.RemittanceStatus;
import net.misara.common.domain.dto.RemittanceReceiverDto;
import net.misara.common.model.CustomerVerification;
import net.misara.common.model.RemittanceDO;
import net.misara.common.remittance.RemittanceReceiverService;
import net.misara.common.util.HttpService;
import net.misara.merchant.common.domain.CfgFxCreateOrderResponse;
import net.misara.merchant.controller.payment.notify.impl.cfgfx.CfgFxNotifyData;
import net.misara.merchant.repository.CustomerVerificationMapper;
import net.misara.merchant.repository.OrgUserMapper;
import net.misara.merchant.repository.OrganisationMapper;
import net.misara.merchant.repository.RemittanceMapper;
import net.misara.merchant.service.impl.EventRegisterModule;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * @description: Cfg Fx service implement, life cycle start order create -> CFG notify
 */
@Service("cfgService")
public class CfgFxServiceImpl implements CfgFxService {

    /**
     * Shared by every method here; failures inside the try blocks are logged through it with their
     * stack trace instead of being rethrown.
     */
    private static final Logger logger = LoggerFactory.getLogger(CfgFxServiceImpl.class);

    /**
     * Matched with equalsIgnoreCase in createOrder and notify, so "Success", "SUCCESS" and
     * "success" all count as success and any other text counts as failure; in createOrder a null
     * status also counts as failure because equalsIgnoreCase(null) returns false.
     */
    private static final String CFG_FX_STATUS_SUCCESS = "Success";
    private static final String CFG_FX_STATUS_FAILED  = "Failed";

    /**
     * Created once per bean instance and shared by every createOrderAsync call. With two worker
     * threads, at most two orders are built and posted at the same moment; further tasks wait in
     * the pool's unbounded queue and start in submission order.
     */
    private Executor         executor = Executors.newFixedThreadPool(2);

    /**
     * Copied unchanged into the callbackUrl field of every order body that createOrder builds.
     */
    @Value("${remittance.callback.url}")
    private String REMITTANCE_CALLBACK_URL;

    /**
     * POST target used by createOrder; RestTemplate's message converters turn the CfgFxOrder into
     * the request body.
     */
    @Value("${remittance.cfg.order.url}")
    private String REMITTANCE_ORDER_URL;

    /**
     * Base address for updateKyc; a slash and the user id are appended, so a base of <base> and
     * user id u42 give <base>/u42.
     */
    @Value("${remittance.cfg.kyc.url}")
    private String UPDATE_CFG_KYC_URL;

    /**
     * Used only by getKycFromUserId, which passes the user id to getOrganisationIdByCode; the
     * organisation found supplies the contact phone and email for ProofOfAddress.
     */
    @Autowired
    private OrgUserMapper            orgUserMapper;
    /**
     * Second step of that lookup: turns the organisation id from orgUserMapper into the
     * organisation record.
     */
    @Autowired
    private OrganisationMapper       organisationMapper;
    /**
     * createOrder reads the order's amounts through it and notify reads the owner and sell amount.
     * Both methods write status changes back with a new RemittanceDO that holds only the id and
     * the changed fields.
     */
    @Autowired
    private RemittanceMapper         remittanceMapper;
    /**
     * Supplies the receiver record whose name, account number, province, city, bank name and bank
     * code become the Beneficiary of an order.
     */
    @Autowired
    private RemittanceReceiverService remittanceReceiverService;
    /**
     * Source of the verification record behind the Kyc; when it returns null for a user, the Kyc
     * carries only the user id.
     */
    @Autowired
    private CustomerVerificationMapper customerVerificationMapper;
    /**
     * Used only by notify, after a successful result, to raise the USER_CCFX_FINISHED event.
     */
    @Autowired
    private EventRegisterModule eventRegisterModule;

    /**
     * Sends the user's current KYC data to the remote KYC address with a PUT and reports whether
     * the reply JSON says success. Every failure inside the try is logged and returns false: a
     * transport error, a reply that is not a JSON object, a reply with no status key, or any
     * status other than exactly lowercase "success". A missing key fails because get returns null
     * and calling equals on it throws NullPointerException.
     */
    @Override
    public boolean updateKyc(String userId) {
        // Built before the try, so an exception from the verification or organisation mappers
        // leaves updateKyc as an exception rather than a false return.
        Kyc kyc = getKycFromUserId(userId);
        try{
            logger.info("updating kyc information..." + userId);
            Gson gson = new Gson(); 
            // The anonymous TypeToken subclass keeps the Map<String, String> type argument that
            // erasure would otherwise drop, so Gson parses the reply into a map of string values.
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            // The Kyc object is the request body. The raw reply text is kept so it can be logged
            // and, when the status is not success, used as the exception message.
            String responseBody = HttpService.simplePutJson(UPDATE_CFG_KYC_URL + "/"+userId, kyc);
            logger.info("Response from cfg kyc:" + responseBody);
            Map<String, String> dataMap = gson.fromJson(responseBody, type); 
            // The comparison is exact and case-sensitive, so a reply status of "Success" counts as
            // failure here, while createOrder accepts any case. Throwing inside the try sends this
            // case down the same log-and-return-false path as transport errors.
            if(!dataMap.get("status").equals("success")) {
                throw new Exception(responseBody);
            }
        } catch(Exception ex) {
            // When the status check threw, the logged message is the raw reply body.
            logger.error(ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * call cfg remittance order service
     */
    @Override
    public boolean createOrder(String txnId, String remittanceId) {

        // Returns false, with an error log, when the remittance or its receiver is missing, when
        // the reply code is not 200, or when anything in the try throws. Returns true once the
        // reply has been recorded. A 200 reply whose body status is not Success still returns
        // true, after writing fail status. txnId appears only in log messages.
        RemittanceDO remittanceDO = remittanceMapper.findById(remittanceId);
        if (remittanceDO == null) {
            logger.error("Cfg Fx create order fail, txn: {} remittance: {} not exist", txnId, remittanceId);
            return false;
        }
        // The remittance owner's id drives the KYC lookup below.
        String userId = remittanceDO.getUserId();
        
        CfgFxOrder cfgFxOrder = new CfgFxOrder();
        // The Kyc is built before the receiver check, so the verification and organisation tables
        // are queried even for an order that then stops because its receiver is missing.
        Kyc kyc = getKycFromUserId(userId);
        cfgFxOrder.setKyc(kyc);
        // remittance order
        cfgFxOrder.setOrderId(remittanceId);
        // Rate, buy amount and sell amount are dereferenced with toString before the try block, so
        // a null value here throws out of createOrder instead of returning false; when called
        // through createOrderAsync, that exception surfaces on the pool thread. The numbers travel
        // to the remote side as their toString text.
        cfgFxOrder.setRate(remittanceDO.getRate().toString());
        cfgFxOrder.setBuyCurrency(remittanceDO.getBuyCurrency());
        cfgFxOrder.setBuyAmount(remittanceDO.getBuyAmount().toString());
        cfgFxOrder.setSellCurrency(remittanceDO.getSellCurrency());
        cfgFxOrder.setSellAmount(remittanceDO.getSellAmount().toString());
        // Every order carries the same configured callback address.
        cfgFxOrder.setCallbackUrl(REMITTANCE_CALLBACK_URL);
 
        // If no receiver is found, the method returns before anything is sent or written, so the
        // remittance keeps the status it already had.
        RemittanceReceiverDto remittanceReceiverDto = remittanceReceiverService.getRemittanceReceiver(remittanceDO.getReceiverId());
        if (remittanceReceiverDto == null) {
            logger.error("Cfg Fx create order fail, txn: {} remittance: {} can't find receiver", txnId, remittanceId);
            return false;
        }

        // Fields are copied one to one from the receiver record; only the bank country below does
        // not come from it.
        Beneficiary beneficiary = new Beneficiary();
        beneficiary.setHolderName(remittanceReceiverDto.getName());
        beneficiary.setCardNo(remittanceReceiverDto.getAccountNumber());
        // A fixed literal is used as the bank country of every order, whatever the receiver record
        // holds.
        beneficiary.setBankCountry("中国");
        beneficiary.setBankProvince(remittanceReceiverDto.getProvince());
        beneficiary.setBankCity(remittanceReceiverDto.getCity());
        beneficiary.setBankName(remittanceReceiverDto.getBankName());
        beneficiary.setBankNo(remittanceReceiverDto.getBankCode());
        cfgFxOrder.setBeneficiary(beneficiary);

        // The logged text is produced by fastjson, which is a separate serializer from the
        // converter RestTemplate uses to write the actual request.
        logger.info("cfgFxOrder: " + JSON.toJSONString(cfgFxOrder));
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");

            // A new RestTemplate per call, with its default error handler, which throws for 4xx
            // and 5xx replies; those go to the catch below, so the status check only sees codes
            // outside that range.
            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<CfgFxCreateOrderResponse> response = restTemplate.postForEntity(REMITTANCE_ORDER_URL, cfgFxOrder, CfgFxCreateOrderResponse.class);

            // Only exactly 200 passes. A 201 or 204, for example, returns false without touching
            // the remittance.
            if (HttpStatus.OK != response.getStatusCode()) {
                logger.error("Cfg Fx create order fail, txn: {} remittance: {}, http code: {}", txnId, remittanceId, response.getStatusCode());
                return false;
            }

            // if order created
            CfgFxCreateOrderResponse cfgFxCreateOrderResponse = response.getBody();
            // A fresh object holding only the id and the fields set below is passed to update, not
            // the remittanceDO loaded at the start.
            RemittanceDO remittanceDOUpdate = new RemittanceDO();
            remittanceDOUpdate.setId(remittanceId);
            // Example: a body status of "SUCCESS" writes pending, which notify later turns into
            // success or fail; "Error" or a missing status writes fail. If the reply has no body,
            // getBody returns null and getStatus throws, so the catch returns false and nothing is
            // written.
            if (CFG_FX_STATUS_SUCCESS.equalsIgnoreCase(cfgFxCreateOrderResponse.getStatus())) {
                remittanceDOUpdate.setStatus(RemittanceStatus.pending.getCode());
            } else {
                remittanceDOUpdate.setStatus(RemittanceStatus.fail.getCode());
            }
            // Notes, message and the remote order id are stored on both branches, so a failed
            // order still keeps the remote explanation and id.
            remittanceDOUpdate.setNotes(cfgFxCreateOrderResponse.getNotes());
            remittanceDOUpdate.setMessage(cfgFxCreateOrderResponse.getMessage());
            remittanceDOUpdate.setCfgOrderId(cfgFxCreateOrderResponse.getCfgOrderId());

            // By this point the remote call has completed; if the update throws, the row keeps its
            // old status and the method returns false.
            remittanceMapper.update(remittanceDOUpdate);

        } catch (Exception ex) {
            // Catches RestTemplate errors, connection failures, a null body and database failures
            // alike; every one ends in a logged false.
            logger.error(ex.getMessage(), ex);
            return false;
        }

        return true;
    }

    /**
     * Checks both ids and queues createOrder on the shared pool. Returns true as soon as the task
     * is queued, so true does not mean the order was accepted; createOrder's own result is dropped
     * and its failures show only in the log.
     */
    @Override
    public boolean createOrderAsync(final String txnId, final String remittanceId) {
        logger.info("************txnId:{}, remittanceId:{}", txnId, remittanceId);
        // isBlank covers null, "" and whitespace-only text, so an id of "   " returns false
        // without queuing any work.
        if(StringUtils.isBlank(txnId) || StringUtils.isBlank(remittanceId)) {
            return false;
        } 
        // The anonymous Runnable captures the two final parameters; the work runs on a pool thread
        // after this method has already returned.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                createOrder(txnId, remittanceId);
            }
        });
        return true;
    }

    /**
     * Request body for the create-order POST; createOrder fills every field through the setters.
     * It is private to the service, so only this class builds it, and its public getters expose
     * the fields that the JSON serializers write.
     */
    private class CfgFxOrder {
        private String  orderId;
        /**
         * Holds the remittance rate as the text from toString, like the two amounts below.
         */
        private String  rate;
        private String  buyCurrency;
        private String  buyAmount;       // Purchase Amount
        private String  sellCurrency;
        private String  sellAmount;      // Sell Amount
        private Beneficiary beneficiary; // Beneficiary information
        private Kyc     kyc;             // KYC information
        private String  callbackUrl;     // Callback
        public CfgFxOrder ()
        {

        }
        public String getOrderId() {
            return orderId;
        }

        public String getRate() {
            return rate;
        }

        public String getBuyCurrency() {
            return buyCurrency;
        }

        public String getBuyAmount() {
            return buyAmount;
        }

        public String getSellCurrency() {
            return sellCurrency;
        }

        public String getSellAmount() {
            return sellAmount;
        }

        public Beneficiary getBeneficiary() {
            return beneficiary;
        }

        public Kyc getKyc() {
            return kyc;
        }

        public String getCallbackUrl() {
            return callbackUrl;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public void setRate(String rate) {
            this.rate = rate;
        }

        public void setBuyCurrency(String buyCurrency) {
            this.buyCurrency = buyCurrency;
        }

        public void setBuyAmount(String buyAmount) {
            this.buyAmount = buyAmount;
        }

        public void setSellCurrency(String sellCurrency) {
            this.sellCurrency = sellCurrency;
        }

        public void setSellAmount(String sellAmount) {
            this.sellAmount = sellAmount;
        }

        public void setBeneficiary(Beneficiary beneficiary) {
            this.beneficiary = beneficiary;
        }

        public void setKyc(Kyc kyc) {
            this.kyc = kyc;
        }

        public void setCallbackUrl(String callbackUrl) {
            this.callbackUrl = callbackUrl;
        }
       
        /**
         * Field-by-field value equality over all nine fields in declaration order, returning at
         * the first mismatch; two null fields count as equal. The nested beneficiary and kyc are
         * compared through their own equals, so two orders built separately from identical data
         * are equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof CfgFxOrder)) return false;
            final CfgFxOrder other = (CfgFxOrder) o;
            // Asking the other object's canEqual, as well as testing instanceof, keeps equality
            // symmetric if a subclass narrows canEqual.
            if (!other.canEqual((Object) this)) return false;
            final Object this$orderId = this.getOrderId();
            final Object other$orderId = other.getOrderId();
            if (this$orderId == null ? other$orderId != null : !this$orderId.equals(other$orderId)) return false;
            final Object this$rate = this.getRate();
            final Object other$rate = other.getRate();
            if (this$rate == null ? other$rate != null : !this$rate.equals(other$rate)) return false;
            final Object this$buyCurrency = this.getBuyCurrency();
            final Object other$buyCurrency = other.getBuyCurrency();
            if (this$buyCurrency == null ? other$buyCurrency != null : !this$buyCurrency.equals(other$buyCurrency)) return false;
            final Object this$buyAmount = this.getBuyAmount();
            final Object other$buyAmount = other.getBuyAmount();
            if (this$buyAmount == null ? other$buyAmount != null : !this$buyAmount.equals(other$buyAmount)) return false;
            final Object this$sellCurrency = this.getSellCurrency();
            final Object other$sellCurrency = other.getSellCurrency();
            if (this$sellCurrency == null ? other$sellCurrency != null : !this$sellCurrency.equals(other$sellCurrency)) return false;
            final Object this$sellAmount = this.getSellAmount();
            final Object other$sellAmount = other.getSellAmount();
            if (this$sellAmount == null ? other$sellAmount != null : !this$sellAmount.equals(other$sellAmount)) return false;
            final Object this$beneficiary = this.getBeneficiary();
            final Object other$beneficiary = other.getBeneficiary();
            if (this$beneficiary == null ? other$beneficiary != null : !this$beneficiary.equals(other$beneficiary)) return false;
            final Object this$kyc = this.getKyc();
            final Object other$kyc = other.getKyc();
            if (this$kyc == null ? other$kyc != null : !this$kyc.equals(other$kyc)) return false;
            final Object this$callbackUrl = this.getCallbackUrl();
            final Object other$callbackUrl = other.getCallbackUrl();
            if (this$callbackUrl == null ? other$callbackUrl != null : !this$callbackUrl.equals(other$callbackUrl)) return false;
            return true;
        }
        /**
         * Hook used by equals; a subclass that adds fields can override it to refuse comparison
         * with plain CfgFxOrder instances.
         */
        protected boolean canEqual(final Object other) {
            return other instanceof CfgFxOrder;
        }
        @Override
        public int hashCode()
        {
            // Uses the same nine fields as equals, so equal orders hash alike: start at 1, then
            // for each field multiply by 59 and add the field's hash, or 43 when it is null. int
            // overflow wraps silently, which does not affect use as a hash.
            final int PRIME = 59;
            int result = 1;
            final Object $orderId = this.getOrderId();
            result = result * PRIME + ($orderId == null ? 43 : $orderId.hashCode());
            final Object $rate = this.getRate();
            result = result * PRIME + ($rate == null ? 43 : $rate.hashCode());
            final Object $buyCurrency = this.getBuyCurrency();
            result = result * PRIME + ($buyCurrency == null ? 43 : $buyCurrency.hashCode());
            final Object $buyAmount = this.getBuyAmount();
            result = result * PRIME + ($buyAmount == null ? 43 : $buyAmount.hashCode());
            final Object $sellCurrency = this.getSellCurrency();
            result = result * PRIME + ($sellCurrency == null ? 43 : $sellCurrency.hashCode());
            final Object $sellAmount = this.getSellAmount();
            result = result * PRIME + ($sellAmount == null ? 43 : $sellAmount.hashCode());
            final Object $beneficiary = this.getBeneficiary();
            result = result * PRIME + ($beneficiary == null ? 43 : $beneficiary.hashCode());
            final Object $kyc = this.getKyc();
            result = result * PRIME + ($kyc == null ? 43 : $kyc.hashCode());
            final Object $callbackUrl = this.getCallbackUrl();
            result = result * PRIME + ($callbackUrl == null ? 43 : $callbackUrl.hashCode());
            return result;
        }
        /**
         * Nested beneficiary and kyc are rendered through their own toString, so the text includes
         * the full nested KYC data.
         */
        public String toString()
        {
            return "CfgFxServiceImpl.CfgFxOrder(orderId=" + this.getOrderId() + ", rate=" + this.getRate() + ", buyCurrency=" + this.getBuyCurrency() + ", buyAmount=" + this.getBuyAmount() + ", sellCurrency=" + this.getSellCurrency() + ", sellAmount=" + this.getSellAmount() + ", beneficiary=" + this.getBeneficiary() + ", kyc=" + this.getKyc() + ", callbackUrl=" + this.getCallbackUrl() + ")";
        }
    }
    
    /**
     * Receiving bank account for an order; createOrder sets all seven fields from the receiver
     * record, apart from the fixed country. It is a non-static inner class, so each instance is
     * created inside, and tied to, a service instance.
     */
    public class Beneficiary {
        private String  holderName;      // Beneficiary account holder
        private String  cardNo;          // Beneficiary account number
        private String  bankCountry;     // Bank country
        private String  bankProvince;    // Bank province
        private String  bankCity;        // Bank city
        private String  bankName;        // Bank name
        private String  bankNo;          // Bank code

        public String getHolderName() {
            return holderName;
        }

        public String getCardNo() {
            return cardNo;
        }

        public String getBankCountry() {
            return bankCountry;
        }

        public String getBankProvince() {
            return bankProvince;
        }

        public String getBankCity() {
            return bankCity;
        }

        public String getBankName() {
            return bankName;
        }

        public String getBankNo() {
            return bankNo;
        }

        public void setHolderName(String holderName) {
            this.holderName = holderName;
        }

        public void setCardNo(String cardNo) {
            this.cardNo = cardNo;
        }

        public void setBankCountry(String bankCountry) {
            this.bankCountry = bankCountry;
        }

        public void setBankProvince(String bankProvince) {
            this.bankProvince = bankProvince;
        }

        public void setBankCity(String bankCity) {
            this.bankCity = bankCity;
        }

        public void setBankName(String bankName) {
            this.bankName = bankName;
        }

        public void setBankNo(String bankNo) {
            this.bankNo = bankNo;
        }
        /**
         * Null-safe comparison of all seven fields in declaration order. Example: two
         * beneficiaries with the same holder and card number but different bank cities are not
         * equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Beneficiary)) return false;
            final Beneficiary other = (Beneficiary) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$holderName = this.getHolderName();
            final Object other$holderName = other.getHolderName();
            if (this$holderName == null ? other$holderName != null : !this$holderName.equals(other$holderName)) return false;
            final Object this$cardNo = this.getCardNo();
            final Object other$cardNo = other.getCardNo();
            if (this$cardNo == null ? other$cardNo != null : !this$cardNo.equals(other$cardNo)) return false;
            final Object this$bankCountry = this.getBankCountry();
            final Object other$bankCountry = other.getBankCountry();
            if (this$bankCountry == null ? other$bankCountry != null : !this$bankCountry.equals(other$bankCountry)) return false;
            final Object this$bankProvince = this.getBankProvince();
            final Object other$bankProvince = other.getBankProvince();
            if (this$bankProvince == null ? other$bankProvince != null : !this$bankProvince.equals(other$bankProvince)) return false;
            final Object this$bankCity = this.getBankCity();
            final Object other$bankCity = other.getBankCity();
            if (this$bankCity == null ? other$bankCity != null : !this$bankCity.equals(other$bankCity)) return false;
            final Object this$bankName = this.getBankName();
            final Object other$bankName = other.getBankName();
            if (this$bankName == null ? other$bankName != null : !this$bankName.equals(other$bankName)) return false;
            final Object this$bankNo = this.getBankNo();
            final Object other$bankNo = other.getBankNo();
            if (this$bankNo == null ? other$bankNo != null : !this$bankNo.equals(other$bankNo)) return false;
            return true;
        }
        /**
         * Checked from the other side in equals so that equality stays symmetric under
         * subclassing.
         */
        protected boolean canEqual(final Object other) {
            return other instanceof Beneficiary;
        }
        @Override
        public int hashCode()
        {
            // Same 59-multiplier, 43-for-null scheme as CfgFxOrder, over the seven fields that
            // equals compares.
            final int PRIME = 59;
            int result = 1;
            final Object $holderName = this.getHolderName();
            result = result * PRIME + ($holderName == null ? 43 : $holderName.hashCode());
            final Object $cardNo = this.getCardNo();
            result = result * PRIME + ($cardNo == null ? 43 : $cardNo.hashCode());
            final Object $bankCountry = this.getBankCountry();
            result = result * PRIME + ($bankCountry == null ? 43 : $bankCountry.hashCode());
            final Object $bankProvince = this.getBankProvince();
            result = result * PRIME + ($bankProvince == null ? 43 : $bankProvince.hashCode());
            final Object $bankCity = this.getBankCity();
            result = result * PRIME + ($bankCity == null ? 43 : $bankCity.hashCode());
            final Object $bankName = this.getBankName();
            result = result * PRIME + ($bankName == null ? 43 : $bankName.hashCode());
            final Object $bankNo = this.getBankNo();
            result = result * PRIME + ($bankNo == null ? 43 : $bankNo.hashCode());
            return result;
        }
        /**
         * Lists all seven fields in declaration order, account number included.
         */
        public String toString()
        {
            return "CfgFxServiceImpl.Beneficiary(holderName=" + this.getHolderName() + ", cardNo=" + this.getCardNo() + ", bankCountry=" + this.getBankCountry() + ", bankProvince=" + this.getBankProvince() + ", bankCity=" + this.getBankCity() + ", bankName=" + this.getBankName() + ", bankNo=" + this.getBankNo() + ")";
        }
    }
    
    /**
     * Identity data sent inside each order and alone by updateKyc. getKycFromUserId always sets
     * userId and, when a verification record exists, passport and proofOfAddress. Nothing in this
     * class sets driverLicence or chinaNationalId, so those stay null in every request built here.
     */
    public class Kyc {
        private String  userId;
        private Passport passport;
        private DriverLicence driverLicence;
        private ChinaNationalId chinaNationalId;
        private ProofOfAddress proofOfAddress;
        public String getUserId() {
            return userId;
        }
        public Passport getPassport() {
            return passport;
        }
        public DriverLicence getDriverLicence() {
            return driverLicence;
        }
        public ChinaNationalId getChinaNationalId() {
            return chinaNationalId;
        }
        public ProofOfAddress getProofOfAddress() {
            return proofOfAddress;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
        public void setPassport(Passport passport) {
            this.passport = passport;
        }
        public void setDriverLicence(DriverLicence driverLicence) {
            this.driverLicence = driverLicence;
        }
        public void setChinaNationalId(ChinaNationalId chinaNationalId) {
            this.chinaNationalId = chinaNationalId;
        }
        public void setProofOfAddress(ProofOfAddress proofOfAddress) {
            this.proofOfAddress = proofOfAddress;
        }
        /**
         * Deep equality: the four nested documents are compared through their own equals, after
         * the user id.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Kyc)) return false;
            final Kyc other = (Kyc) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$userId = this.getUserId();
            final Object other$userId = other.getUserId();
            if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
            final Object this$passport = this.getPassport();
            final Object other$passport = other.getPassport();
            if (this$passport == null ? other$passport != null : !this$passport.equals(other$passport)) return false;
            final Object this$driverLicence = this.getDriverLicence();
            final Object other$driverLicence = other.getDriverLicence();
            if (this$driverLicence == null ? other$driverLicence != null : !this$driverLicence.equals(other$driverLicence)) return false;
            final Object this$chinaNationalId = this.getChinaNationalId();
            final Object other$chinaNationalId = other.getChinaNationalId();
            if (this$chinaNationalId == null ? other$chinaNationalId != null : !this$chinaNationalId.equals(other$chinaNationalId)) return false;
            final Object this$proofOfAddress = this.getProofOfAddress();
            final Object other$proofOfAddress = other.getProofOfAddress();
            if (this$proofOfAddress == null ? other$proofOfAddress != null : !this$proofOfAddress.equals(other$proofOfAddress)) return false;
            return true;
        }
        protected boolean canEqual(final Object other) {
            return other instanceof Kyc;
        }
        /**
         * Mixes in the nested documents' hash codes, so setting a field on a nested passport after
         * this Kyc has gone into a hash-based collection changes its hash and can make it
         * unfindable there.
         */
        @Override
        public int hashCode()
        {
            final int PRIME = 59;
            int result = 1;
            final Object $userId = this.getUserId();
            result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
            final Object $passport = this.getPassport();
            result = result * PRIME + ($passport == null ? 43 : $passport.hashCode());
            final Object $driverLicence = this.getDriverLicence();
            result = result * PRIME + ($driverLicence == null ? 43 : $driverLicence.hashCode());
            final Object $chinaNationalId = this.getChinaNationalId();
            result = result * PRIME + ($chinaNationalId == null ? 43 : $chinaNationalId.hashCode());
            final Object $proofOfAddress = this.getProofOfAddress();
            result = result * PRIME + ($proofOfAddress == null ? 43 : $proofOfAddress.hashCode());
            return result;
        }
        /**
         * The text logged at the end of getKycFromUserId, with every nested document rendered
         * through its own toString.
         */
        public String toString()
        {
            return "CfgFxServiceImpl.Kyc(userId=" + this.getUserId() + ", passport=" + this.getPassport() + ", driverLicence=" + this.getDriverLicence() + ", chinaNationalId=" + this.getChinaNationalId() + ", proofOfAddress=" + this.getProofOfAddress() + ")";
        }
    }
    
    /**
     * Filled by getKycFromUserId from the verification record. Number, country and date of birth
     * fall back to a fixed placeholder text when the record's value is null, while the names and
     * url may stay null. Every value, the date of birth included, is a plain string.
     */
    public class Passport {
        private String passportCountry;
        private String passportNumber;
        private String passportFirstName;
        private String passportLastName;
        private String passportDateOfBirth;
        private String  url;

        public String getPassportCountry() {
            return passportCountry;
        }

        public String getPassportNumber() {
            return passportNumber;
        }

        public String getPassportFirstName() {
            return passportFirstName;
        }

        public String getPassportLastName() {
            return passportLastName;
        }

        public String getPassportDateOfBirth() {
            return passportDateOfBirth;
        }

        public String getUrl() {
            return url;
        }
        public void setPassportCountry(String passportCountry) {
            this.passportCountry = passportCountry;
        }

        public void setPassportNumber(String passportNumber) {
            this.passportNumber = passportNumber;
        }

        public void setPassportFirstName(String passportFirstName) {
            this.passportFirstName = passportFirstName;
        }

        public void setPassportLastName(String passportLastName) {
            this.passportLastName = passportLastName;
        }

        public void setPassportDateOfBirth(String passportDateOfBirth) {
            this.passportDateOfBirth = passportDateOfBirth;
        }

        public void setUrl(String url) {
            this.url = url;
        }
        /**
         * Compares all six fields; url is part of the identity, so two passports with the same
         * personal details but different urls are not equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Passport)) return false;
            final Passport other = (Passport) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$passportCountry = this.getPassportCountry();
            final Object other$passportCountry = other.getPassportCountry();
            if (this$passportCountry == null ? other$passportCountry != null : !this$passportCountry.equals(other$passportCountry)) return false;
            final Object this$passportNumber = this.getPassportNumber();
            final Object other$passportNumber = other.getPassportNumber();
            if (this$passportNumber == null ? other$passportNumber != null : !this$passportNumber.equals(other$passportNumber)) return false;
            final Object this$passportFirstName = this.getPassportFirstName();
            final Object other$passportFirstName = other.getPassportFirstName();
            if (this$passportFirstName == null ? other$passportFirstName != null : !this$passportFirstName.equals(other$passportFirstName)) return false;
            final Object this$passportLastName = this.getPassportLastName();
            final Object other$passportLastName = other.getPassportLastName();
            if (this$passportLastName == null ? other$passportLastName != null : !this$passportLastName.equals(other$passportLastName)) return false;
            final Object this$passportDateOfBirth = this.getPassportDateOfBirth();
            final Object other$passportDateOfBirth = other.getPassportDateOfBirth();
            if (this$passportDateOfBirth == null ? other$passportDateOfBirth != null : !this$passportDateOfBirth.equals(other$passportDateOfBirth)) return false;
            final Object this$url = this.getUrl();
            final Object other$url = other.getUrl();
            if (this$url == null ? other$url != null : !this$url.equals(other$url)) return false;
            return true;
        }
        protected boolean canEqual(final Object other) {
            return other instanceof Passport;
        }
        /**
         * Same scheme as the other holders: start at 1, multiply by 59 per field and add the field
         * hash, or 43 for null.
         */
        @Override
        public int hashCode()
        {
            final int PRIME = 59;
            int result = 1;
            final Object $passportCountry = this.getPassportCountry();
            result = result * PRIME + ($passportCountry == null ? 43 : $passportCountry.hashCode());
            final Object $passportNumber = this.getPassportNumber();
            result = result * PRIME + ($passportNumber == null ? 43 : $passportNumber.hashCode());
            final Object $passportFirstName = this.getPassportFirstName();
            result = result * PRIME + ($passportFirstName == null ? 43 : $passportFirstName.hashCode());
            final Object $passportLastName = this.getPassportLastName();
            result = result * PRIME + ($passportLastName == null ? 43 : $passportLastName.hashCode());
            final Object $passportDateOfBirth = this.getPassportDateOfBirth();
            result = result * PRIME + ($passportDateOfBirth == null ? 43 : $passportDateOfBirth.hashCode());
            final Object $url = this.getUrl();
            result = result * PRIME + ($url == null ? 43 : $url.hashCode());
            return result;
        }
        public String toString()
        {
            return "CfgFxServiceImpl.Passport(passportCountry=" + this.getPassportCountry() + ", passportNumber=" + this.getPassportNumber() + ", passportFirstName=" + this.getPassportFirstName() + ", passportLastName=" + this.getPassportLastName() + ", passportDateOfBirth=" + this.getPassportDateOfBirth() + ", url=" + this.getUrl() + ")";
        }
    }
    
    /**
     * Contact email and phone come from the organisation found for the user, and the url comes
     * from the verification record. Email and phone stay null when either organisation lookup
     * returns nothing, while the url is still set.
     */
    public class ProofOfAddress {
        private String  email;
        private String  phone;
        private String  url;
        public String getEmail() {
            return email;
        }
        public String getPhone() {
            return phone;
        }
        public String getUrl() {
            return url;
        }
        public void setEmail(String email) {
            this.email = email;
        }
        public void setPhone(String phone) {
            this.phone = phone;
        }
        public void setUrl(String url) {
            this.url = url;
        }
        /**
         * Null-safe comparison of email, phone and url, returning at the first mismatch.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ProofOfAddress)) return false;
            final ProofOfAddress other = (ProofOfAddress) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$email = this.getEmail();
            final Object other$email = other.getEmail();
            if (this$email == null ? other$email != null : !this$email.equals(other$email)) return false;
            final Object this$phone = this.getPhone();
            final Object other$phone = other.getPhone();
            if (this$phone == null ? other$phone != null : !this$phone.equals(other$phone)) return false;
            final Object this$url = this.getUrl();
            final Object other$url = other.getUrl();
            if (this$url == null ? other$url != null : !this$url.equals(other$url)) return false;
            return true;
        }
        protected boolean canEqual(final Object other) {
            return other instanceof ProofOfAddress;
        }
        @Override
        public int hashCode()
        {
            // Worked example with all three fields null: 1*59+43 = 102, 102*59+43 = 6061,
            // 6061*59+43 = 357642, which is the hash of a freshly constructed ProofOfAddress.
            final int PRIME = 59;
            int result = 1;
            final Object $email = this.getEmail();
            result = result * PRIME + ($email == null ? 43 : $email.hashCode());
            final Object $phone = this.getPhone();
            result = result * PRIME + ($phone == null ? 43 : $phone.hashCode());
            final Object $url = this.getUrl();
            result = result * PRIME + ($url == null ? 43 : $url.hashCode());
            return result;
        }
        public String toString()
        {
            return "CfgFxServiceImpl.ProofOfAddress(email=" + this.getEmail() + ", phone=" + this.getPhone() + ", url=" + this.getUrl() + ")";
        }
    }
    
    /**
     * Same shape as Passport plus a version string; no code in this class attaches a DriverLicence
     * to a Kyc.
     */
    public class DriverLicence {
        private String driverLicenceCountry;
        private String driverLicenceNumber;
        private String driverLicenceVersion;
        private String driverLicenceFirstName;
        private String driverLicenceLastName;
        private String driverLicenceDateOfBirth;
        private String  url;
        public String getDriverLicenceCountry() {
            return driverLicenceCountry;
        }
        public String getDriverLicenceNumber() {
            return driverLicenceNumber;
        }
        public String getDriverLicenceVersion() {
            return driverLicenceVersion;
        }
        public String getDriverLicenceFirstName() {
            return driverLicenceFirstName;
        }
        public String getDriverLicenceLastName() {
            return driverLicenceLastName;
        }
        public String getDriverLicenceDateOfBirth() {
            return driverLicenceDateOfBirth;
        }
        public String getUrl() {
            return url;
        }
        public void setDriverLicenceCountry(String driverLicenceCountry) {
            this.driverLicenceCountry = driverLicenceCountry;
        }
        public void setDriverLicenceNumber(String driverLicenceNumber) {
            this.driverLicenceNumber = driverLicenceNumber;
        }
        public void setDriverLicenceVersion(String driverLicenceVersion) {
            this.driverLicenceVersion = driverLicenceVersion;
        }
        public void setDriverLicenceFirstName(String driverLicenceFirstName) {
            this.driverLicenceFirstName = driverLicenceFirstName;
        }
        public void setDriverLicenceLastName(String driverLicenceLastName) {
            this.driverLicenceLastName = driverLicenceLastName;
        }
        public void setDriverLicenceDateOfBirth(String driverLicenceDateOfBirth) {
            this.driverLicenceDateOfBirth = driverLicenceDateOfBirth;
        }
        public void setUrl(String url) {
            this.url = url;
        }
        /**
         * Compares all seven fields, version and url included, in declaration order.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof DriverLicence)) return false;
            final DriverLicence other = (DriverLicence) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$driverLicenceCountry = this.getDriverLicenceCountry();
            final Object other$driverLicenceCountry = other.getDriverLicenceCountry();
            if (this$driverLicenceCountry == null ? other$driverLicenceCountry != null : !this$driverLicenceCountry.equals(other$driverLicenceCountry)) return false;
            final Object this$driverLicenceNumber = this.getDriverLicenceNumber();
            final Object other$driverLicenceNumber = other.getDriverLicenceNumber();
            if (this$driverLicenceNumber == null ? other$driverLicenceNumber != null : !this$driverLicenceNumber.equals(other$driverLicenceNumber)) return false;
            final Object this$driverLicenceVersion = this.getDriverLicenceVersion();
            final Object other$driverLicenceVersion = other.getDriverLicenceVersion();
            if (this$driverLicenceVersion == null ? other$driverLicenceVersion != null : !this$driverLicenceVersion.equals(other$driverLicenceVersion)) return false;
            final Object this$driverLicenceFirstName = this.getDriverLicenceFirstName();
            final Object other$driverLicenceFirstName = other.getDriverLicenceFirstName();
            if (this$driverLicenceFirstName == null ? other$driverLicenceFirstName != null : !this$driverLicenceFirstName.equals(other$driverLicenceFirstName)) return false;
            final Object this$driverLicenceLastName = this.getDriverLicenceLastName();
            final Object other$driverLicenceLastName = other.getDriverLicenceLastName();
            if (this$driverLicenceLastName == null ? other$driverLicenceLastName != null : !this$driverLicenceLastName.equals(other$driverLicenceLastName)) return false;
            final Object this$driverLicenceDateOfBirth = this.getDriverLicenceDateOfBirth();
            final Object other$driverLicenceDateOfBirth = other.getDriverLicenceDateOfBirth();
            if (this$driverLicenceDateOfBirth == null ? other$driverLicenceDateOfBirth != null : !this$driverLicenceDateOfBirth.equals(other$driverLicenceDateOfBirth)) return false;
            final Object this$url = this.getUrl();
            final Object other$url = other.getUrl();
            if (this$url == null ? other$url != null : !this$url.equals(other$url)) return false;
            return true;
        }
        protected boolean canEqual(final Object other) {
            return other instanceof DriverLicence;
        }
        @Override
        public int hashCode()
        {
            // Same 59 and 43 scheme, applied over the seven fields in declaration order.
            final int PRIME = 59;
            int result = 1;
            final Object $driverLicenceCountry = this.getDriverLicenceCountry();
            result = result * PRIME + ($driverLicenceCountry == null ? 43 : $driverLicenceCountry.hashCode());
            final Object $driverLicenceNumber = this.getDriverLicenceNumber();
            result = result * PRIME + ($driverLicenceNumber == null ? 43 : $driverLicenceNumber.hashCode());
            final Object $driverLicenceVersion = this.getDriverLicenceVersion();
            result = result * PRIME + ($driverLicenceVersion == null ? 43 : $driverLicenceVersion.hashCode());
            final Object $driverLicenceFirstName = this.getDriverLicenceFirstName();
            result = result * PRIME + ($driverLicenceFirstName == null ? 43 : $driverLicenceFirstName.hashCode());
            final Object $driverLicenceLastName = this.getDriverLicenceLastName();
            result = result * PRIME + ($driverLicenceLastName == null ? 43 : $driverLicenceLastName.hashCode());
            final Object $driverLicenceDateOfBirth = this.getDriverLicenceDateOfBirth();
            result = result * PRIME + ($driverLicenceDateOfBirth == null ? 43 : $driverLicenceDateOfBirth.hashCode());
            final Object $url = this.getUrl();
            result = result * PRIME + ($url == null ? 43 : $url.hashCode());
            return result;
        }
        public String toString()
        {
            return "CfgFxServiceImpl.DriverLicence(driverLicenceCountry=" + this.getDriverLicenceCountry() + ", driverLicenceNumber=" + this.getDriverLicenceNumber() + ", driverLicenceVersion=" + this.getDriverLicenceVersion() + ", driverLicenceFirstName=" + this.getDriverLicenceFirstName() + ", driverLicenceLastName=" + this.getDriverLicenceLastName() + ", driverLicenceDateOfBirth=" + this.getDriverLicenceDateOfBirth() + ", url=" + this.getUrl() + ")";
        }
    }

    /**
     * Full name, number and date of birth, each as one string, plus a url; getKycFromUserId does
     * not fill it.
     */
    public class ChinaNationalId {
        private String cnIdFullName;
        private String cnIdNo;
        private String cnIdDateOfBirth; 
        private String  url;
        public String getCnIdFullName() {
            return cnIdFullName;
        }
        public String getCnIdNo() {
            return cnIdNo;
        }
        public String getCnIdDateOfBirth() {
            return cnIdDateOfBirth;
        }
        public String getUrl() {
            return url;
        }
        public void setCnIdFullName(String cnIdFullName) {
            this.cnIdFullName = cnIdFullName;
        }
        public void setCnIdNo(String cnIdNo) {
            this.cnIdNo = cnIdNo;
        }
        public void setCnIdDateOfBirth(String cnIdDateOfBirth) {
            this.cnIdDateOfBirth = cnIdDateOfBirth;
        }
        public void setUrl(String url) {
            this.url = url;
        }
        /**
         * Null-safe comparison of the four fields, returning at the first mismatch.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ChinaNationalId)) return false;
            final ChinaNationalId other = (ChinaNationalId) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$cnIdFullName = this.getCnIdFullName();
            final Object other$cnIdFullName = other.getCnIdFullName();
            if (this$cnIdFullName == null ? other$cnIdFullName != null : !this$cnIdFullName.equals(other$cnIdFullName)) return false;
            final Object this$cnIdNo = this.getCnIdNo();
            final Object other$cnIdNo = other.getCnIdNo();
            if (this$cnIdNo == null ? other$cnIdNo != null : !this$cnIdNo.equals(other$cnIdNo)) return false;
            final Object this$cnIdDateOfBirth = this.getCnIdDateOfBirth();
            final Object other$cnIdDateOfBirth = other.getCnIdDateOfBirth();
            if (this$cnIdDateOfBirth == null ? other$cnIdDateOfBirth != null : !this$cnIdDateOfBirth.equals(other$cnIdDateOfBirth)) return false;
            final Object this$url = this.getUrl();
            final Object other$url = other.getUrl();
            if (this$url == null ? other$url != null : !this$url.equals(other$url)) return false;
            return true;
        }
        protected boolean canEqual(final Object other) {
            return other instanceof ChinaNationalId;
        }
        @Override
        public int hashCode()
        {
            // Worked example with all four fields null: continuing from 357642 for three nulls,
            // 357642*59+43 = 21100921.
            final int PRIME = 59;
            int result = 1;
            final Object $cnIdFullName = this.getCnIdFullName();
            result = result * PRIME + ($cnIdFullName == null ? 43 : $cnIdFullName.hashCode());
            final Object $cnIdNo = this.getCnIdNo();
            result = result * PRIME + ($cnIdNo == null ? 43 : $cnIdNo.hashCode());
            final Object $cnIdDateOfBirth = this.getCnIdDateOfBirth();
            result = result * PRIME + ($cnIdDateOfBirth == null ? 43 : $cnIdDateOfBirth.hashCode());
            final Object $url = this.getUrl();
            result = result * PRIME + ($url == null ? 43 : $url.hashCode());
            return result;
        }
        public String toString()
        {
            return "CfgFxServiceImpl.ChinaNationalId(cnIdFullName=" + this.getCnIdFullName() + ", cnIdNo=" + this.getCnIdNo() + ", cnIdDateOfBirth=" + this.getCnIdDateOfBirth() + ", url=" + this.getUrl() + ")";
        }
        
    }

    /**
     * Applies the remote result for an order, whose orderId is the remittance id that createOrder
     * sent. A status equal to Success, ignoring case, writes success and raises the event; any
     * other value writes fail. The status must be non-null, since equalsIgnoreCase is called on
     * it. On success the remittance row must exist, because its sell amount is read.
     */
    @Override
    public void notify(CfgFxNotifyData data) {
        logger.info(data.toString());
        // Looked up for every callback, but used only in the success event.
        String userId = remittanceMapper.findUserIdById(data.getOrderId());
        RemittanceStatus remittanceStatus = null;
        String status = data.getStatus();
        if (status.equalsIgnoreCase(CFG_FX_STATUS_SUCCESS)) {
            remittanceStatus = RemittanceStatus.success;
            // Loads the full row again, because the sell amount is needed and findUserIdById
            // returns only the user id.
            RemittanceDO rd = remittanceMapper.findById(data.getOrderId());
            CCFXNotifyRequest transferOrderStart = new CCFXNotifyRequest();
            transferOrderStart.setUserID(userId);
            // The payload field is named for CNY and takes the remittance's sell amount as its
            // toString text.
            transferOrderStart.setAmountCNYString(rd.getSellAmount().toString());
            // The event is raised before the status update below; if that update throws, the event
            // has already gone out and the exception leaves notify.
            eventRegisterModule.DoEvent(MisaraEventType.USER_CCFX_FINISHED,new Gson().toJson(transferOrderStart));
        } else {
            remittanceStatus = RemittanceStatus.fail;
        }

        // Only id and status are set on this object before it goes to update.
        RemittanceDO remittanceDO = new RemittanceDO();
        remittanceDO.setId(data.getOrderId());
        remittanceDO.setStatus(remittanceStatus.getCode());

        remittanceMapper.update(remittanceDO);
    }

    /**
     * Builds the Kyc used by createOrder and updateKyc, and never returns null. The user id is
     * always set. When the user has no verification record, passport and proofOfAddress stay null
     * and only the user id is sent.
     */
    private Kyc getKycFromUserId(String userId) {
        Kyc kyc = new Kyc();
        kyc.setUserId(userId);
        CustomerVerification customerVerification = customerVerificationMapper.getCustomerVerificationByUserId(userId);
        if(customerVerification != null) {
            ProofOfAddress proofOfAddress = new ProofOfAddress();
            proofOfAddress.setUrl(customerVerification.getProofOfAddressUrl());
            // Option.of turns a null organisation id, or a null organisation record, into an empty
            // Option, so phone and email are set only when both lookups return a value. Example: a
            // user whose organisation id exists but whose organisation row is missing gets an
            // empty Option from flatMap, and forEach does nothing.
            Option.of(orgUserMapper.getOrganisationIdByCode(userId))
                .flatMap(it -> Option.of(organisationMapper.getOrganisationById(it)))
                .forEach(it -> {
                    proofOfAddress.setPhone(it.getContactPhone());
                    proofOfAddress.setEmail(it.getContactEmail());
                });
            kyc.setProofOfAddress(proofOfAddress);
            
            Passport passport = new Passport();
            // getOrElse replaces only null; an empty string from the record is kept as it is,
            // because Option.of("") is not empty.
            passport.setPassportNumber(Option.of(customerVerification.getPassportNumber()).getOrElse("见附件"));
            passport.setPassportFirstName(customerVerification.getPassportFirstName());
            passport.setPassportLastName(customerVerification.getPassportLastName());
            passport.setPassportCountry(Option.of(customerVerification.getPassportCountry()).getOrElse("见附件"));
            passport.setPassportDateOfBirth(Option.of(customerVerification.getPassportDateOfBirth()).getOrElse("见附件"));
            // The url has no fallback and may be null.
            passport.setUrl(customerVerification.getPassportUrl());
            kyc.setPassport(passport);        
        }
        // Logged at info level through Kyc.toString, which includes every nested document field.
        logger.info("kyc info:" + kyc.toString());
        return kyc;
    }
}
