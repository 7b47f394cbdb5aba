package net.misara.merchant.controller.organisation.responsebody;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class ResponseQueryTxnBody extends ResponseBody {

    // transaction status name, with "paid" for success
    private String status;
}
