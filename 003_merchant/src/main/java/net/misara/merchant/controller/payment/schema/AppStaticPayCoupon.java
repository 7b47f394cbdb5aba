/*
 * Carries a coupon id and coupon take id, built through Lombok's builder or constructors.
 */
package net.misara.merchant.controller.payment.schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
public class AppStaticPayCoupon {
    private Integer couponId;
    private Integer couponTakeId;
}
