/*
 * Keeps the app's own-coupon routes under /org/coupons mapped, and every handler answers with the
 * APP_API_DEPRECATED result map under HTTP 200 without using its parameters. Only Spring's routing
 * and binding still act on a request, so a missing required query parameter can reject a call
 * before the deprecated answer is produced.
 */
package net.misara.merchant.controller.app.coupon.my;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.app.coupon.my.request.GetUsedExpiredCouponsReq;
import net.misara.merchant.controller.app.coupon.my.request.GetValidCouponsReq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/org/coupons")
public class AppMyCouponController {
    private static final Logger log = LoggerFactory.getLogger(AppMyCouponController.class);

    /**
     * Spring resolves the path without a leading slash the same way as with one, giving
     * /org/coupons/categories.
     */
    @GetMapping("categories")
    public ResponseEntity<?> getAllCategories(HttpServletRequest request) {
        return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_API_DEPRECATED).toJavaMap());
    }

    /**
     * If page or limit is missing, Spring rejects the request before this body runs; category_name
     * defaults to "hot". None of them changes the answer.
     */
    @GetMapping("/mixed_coupons")
    public ResponseEntity<?> getMixedCoupons(HttpServletRequest httpServletRequest,
                                             @RequestParam(value = "category_name", defaultValue = "hot") String categoryName,
                                             @RequestParam(value = "page", required = true) Integer pageIndex,
                                             @RequestParam(value = "limit", required = true) Integer pageSize) {
        return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_API_DEPRECATED).toJavaMap());
    }

    /**
     * The empty path maps to /org/coupons itself.
     */
    @GetMapping("")
    public ResponseEntity<?> getValidCoupons(GetValidCouponsReq request) {
        return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_API_DEPRECATED).toJavaMap());
    }

    /**
     * The literal "take" segment makes this route more specific than /{walletId}/{amount:.+}, so
     * /org/coupons/take/w1 lands here instead of being read with walletId "take".
     */
    @GetMapping("/take/{walletId}")
    public ResponseEntity<?> takeCouponsOfWalletId(@PathVariable("walletId") String walletId) {
        return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_API_DEPRECATED).toJavaMap());
    }

    @GetMapping("/take")
    public ResponseEntity<?> takeAllCoupons() {
        return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_API_DEPRECATED).toJavaMap());
    }

    @GetMapping("/used_or_expired")
    public ResponseEntity<?> getUsedExpiredCoupons(GetUsedExpiredCouponsReq request) {
        return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_API_DEPRECATED).toJavaMap());
    }

    /**
     * The .+ pattern keeps the dot, so /org/coupons/w1/12.50 binds amount to "12.50" and does not
     * treat ".50" as a file extension.
     */
    @GetMapping("/{walletId}/{amount:.+}")
    public ResponseEntity<?> getValidCouponsByWallet(@PathVariable("walletId") String walletId,
                                                            @PathVariable("amount") String amount,
                                                            HttpServletRequest request) {
        return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_API_DEPRECATED).toJavaMap());
    }
}
