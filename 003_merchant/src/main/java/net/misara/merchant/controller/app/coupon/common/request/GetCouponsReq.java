package net.misara.merchant.controller.app.coupon.common.request;

import lombok.Data;

/**
 * Query of the retired coupon list; the endpoint answers APP_API_DEPRECATED and reads no field.
 */
@Data
public class GetCouponsReq {
}
