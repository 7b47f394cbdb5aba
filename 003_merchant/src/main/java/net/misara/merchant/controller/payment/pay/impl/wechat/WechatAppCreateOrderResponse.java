package net.misara.merchant.controller.payment.pay.impl.wechat;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.misara.common.domain.CurrencyType;
import net.misara.common.util.WXAppField;
import net.misara.merchant.common.utils.MD5Sign;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;

/**
 * Client-side payment parameters for an APP or JSAPI order. generateSign signs the fields declared
 * here with MD5Sign (packageValue under the name "package"), which reads them by reflection from
 * another class, so they are public. response must still be null when signing, so it is set after.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class WechatAppCreateOrderResponse extends ResponseBody implements IUnifiedOrderResponse {

    public String appid;
    public String partnerid;
    public String prepayid;
    public String noncestr;
    @WXAppField(name = "package")
    public String packageValue;
    public String timestamp;
    public String sign;
    public WechatUnifiedOrderResponse response;

    @Override
    public Object getResponse() {
        return response;
    }

    @Override
    public void setMD5Data(String MD5Data) {
        this.sign = MD5Data;
    }

    /**
     * MD5 sign with privateKey, the WeChat API key; currency and currencyAdditional are not used.
     */
    @Override
    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional) {
        return MD5Sign.countMD5(this, privateKey, SignKeyName());
    }

    @Override
    public String SignKeyName() {
        return "sign";
    }

    /**
     * The APP flow has no QR code or URL.
     */
    @Override
    public String getQrCodeUrl() {
        return null;
    }

    @Override
    public String getQrCode() {
        return null;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public String getTradeType() {
        return response == null ? null : response.getTrade_type();
    }

    /**
     * The error code is the inherited ResponseBody code.
     */
    @Override
    public Integer getErrorCode() {
        return super.getCode();
    }
}
