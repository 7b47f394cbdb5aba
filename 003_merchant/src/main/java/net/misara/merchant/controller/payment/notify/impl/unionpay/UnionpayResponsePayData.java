/*
 * Holds the fields of a UnionPay payment notification, with Lombok generating the accessors, and
 * maps them onto the pay-data interface. Success means OrderStatus is "0000", the order id is
 * MerOrderNo, and the currency comes from CurryNo. checkSign loads a SecssUtil from a
 * currency-specific properties file under UnionpayNotify.securityDir. It then verifies a map built
 * by reflection from every non-null field.
 */
package net.misara.merchant.controller.payment.notify.impl.unionpay;

import com.valbedor.secss.SecssUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import net.misara.common.domain.CurrencyType;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.controller.payment.pay.IResponsePayData;

@Data
public class UnionpayResponsePayData implements IResponsePayData {
    @Override
    public boolean success() {
        // equals is called on the field, so a missing OrderStatus raises NullPointerException
        // instead of returning false.
        return OrderStatus.equals("0000");
    }

    @Override
    public String getOrderID() {
        return MerOrderNo;
    }

    @Override
    public CurrencyType getFeeType() {
        return CurrencyType.getEnum(CurryNo);
    }

    @Override
    public String getMD5() {
        return null;
    }

    /**
     * The currency, payeaseNo and currencyAdditional arguments are not consulted, and the
     * properties file is picked from CurryNo instead. If init returns false, verify is skipped and
     * the result rests on getErrCode alone. Only "00" counts as valid.
     */
    @Override
    public boolean checkSign(CurrencyType currency, String payeaseNo, String currencyAdditional) {
        //新建编解码对象
        SecssUtil secssUtil = new SecssUtil();
        //初始化
        if(secssUtil.init(getPropertyPath(CurrencyType.getEnum(CurryNo)))) {
            //存放待验证签名数据
            Map<String, String> fieldMap = getFieldMap();
            //验签
            secssUtil.verify(fieldMap);
        }

        //如果解析数据或验签失败获取错误码，为"00"则正确
        if(!"00".equals(secssUtil.getErrCode())) {
            return false;
        }
        return true;
    }

    @Override
    public BigDecimal getAmount() {
        // Amount, CNY amount and rate are all returned as null by this type.
        return null;
    }

    @Override
    public BigDecimal getPayAmountCNY() {
        return null;
    }

    @Override
    public BigDecimal getRate(TransactionOrder txn) {
        return null;
    }

    // 以字段名为键收集所有非空字段，用于验签
    private Map<String, String> getFieldMap() {
        Map<String, String> fieldMap = new HashMap<>();
        try {
            // getDeclaredFields lists only this class's own fields, Signature included. Each of
            // them is a String, so the cast on put holds.
            Field[] fields = getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(this);
                if (value != null) {
                    fieldMap.put(field.getName(), (String) value);
                }
            }
        } catch (IllegalAccessException e) {
        }

        return fieldMap;
    }

    private String getPropertyPath(CurrencyType currency) {
        String dir = UnionpayNotify.securityDir;
        // Any currency other than NZD, null included, selects the AUD file.
        String file = currency == CurrencyType.NZD
                ? "security.nzd.properties"
                : "security.aud.properties";
        // The parts are joined with no separator, so the directory needs a trailing one. For
        // example, "/etc/unionpay/" gives "/etc/unionpay/security.nzd.properties".
        return dir + file;
    }

    private String Version; //业务版本号
    private String InstuId;
    private String AcqCode;
    private String MerId;
    private String MerOrderNo; //商户订单号
    private String TranDate; //商户订单日期
    private String TranTime; //商户订单时间
    private String OrderAmt;
    private String TranType;
    private String ProductType;
    private String BusiType;
    private String CurryNo;
    private String OrderStatus;
    private String SplitType;
    private String SplitMethod;
    private String MerSplitMsg;
    private String AcqSeqId; //转接后系统跟踪号
    private String AcqDate; //转接后收单方日期
    private String ChannelSeqId; //渠道交易流水号
    private String ChannelDate; //渠道交易日期
    private String ChannelTime; //渠道交易时间
    private String BankInstNo;
    private String CommodityMsg;
    private String MerResv;
    private String TranReserved;
    private String CustomsReserved;
    private String CompleteDate; //订单完成日期
    private String CompleteTime; //订单完成时间
    private String Signature; //数字签名

}
