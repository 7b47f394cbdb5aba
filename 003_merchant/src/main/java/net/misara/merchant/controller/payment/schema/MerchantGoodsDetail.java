package net.misara.merchant.controller.payment.schema;

/**
 * Parse target for a request's goods_detail JSON. AuthRequest only checks that the text parses to
 * an object, so no member is read.
 */
public class MerchantGoodsDetail {
}
