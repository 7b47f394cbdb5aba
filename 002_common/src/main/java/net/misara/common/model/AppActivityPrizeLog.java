/*
 * Records which prize of which activity a user got, with createdOn kept as text.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppActivityPrizeLog implements Serializable {
    private Integer activityId;
    private Integer prizeId;
    private String userId;
    private String createdOn;
}
