package net.misara.merchant.controller.payment.schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.misara.merchant.controller.ResponseBody;

/**
 * Answer to a create-transaction request. code and message come from ResponseBody; nonce names the
 * cached order, and signature is the HMAC of nonce followed by host_url.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class AuthResponse extends ResponseBody {

    private String nonce;
    private String host_url;
    private String signature;
    private String qr_code;
}
