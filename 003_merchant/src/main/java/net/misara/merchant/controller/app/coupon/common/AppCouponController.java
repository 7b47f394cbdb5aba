/*
 * Keeps the coupon list and single-coupon GET routes mapped, but answers both with the
 * APP_API_DEPRECATED result map under HTTP 200 and never reads the bound request object, the id or
 * the servlet request.
 */
package net.misara.merchant.controller.app.coupon.common;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.app.coupon.common.request.GetCouponsReq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AppCouponController {
    private static final Logger log = LoggerFactory.getLogger(AppCouponController.class);

    @GetMapping("/coupons")
    public ResponseEntity<?> getCoupons(GetCouponsReq request, HttpServletRequest httpServletRequest) {
        return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_API_DEPRECATED).toJavaMap());
    }

    /**
     * The id must still convert to an Integer for Spring to reach this handler, even though its
     * value is ignored.
     */
    @GetMapping("/coupons/{id}")
    public ResponseEntity<?> getCouponById(@PathVariable("id") Integer id, HttpServletRequest httpServletRequest) {
        return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_API_DEPRECATED).toJavaMap());
    }


}
