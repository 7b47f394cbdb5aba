/*
 * Serializable holder for one help item under a category id; Lombok generates accessors,
 * equals/hashCode, both constructors and a builder.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AppHelpItemDO implements Serializable {

    private int id;

    private int categoryId;

    private String titleCn;

    private String titleEn;

    private String contentCn;

    private String contentEn;

    private String contentUrl;

    private String tags;

    private int queue;

    private boolean enabled;

    /**
     * Timestamps stay plain strings, so nothing here parses or checks their format.
     */
    private String created;

    private String updated;
}
