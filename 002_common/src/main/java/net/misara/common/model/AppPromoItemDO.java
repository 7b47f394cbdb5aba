package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

/**
 * A row of d_app_promo_items. Some queries add code, the item's category codes joined by
 * commas.
 */
@Data
public class AppPromoItemDO implements Serializable {
    private Integer id;
    private Integer itemId;
    private Integer type;
    private String code;
    private String city;
    private String area;
    private String images;
    private String tips;
    private Integer likes;
    private Integer queue;
    private Boolean enabled;
}
