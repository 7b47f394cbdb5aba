/*
 * Picks the callback URL for a virtual-goods category and also returns one unified order callback.
 * Each URL is read once from its app.voucher.* or app.order.* Spring property when the bean is
 * created.
 */
package net.misara.merchant.service;

import net.misara.common.domain.VirtualGoodsEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AppVoucherService {

    private static final Logger log = LoggerFactory.getLogger(AppVoucherService.class);

    @Value("${app.voucher.movie.callback}")
    private String APP_VOUCHER_MOVIE_CALLBACK;

    @Value("${app.voucher.epay.callback}")
    private String APP_VOUCHER_EPAY_CALLBACK;

    @Value("${app.voucher.ticket.callback}")
    private String APP_VOUCHER_TICKET_CALLBACK;

    @Value("${app.voucher.giftcard.callback}")
    private String APP_VOUCHER_GIFT_CARD_CALLBACK;

    @Value("${app.voucher.claw_crane.callback}")
    private String APP_VOUCHER_CLAW_CRANE_CALLBACK;


    @Value("${app.order.unified.callback}")
    private String APP_ORDER_UNIFIED_CALLBACK;


    /**
     * Each branch compares the enum's code with equals, so a null category matches nothing. Null
     * and any code not listed both return null, and callers must handle that.
     */
    public String getAppVoucherCallbackUrl(Integer category) {
        if (VirtualGoodsEnum.DIGITAL_CODE.getCode().equals(category)) {
            return APP_VOUCHER_EPAY_CALLBACK;
        } else if (VirtualGoodsEnum.TICKET.getCode().equals(category)
                || VirtualGoodsEnum.MALL.getCode().equals(category)
                || VirtualGoodsEnum.INSURANCE.getCode().equals(category)) {
            // Ticket, mall and insurance categories all use the same ticket callback URL.
            return APP_VOUCHER_TICKET_CALLBACK;
        } else if (VirtualGoodsEnum.MOVIE_VOUCHER.getCode().equals(category)) {
            return APP_VOUCHER_MOVIE_CALLBACK;
        } else if (VirtualGoodsEnum.GIFT_CARD.getCode().equals(category)) {
            return APP_VOUCHER_GIFT_CARD_CALLBACK;
        } else if (VirtualGoodsEnum.CLAW_CRANE.getCode().equals(category)) {
            return APP_VOUCHER_CLAW_CRANE_CALLBACK;
        }

        return null;
    }

    /**
     * Returns the configured unified order callback whatever the category.
     */
    public String getUnifiedOrderCallbackUrl() {
        return APP_ORDER_UNIFIED_CALLBACK;
    }

}
