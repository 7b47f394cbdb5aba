package net.misara.merchant.controller.payment.pay.impl.alipay;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.misara.common.domain.CurrencyType;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;

/**
 * QR-code result of an Alipay pre-create. qr_code is a PNG data URI and qr_code_url the raw QR
 * content; both stay null when the pre-create failed.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class AlipayQrCodeCreateOrderResponse extends ResponseBody implements IUnifiedOrderResponse {

    private String qr_code_url;
    private String qr_code;

    /**
     * No gateway reply object is kept.
     */
    @Override
    public Object getResponse() {
        return null;
    }

    @Override
    public void setMD5Data(String MD5Data) {
    }

    /**
     * This response carries no signature of its own, so both sign methods return null.
     */
    @Override
    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional) {
        return null;
    }

    @Override
    public String SignKeyName() {
        return null;
    }

    @Override
    public String getQrCodeUrl() {
        return qr_code_url;
    }

    @Override
    public String getQrCode() {
        return qr_code;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public String getTradeType() {
        return null;
    }

    /**
     * The error code is the inherited ResponseBody code.
     */
    @Override
    public Integer getErrorCode() {
        return super.getCode();
    }
}
