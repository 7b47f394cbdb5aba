/*
 * Carries the state of one transaction (app type, service code, login, clock and DB lock) and
 * copies the audit fields from it onto entities.
 */
package net.misara.merchant.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import net.misara.common.domain.AppType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PermissionCode;
import net.misara.common.model.DbLock;

@Data
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class TxnContext {
    AppType appType;
    PermissionCode serviceCode;
    LoginContext loginContext;

    TxnClock clock;
    DbLock dbLock;

    /**
     * Throws NullPointerException unless loginContext and clock are set; every call sets updated
     * to the clock's date, while created is set only when isCreated is true.
     */
    public void setSystemFields(LockableEntityBase entity, boolean isCreated) {
        entity.setUpdateApp(getAppType());
        entity.setUpdateSvc(getServiceCode());
        entity.setUpdateUser(getLoginContext().getUserId());
        entity.setUpdated(getClock().getTransactionDate());
        if (isCreated) {
            entity.setCreated(getClock().getTransactionDate());
        }
    }
}
