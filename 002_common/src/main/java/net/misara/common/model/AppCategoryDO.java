/*
 * Plain serializable data holder for a category record; Lombok generates accessors, equals,
 * hashCode, toString, a builder, and no-argument and all-field constructors.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppCategoryDO implements Serializable {
    /**
     * Every field is a reference type, so any field the builder skips stays null.
     */
    private Integer id;

    private String code;

    private String name;

    private Integer queue;

    private Integer level;

    private Boolean enabled;

    private String imageSelected;

    private String imageUnselected;

    private String imageNoPromoSelected;

    private String imageNoPromoUnselected;

    private String tags;

    private Integer parentId;

    private String backgroundImage;
}
