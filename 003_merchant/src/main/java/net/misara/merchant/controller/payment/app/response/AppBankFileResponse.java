package net.misara.merchant.controller.payment.app.response;

import java.util.List;

import lombok.Data;
import net.misara.common.controller.ResponseBody;

/**
 * A direct-debit bank file: a head line, one body line per order and a tail line.
 */
@Data
public class AppBankFileResponse extends ResponseBody {

    private String fileName;

    private String head;

    private List<String> body;

    private String tail;

    // the whole file as CRLF-joined text
    private String data;
}
