/*
 * Holds one ticket entry as a plain mutable value, with Lombok generating accessors, a builder,
 * no-arg and all-arg constructors, and toString, and Serializable allowing instances to be
 * serialized.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code cover every field, so changing any field of an instance already stored in
 * a hash set or map breaks lookups.
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AppTicketEntryDO implements Serializable {

    @Getter
    @Setter
    private int id;

    @Getter
    @Setter
    private String title;

    @Getter
    @Setter
    private String subtitle;

    @Getter
    @Setter
    private String tag;

    @Getter
    @Setter
    private String icon;

    @Getter
    @Setter
    private String color0;

    @Getter
    @Setter
    private String color1;

    @Getter
    @Setter
    private String action;

    @Getter
    @Setter
    private int queue;

    @Getter
    @Setter
    private boolean enabled;

    /**
     * The creation time is a String, so this class does no date parsing.
     */
    @Getter
    @Setter
    private String created;
}
