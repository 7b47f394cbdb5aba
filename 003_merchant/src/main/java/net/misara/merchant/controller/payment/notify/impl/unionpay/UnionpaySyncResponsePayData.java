/*
 * Holds the fields of a UnionPay payment response and answers the ISyncResponsPayData checks on
 * them, with Lombok's @Data generating the getters and setters. checkSign picks a security
 * properties file by the currency code. It then turns every non-null declared field into a
 * name-to-value map by reflection and has SecssUtil verify that map, and the result depends only
 * on SecssUtil's error code. getPayStatus maps the order status code to paid, unpaid or failed.
 */
package net.misara.merchant.controller.payment.notify.impl.unionpay;

import com.valbedor.secss.SecssUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import net.misara.common.domain.CurrencyType;
import net.misara.merchant.controller.payment.notify.ISyncResponsPayData;

import org.apache.commons.lang.StringUtils;

@Data
public class UnionpaySyncResponsePayData implements ISyncResponsPayData {
    // 返回码
    private String respCode;
    // 返回信息
    private String respMsg;
    // 版本号
    private String Version;
    // 机构号
    private String InstuId;
    private String AcqCode;
    // 商户号
    private String MerId;
    // 商户订单号
    private String MerOrderNo;
    // 交易日期
    private String TranDate;
    // 交易时间
    private String TranTime;
    // 交易金额
    private String OrderAmt;
    // 交易类型
    private String TranType;
    // 产品类型
    private String ProductType;
    // 业务类型
    private String BusiType;
    // 币种
    private String CurryNo;
    // 订单状态
    private String OrderStatus;
    // 分账标识
    private String SplitType;
    // 分账方法
    private String SplitMethod;
    private String MerSplitMsg;
    // 收单流水号
    private String AcqSeqId;
    // 收单日期
    private String AcqDate;
    // 网关流水号
    private String ChannelSeqId;
    // 网关日期
    private String ChannelDate;
    // 网关时间
    private String ChannelTime;
    // 支付渠道号
    private String BankInstNo;
    // 商品信息
    private String CommodityMsg;
    // 商户保留域
    private String MerResv;
    // 交易保留域
    private String TranReserved;
    // 海关扩展域
    private String CustomsReserved;
    // 订单完成日期
    private String CompleteDate;
    // 订单完成时间
    private String CompleteTime;
    // 数字签名
    private String Signature;

    @Override
    public Boolean checkData() {
        // A response carrying either respCode or respMsg is rejected; the data passes only when
        // both are null, empty or whitespace.
        if (StringUtils.isNotBlank(respCode) || StringUtils.isNotBlank(respMsg)) {
            return false;
        }
        return true;
    }

    @Override
    public Boolean checkSign(String number, String currencyAdditional) {
        SecssUtil secssUtil = new SecssUtil();
        // Verification runs only when SecssUtil initialises from the key file chosen for this
        // currency code.
        if (secssUtil.init(getPropertyPath(CurrencyType.getEnum(CurryNo)))) {
            Map<String, String> fieldMap = getFieldMap();
            secssUtil.verify(fieldMap);
        }
        // Success depends only on SecssUtil reporting the error code "00" after init and verify.
        if (!"00".equals(secssUtil.getErrCode())) {
            return false;
        }
        return true;
    }

    @Override
    public String getOrderId() {
        return MerOrderNo;
    }

    @Override
    public String getPayStatus() {
        String payStatus = null;
        // For example, "0000" gives paid, "0001" gives unpaid, and any other code such as "0002"
        // falls through to failed.
        if (OrderStatus.equals("0000")) {
            payStatus = "paid";
        } else if (OrderStatus.equals("0001")) {
            payStatus = "unpaid";
        } else {
            payStatus = "failed";
        }
        return payStatus;
    }

    private Map<String, String> getFieldMap() {
        Map<String, String> fieldMap = new HashMap<String, String>();
        try {
            // Map keys are the Java field names as declared, such as MerOrderNo or Signature, so
            // renaming a field changes what verify receives; null fields are left out.
            Field[] fields = this.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(this);
                if (value != null) {
                    fieldMap.put(field.getName(), (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            // fields were made accessible; return what was collected
        }
        return fieldMap;
    }

    private String getPropertyPath(CurrencyType currency) {
        String dir = UnionpayNotify.securityDir;
        // NZD selects the NZD properties file; every other currency uses the AUD file, appended
        // directly to the security directory.
        String file = currency == CurrencyType.NZD ? "security.nzd.properties" : "security.aud.properties";
        return dir + file;
    }

}
