/*
 * Field-less Lombok data type, held in BNZResponsePayData's bnzTransactionData field.
 */
package net.misara.merchant.controller.payment.notify.impl.bnz;

import lombok.Data;

@Data
public class BNZTransactionData {

}
