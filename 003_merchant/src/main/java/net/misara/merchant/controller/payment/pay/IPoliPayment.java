/*
 * Empty interface: it declares no methods, so implementing it requires nothing.
 */
package net.misara.merchant.controller.payment.pay;

public interface IPoliPayment {

}
