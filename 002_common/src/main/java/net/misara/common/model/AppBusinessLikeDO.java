/*
 * Plain data holder pairing a user id with a business id; Lombok generates accessors, a builder
 * and constructors.
 */
package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * AppBusinessLikeDO
 *
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AppBusinessLikeDO {

    private int id;
    private String userId;
    private int businessId;
    /**
     * Kept as a String, so this class does no date parsing or format checks.
     */
    private String createdOn;
}
