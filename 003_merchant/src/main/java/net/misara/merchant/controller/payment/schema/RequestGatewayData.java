/*
 * A Spring component with Lombok accessors that carries the caller's identity, bank, payment
 * organisation and payer or payee details for a gateway payment request.
 */
package net.misara.merchant.controller.payment.schema;

import lombok.Data;

import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Component
@Data
public class RequestGatewayData extends RequestBody {

    private String nonce;

    private String bankId;

    private String idNumber;

    private String idName;

    private String wechatCode;

    private String userAgent;

    private Integer payOrgId;

    private String payAccountId;

    private String payerName;

    private String payeeName;

    @Override
    public boolean checkData() {
        return false;
    }
}
