/*
 * Alipay notification payload. It reports whether the trade was paid, which order and currency it
 * concerns, whether its signature holds, and the amount and rate it implies. checkSign rebuilds a
 * map of the notification's fields and compares signatures. For MD5 it signs the map with both the
 * online and offline gateway keys from Cache. For RSA it verifies the map against Alipay's public
 * key, read from the file path that AliPayNotify holds. Every field is stored as a raw string, and
 * total_fee is parsed into a number only when an amount or rate is requested.
 */
package net.misara.merchant.controller.payment.notify.impl.alipay;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.PaymentType;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.FileUtil;
import net.misara.merchant.controller.payment.pay.IResponsePayData;
import net.misara.merchant.controller.payment.pay.impl.alipay.AlipaySign;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates the getters used below, such as getTrade_status and getOut_trade_no, along with
 * setters and toString.
 */
@Data
public class AliPayResponsePayData implements IResponsePayData {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());


    private static final String SUCCESS = "TRADE_FINISHED";
    private static final String TRADE_SUCCESS = "TRADE_SUCCESS";
    private static final String FAIL = "TRADE_CLOSED";
    private static final String MD5 = "MD5";
    private static final String RSA = "RSA";

    private String sign_type;
    private String sign;
    private String notify_type;
    private String notify_id;
    private String notify_time;
    private String trade_status;
    private String trade_no;
    private String out_trade_no;
    private String currency;
    private String total_fee;


    public AliPayResponsePayData() {
    }

    @Override
    public boolean success() {
        // Both TRADE_FINISHED and TRADE_SUCCESS count as paid. Any other non-blank status, such as
        // TRADE_CLOSED, is logged as a warning. A blank status is logged as an error. In both
        // cases the method returns false.
        if (!StringUtils.isBlank(this.getTrade_status()) && ("TRADE_FINISHED".equals(this.getTrade_status()) || "TRADE_SUCCESS".equals(this.getTrade_status()))) {
            return true;
        } else {
            if (!StringUtils.isBlank(this.getTrade_status())) {
                logger.warn("Alipay result status is {}.", this.getTrade_status());
            } else {
                logger.error("Alipay result status is null!");
            }

            return false;
        }
    }

    @Override
    public String getOrderID() {
        return this.getOut_trade_no();
    }

    @Override
    public CurrencyType getFeeType() {
        return CurrencyType.getEnum(this.getCurrency());
    }

    @Override
    public String getMD5() {
        // Returns the raw signature whether sign_type is MD5 or RSA.
        return this.getSign();
    }

    @Override
    public boolean checkSign(CurrencyType currency, String payeaseNo, String currencyAdditional) {
        String sign = this.getSign();
        String signType = this.getSign_type();
        // Only MD5 or RSA with a non-blank signature goes on to be checked. Any other case is
        // logged and rejected.
        if (!StringUtils.isBlank(sign) && !StringUtils.isBlank(signType) && ("MD5".equals(signType) || "RSA".equals(signType))) {
            // sign and sign_type are left out of the signed map. currency is added only when it is
            // non-null, so a notification without it is verified over seven fields instead of
            // eight. The other fields are put in the map even when they are null.
            Map<String, String> params = new HashMap<>();
            params.put("notify_id", this.getNotify_id());
            params.put("notify_type", this.getNotify_type());
            params.put("notify_time", this.getNotify_time());
            params.put("out_trade_no", this.getOut_trade_no());
            if(this.getCurrency()!=null){
                params.put("currency", this.getCurrency());
            }
            params.put("total_fee", this.getTotal_fee());
            params.put("trade_status", this.getTrade_status());
            params.put("trade_no", this.getTrade_no());
            if ("MD5".equals(signType)) {
                // the signature may be made with either the online or the offline gateway key
                PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.ALIPAY, currency, GatewaySubType.ONLINE, currencyAdditional);
                String secertKeyOnline = paymentCompanyInfo.getAccountPassword();
                paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.ALIPAY, currency, GatewaySubType.OFFLINE, currencyAdditional);
                String secertKeyOffline = paymentCompanyInfo.getAccountPassword();
                // Both signatures are computed before any comparison. A notification passes when
                // it matches either one. For example, a callback signed with the offline key fails
                // the online comparison and passes the offline one.
                String ourSignOnline = AlipaySign.generateSign(params, secertKeyOnline);
                String ourSignOffline = AlipaySign.generateSign(params, secertKeyOffline);
                if (!ourSignOnline.equals(sign) && !ourSignOffline.equals(sign)) {
                    this.logger.error("sign not equals :ourSignOnline[{}], ourSignOffline[{}], sign[{}], Out_trade_no[{}], Trade_no[{}], Notify_type[{}], signType[{}]", new Object[]{ourSignOnline, ourSignOffline, sign, this.getOut_trade_no(), this.getTrade_no(), this.getNotify_type(), signType});
                    return false;
                } else {
                    return true;
                }
            } else if (!"RSA".equals(signType)) {
                return false;
            } else {
                try {
                    // RSA verification reads the public key from its file on every call. Any
                    // read or verify exception counts as a failed check.
                    String aliPublicKey = FileUtil.readFile(AliPayNotify.publicKeyPath);
                    Boolean verifyResult = AlipaySign.verify(params, this.getSign(), aliPublicKey);
                    // A null result from verify would throw when unboxed, and the catch below
                    // would then return false.
                    return verifyResult.booleanValue();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            this.logger.error("sign param is null or error: sign[{}], signType[{}], Out_trade_no[{}], Trade_no[{}], Notify_type[{}]", new Object[]{sign, signType, this.getOut_trade_no(), this.getTrade_no(), this.getNotify_type()});
            return false;
        }
    }

    @Override
    public BigDecimal getAmount() {
        // setScale rounds half-up to five places, so "12.345678" becomes 12.34568. A null or
        // non-numeric total_fee throws.
        return new BigDecimal(this.total_fee).setScale(5, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public BigDecimal getPayAmountCNY() {
        // Always null for this channel, so callers must handle a missing CNY amount.
        return null;
    }

    @Override
    public BigDecimal getRate(TransactionOrder txn) {
        // Here total_fee keeps its full precision and is not rounded to five places as in
        // getAmount.
        BigDecimal totalFee = new BigDecimal(this.total_fee);
        // With a paid CNY amount on the order, the rate is payAmountCNY / total_fee; otherwise it is
        // total_fee / payAmount. Both use six places, half-up. For example, 480 / 100 gives
        // 4.800000. A zero divisor throws ArithmeticException.
        return txn.getPayAmountCNY() != null ? txn.getPayAmountCNY().divide(totalFee, 6, BigDecimal.ROUND_HALF_UP) : totalFee.divide(txn.getPayAmount(), 6, BigDecimal.ROUND_HALF_UP);
    }

}
