package net.misara.merchant.controller.invoice.request;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class RequestResendByEmailBody extends RequestBody {

    // invoice id
    private String id;

    // the address the invoice goes to instead of its stored contact email
    private String email;
}
