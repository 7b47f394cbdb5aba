/*
 * Bundles an entity id, its lock entity type, optimistic lock version and the untyped entity;
 * Lombok generates accessors and an all-arguments constructor.
 */
package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;

import net.misara.common.domain.LockEntityName;

@Data
@AllArgsConstructor
public class DbLock {

    private Integer entityId;
    private LockEntityName entityType;
    private Integer optimisticLockVersion;
    private Object entity;

}
