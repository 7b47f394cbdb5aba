/*
 * Serializable data holder pairing a user id with a business id; Lombok generates accessors,
 * equals, hashCode, toString, a builder and both constructors.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The AppCartDO class.
 *
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AppCartDO implements Serializable {

    private int id;
    private String userId;
    private int businessId;
    private String createdOn;
}
