/*
 * Response body for the barcode API, adding the order id of the payment.
 */
package net.misara.merchant.controller.barcode;

import lombok.Data;

import net.misara.merchant.controller.ResponseBody;

@Data
public class BarcodeApiResponse  extends ResponseBody {

    private String order_id;

}
