/*
 * Declares an empty type with no fields, constructors or methods of its own.
 */
package net.misara.merchant.controller.payment.pay.impl.bnz;

public class ResponseBNZBody {

}
