package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * promotion category
 * category can be sub category as well
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class AppPromoCategoryDO {
    /**
     * Primitive int and boolean fields default to 0 and false when the builder or the no-args
     * constructor leaves them unset.
     */
    private int id;
    private String code;
    private String name;
    private int queue; // use to for sorting
    private int level; // use for sub category
    private String imageSelected;
    private String imageUnselected;
    private String backgroundImage;
    private boolean enabled;
    private String subCategories; //convenient way to get sub categories codes that belongs to super category
}
