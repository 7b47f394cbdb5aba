/*
 * Returns the url the app opens to carry out a top-up.
 */
package net.misara.merchant.controller.payment.app.response;

import lombok.Data;
import net.misara.common.controller.ResponseBody;

@Data
public class AppTopUpResponse extends ResponseBody {

    private String url;
}
