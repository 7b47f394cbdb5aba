/*
 * Response carrying jwt, userId and the individual flag in addition to the fields of ResponseBody.
 */
package net.misara.common.controller.responsebody;

import lombok.Data;
import net.misara.common.controller.ResponseBody;

@Data
public class CResponseLoginBody extends ResponseBody {
    private String jwt;
    private String userId;
    private boolean individual;
}
