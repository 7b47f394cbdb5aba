/*
 * Links an item to a topic by numeric ids, with Lombok generating accessors, a builder, both
 * constructors and field-wise equality.
 */
package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AppTopicItemDO {

    @Getter
    @Setter
    private int id;

    @Getter
    @Setter
    private int topicId;

    @Getter
    @Setter
    private int itemType;

    @Getter
    @Setter
    private int itemId;

    /**
     * Boxed, unlike the int fields, so it may be null when unset.
     */
    @Getter
    @Setter
    private Integer queue;

}
