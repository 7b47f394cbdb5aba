/*
 * Serializable record of one prize attached to an activity, holding its item reference, validity
 * window, prompt texts and audit times.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.joda.time.DateTime;

/**
 * Lombok generates accessors, equals, hashCode, toString, a builder and both constructors;
 * all-args parameters follow field declaration order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppActivityPrize implements Serializable {

    Integer id;
    Integer activityId;
    Integer itemType;

    Integer itemId;

    String imageUrl;

    DateTime validFrom;

    DateTime validTo;

    Integer number;

    String promptTitle;
    String promptContent;
    String promptActionText;
    String promptAction;

    Boolean enabled;

    DateTime createdOn;
    DateTime modifiedOn;
}
