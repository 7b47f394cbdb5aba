/*
 * Adapts a WeChat QR-code order result to IUnifiedOrderResponse, exposing the trade type, QR code
 * URL and QR code. It takes the error code from the inherited ResponseBody code. The signing
 * methods and getUrl return null, and setMD5Data stores nothing.
 */
package net.misara.merchant.controller.payment.pay.impl.wechat;

import lombok.Data;
import net.misara.common.domain.CurrencyType;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;

@Data
public class WechatQrCodeCreateOrderResponse extends ResponseBody implements IUnifiedOrderResponse {

    private WechatUnifiedOrderResponse response;
    private String trade_type;
    private String qr_code_url;
    private String qr_code;

    @Override
    public Object getResponse() {
        // Returns the wrapped WechatUnifiedOrderResponse typed as Object.
        return response;
    }

    @Override
    public void setMD5Data(String MD5Data) {
    }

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
        return trade_type;
    }

    @Override
    public Integer getErrorCode() {
        // Reuses ResponseBody's code as the error code.
        return super.getCode();
    }
}
