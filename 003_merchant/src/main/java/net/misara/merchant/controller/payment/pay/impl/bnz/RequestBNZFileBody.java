package net.misara.merchant.controller.payment.pay.impl.bnz;

import lombok.Data;

@Data
public class RequestBNZFileBody {

    private String account;

    private String password;

    /**
     * path of the bank report file; replaced by the file's content once read
     */
    private String resultBody;
}
