package net.misara.merchant.model;

import lombok.Data;
import net.misara.common.domain.AppType;
import net.misara.common.domain.PermissionCode;
import net.misara.common.model.EntityBase;

/**
 * An entity with an optimistic-lock version (see LockMapper) and the audit fields that
 * TxnContext.setSystemFields stamps.
 */
@Data
public class LockableEntityBase extends EntityBase {

    private Integer version;
    private AppType updateApp;
    private PermissionCode updateSvc;
    private String updateUser;

}
