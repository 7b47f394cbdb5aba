/*
 * Empty type with no fields; the express query takes request parameters instead.
 */
package net.misara.merchant.controller.express.requestbody;

public class RequestQueryExpressBody {
}
