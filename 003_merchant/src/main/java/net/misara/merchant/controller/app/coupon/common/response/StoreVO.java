package net.misara.merchant.controller.app.coupon.common.response;

import java.util.List;

import lombok.Data;
import net.misara.merchant.model.BusinessOpeningHour;

/**
 * The store that accepts a pre-coupon.
 */
@Data
public class StoreVO {

    private String title;

    private String address;

    private String phone;

    private String tags;

    // "open-close", or the single time that is known
    private String time;

    private String payment;

    private String description;

    private List<BusinessPic> pics;

    private List<BusinessOpeningHour> openingHours;

    @Data
    public static class BusinessPic {

        private String pic;

        private String title;

        private String description;
    }
}
