/*
 * Express query response: ResponseBody plus the ExpressInfo, with accessors from Lombok @Data.
 */
package net.misara.merchant.controller.express.resonsebody;

import lombok.Data;
import net.misara.common.model.ExpressInfo;
import net.misara.merchant.controller.ResponseBody;

@Data
public class ResponseExpressBody extends ResponseBody {

    public ExpressInfo express;

}
