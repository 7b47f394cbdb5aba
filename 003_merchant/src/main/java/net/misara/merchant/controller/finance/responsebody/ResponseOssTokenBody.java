package net.misara.merchant.controller.finance.responsebody;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

/**
 * The values a client needs for a direct upload to the object store.
 */
@Data
public class ResponseOssTokenBody extends ResponseBody {

    private String accessid;

    // Base64 of the signed post policy
    private String policy;

    private String signature;

    private String dir;

    private String host;

    // epoch seconds
    private String expire;
}
