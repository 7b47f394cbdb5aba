/*
 * Plain data holder for one Payease order record; Lombok's @Data generates its getters, setters,
 * equals, hashCode and toString.
 */
package net.misara.merchant.controller.payment.schema.payease;

import lombok.Data;

@Data
public class PayeaseOrder {

    private String orderindex;
    private String oid;
    private String pmode;
    private int pstatus;
    private String pstring;
    private String amount;
    private int moneytype;
    private int isvirement;
    private String sign;
    private String cbprmbamount;
    private String cbptransamount;
    private String cbpexchangerate;
    private String cbptranstime;

}
