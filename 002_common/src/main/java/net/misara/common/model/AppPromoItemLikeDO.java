package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * data object for storing the likes for a promo item
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class AppPromoItemLikeDO {
    private int id;
    private String userId;
    /**
     * An unset promoItemId reads as 0, since a primitive int cannot be null.
     */
    private int promoItemId;
    private String created;
}
