/*
 * Order-creation reply that also inherits request signing, and exposes QR code, URL, trade type
 * and error code.
 */
package net.misara.merchant.controller.payment.pay;

public interface IUnifiedOrderResponse extends IRequestPayData{

    Object getResponse();

    String getQrCodeUrl();

    String getQrCode();

    String getUrl();

    String getTradeType();

    Integer getErrorCode();
}
