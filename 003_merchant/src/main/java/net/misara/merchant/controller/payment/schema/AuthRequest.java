/*
 * Carries a payment authorization request as mostly string fields, plus a list of coupons and a
 * shipping fee. checkData decides whether the request is complete and consistent. fieldsToMap
 * turns the set fields into a name-to-text map, and createItemString joins six fields into one
 * string in a fixed order. None of these methods change the object's state, so they can be called
 * in any order.
 */
package net.misara.merchant.controller.payment.schema;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.fasterxml.jackson.annotation.JsonFilter;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@JsonFilter(value = "excludeItemsFilter")
@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class AuthRequest extends RequestBody {

    private String amount;
    private String signature;
    private String user_id;
    private String merchant_reference;
    private String version;
    private String payment_method;
    private String ip;
    private String product_name;
    private String return_url;
    private String callback_url;
    private String present_qr;
    private String bank_id;
    private String id_name;
    private String id_number;
    private String wallet_id;
    private String is_spotpay;
    private String is_staticpay;
    private String source;
    private String host_type;
    private String product_type;
    private String goods_detail;
    private String backPage_url;
    private String open_id;
    private String pay_currency;
    private String coupon_code;

    private List<AppStaticPayCoupon> coupons;

    private BigDecimal shippingFee;

    /**
     * Returns false at the first rule that fails. Seven required fields must be non-null, though
     * empty strings pass. Invoice products need a non-empty merchant_reference, host type 1 with
     * onlineBank needs a bank_id, and goods_detail, when not blank, must parse as
     * MerchantGoodsDetail JSON.
     */
    @Override
    public boolean checkData() {
        if (amount == null
                || user_id == null
                || payment_method == null
                || ip == null
                || product_name == null
                || callback_url == null
                || wallet_id == null) {
            return false;
        }
        if (product_type != null && product_type.equalsIgnoreCase("Invoice")
                && (merchant_reference == null || merchant_reference.isEmpty())) {
            return false;
        }
        if (getHost_type() != null && getHost_type().equalsIgnoreCase("1")) {
            if (getPayment_method() != null && getPayment_method().equalsIgnoreCase("onlineBank")
                    && (getBank_id() == null || getBank_id().isEmpty())) {
                return false;
            }
        }
        if (StringUtils.isNotBlank(goods_detail)) {
            MerchantGoodsDetail merchantGoodsDetail;
            try {
                merchantGoodsDetail = JSON.parseObject(goods_detail, MerchantGoodsDetail.class);
            } catch (JSONException e) {
                return false;
            }
            // parseObject can yield null instead of throwing, and that case is rejected too.
            if (merchantGoodsDetail == null) {
                return false;
            }
        }
        // merchant_reference is optional, but limited to 255 characters when given
        return merchant_reference == null || merchant_reference.length() <= 255;
    }

    /**
     * Reads only fields declared on the runtime class, not inherited ones. String fields are kept
     * only when non-empty, and other fields go through String.valueOf, so coupons becomes the
     * list's text form. Returns null instead of a map if a field cannot be read.
     */
    public Map<String, String> fieldsToMap() {
        Map<String, String> fieldsMap = new HashMap<String, String>();
        Field[] fields = this.getClass().getDeclaredFields();
        Field f;
        try {
            for (Field field : fields) {
                f = field;
                if (f.get(this) != null) {
                    String type = f.getGenericType().toString();
                    // Matches on the type's text, so the List and BigDecimal fields take the else
                    // branch.
                    if (type.indexOf("String") >= 0) {
                        String ss = (String) f.get(this);
                        if (ss != null && !ss.isEmpty()) {
                            fieldsMap.put(f.getName(), ss);
                        }
                    } else {
                        fieldsMap.put(f.getName(), String.valueOf(f.get(this)));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            fieldsMap = null;
        }
        return fieldsMap;
    }

    /**
     * Null fields are appended as the text null. For example, user_id u1, wallet_id w9, amount 10,
     * payment_method card, no return_url and callback_url cb give u1w910cardnullcb.
     */
    public String createItemString() {
        StringBuffer tmpStringBuffer = new StringBuffer();

        tmpStringBuffer.append(user_id)
                .append(wallet_id)
                .append(amount)
                .append(payment_method)
                .append(return_url)
                .append(callback_url);

        return tmpStringBuffer.toString();
    }
}
