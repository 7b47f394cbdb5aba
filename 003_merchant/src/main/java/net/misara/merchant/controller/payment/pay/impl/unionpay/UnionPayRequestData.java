/*
 * Holds the fields of a UnionPay payment request and produces its signature. A caller fills the
 * fields through the setters, calls generateSign, and stores the result with setSignature. Each
 * getter carries a JsonProperty with the capitalised field name, so serialised keys match the keys
 * used for signing. generateSign copies every declared field except Signature into a map by
 * reflection. It then loads a SecssUtil configuration file picked from CurryNo, signs the map, and
 * returns the signature or null.
 */
package net.misara.merchant.controller.payment.pay.impl.unionpay;

import com.valbedor.secss.SecssUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.misara.common.domain.CurrencyType;
import net.misara.merchant.controller.payment.pay.IRequestPayData;

/**
 * Field names must stay as they are, because getFieldMap uses them as the keys of the signed data.
 */
public class UnionPayRequestData implements IRequestPayData {

    private String Version = "20170419";               // 版本号       报文版本号
    private String MerId    ;                          // 商户号
    private String MerOrderNo;                         // 商户订单号
    private String TranDate  ;                         // 交易日期     交易日期,格式：YYYYMMDD
    private String TranTime   ;                        // 交易时间     交易时间,格式:HHMMSS
    private String OrderAmt ;                          // 订单金额
    private String TranType = "0001";                  // 交易类型     固定值“0001”
    private String ProductType = "00020004";           // 产品类型  固定值 00020004
    private String BusiType = "0001";                  // 业务类型     固定值 0001
    private String CurryNo ;                           // 币种

    private String MerPageUrl ;                        // 返回地址
    private String MerBgUrl   ;                        // 后台通知地址

    /**
     * Set only after generateSign has run, and left out of the signed map.
     */
    private String Signature ;

    @JsonProperty("Version")
    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    @JsonProperty("MerId")
    public String getMerId() {
        return MerId;
    }

    public void setMerId(String merId) {
        MerId = merId;
    }

    @JsonProperty("MerOrderNo")
    public String getMerOrderNo() {
        return MerOrderNo;
    }

    public void setMerOrderNo(String merOrderNo) {
        MerOrderNo = merOrderNo;
    }

    @JsonProperty("TranDate")
    public String getTranDate() {
        return TranDate;
    }

    public void setTranDate(String tranDate) {
        TranDate = tranDate;
    }

    @JsonProperty("TranTime")
    public String getTranTime() {
        return TranTime;
    }

    public void setTranTime(String tranTime) {
        TranTime = tranTime;
    }

    @JsonProperty("OrderAmt")
    public String getOrderAmt() {
        return OrderAmt;
    }

    public void setOrderAmt(String orderAmt) {
        OrderAmt = orderAmt;
    }

    @JsonProperty("TranType")
    public String getTranType() {
        return TranType;
    }

    public void setTranType(String tranType) {
        TranType = tranType;
    }

    @JsonProperty("ProductType")
    public String getProductType() {
        return ProductType;
    }

    public void setProductType(String productType) {
        ProductType = productType;
    }

    @JsonProperty("BusiType")
    public String getBusiType() {
        return BusiType;
    }

    public void setBusiType(String busiType) {
        BusiType = busiType;
    }

    @JsonProperty("CurryNo")
    public String getCurryNo() {
        return CurryNo;
    }

    public void setCurryNo(String curryNo) {
        CurryNo = curryNo;
    }

    @JsonProperty("MerPageUrl")
    public String getMerPageUrl() {
        return MerPageUrl;
    }

    public void setMerPageUrl(String merPageUrl) {
        MerPageUrl = merPageUrl;
    }

    @JsonProperty("MerBgUrl")
    public String getMerBgUrl() {
        return MerBgUrl;
    }

    public void setMerBgUrl(String merBgUrl) {
        MerBgUrl = merBgUrl;
    }

    @JsonProperty("Signature")
    public String getSignature() {
        return Signature;
    }

    public void setSignature(String signature) {
        Signature = signature;
    }

    @Override
    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional) {
        SecssUtil secssUtil = new SecssUtil();
        // If init returns false, sign is skipped, and the error-code check below then decides the
        // result.
        if (secssUtil.init(getPropertyPath(CurrencyType.getEnum(CurryNo)))){
            Map<String, String> fieldMap = getFieldMap();
            secssUtil.sign(fieldMap);
        }
        // Any error code other than "00" makes the method return null instead of a partial
        // signature.
        if(!"00".equals(secssUtil.getErrCode())){
            return null;
        }
        return secssUtil.getSign();
    }

    @Override
    public String SignKeyName() {
        return null;
    }

    // Collects every declared field except Signature as the data to be signed
    private Map<String,String> getFieldMap() {
        // The keys are the exact field names, such as "MerId" and "OrderAmt". Unset fields are
        // stored with a null value, which HashMap allows.
        Map<String,String> fieldMap = new HashMap<>();
        try {
            // getDeclaredFields returns only this class's own fields, all of them Strings, so the
            // cast below holds.
            Field[] fields = this.getClass().getDeclaredFields();
            for (Field field : fields) {
                if(!field.getName().equals("Signature")) {
                    // The fields are private, so access must be opened before each one is read.
                    field.setAccessible(true);
                    fieldMap.put(field.getName(), (String) field.get(this));
                }
            }
        } catch (IllegalAccessException e) {
        }
        return fieldMap;
    }

    private String getPropertyPath(CurrencyType currency){
        // The directory is joined to the file name with no separator, so securityDir must end with
        // one. For example, "conf/" with NZD gives "conf/security.nzd.properties".
        String dir = UnionPayment.securityDir;
        // Only NZD selects the nzd file; every other value, including null, selects the aud file.
        String file = currency == CurrencyType.NZD ? "security.nzd.properties" : "security.aud.properties";
        return dir+file;
    }

    public static void main(String[] args) {
        // Signs a freshly built request that holds only the default field values.
        UnionPayRequestData data = new UnionPayRequestData();
        data.generateSign(null,null,"0");
    }
}
