package net.misara.merchant.controller.app.coupon.my.request;

import lombok.Data;

/**
 * Query of the retired valid coupon list; the endpoint answers APP_API_DEPRECATED and reads no
 * field.
 */
@Data
public class GetValidCouponsReq {
}
