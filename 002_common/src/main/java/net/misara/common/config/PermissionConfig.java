/*
 * Binds a permission switch and five per-role maps from permission code to an allowed flag, and
 * getCnf picks the map matching a PermissionLevel.
 */
package net.misara.common.config;

import java.util.Map;

import lombok.Data;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.PermissionLevel;

@Data
public class PermissionConfig {
    private Boolean enable;
    private Map<PermissionCode, Boolean> admin;
    private Map<PermissionCode, Boolean> manager;
    private Map<PermissionCode, Boolean> developer;
    private Map<PermissionCode, Boolean> accountant;
    private Map<PermissionCode, Boolean> sales;
    
    /**
     * Returns the field for the level; null when that map was never set or the level matches none
     * of the five cases, and a null level throws NullPointerException.
     */
    public Map<PermissionCode, Boolean> getCnf(PermissionLevel level){
        Map<PermissionCode, Boolean> perLevel = null;
        switch(level){
            case ADMIN:perLevel = admin;break;
            case MANAGER:perLevel = manager;break;
            case DEVELOPER:perLevel = developer;break;
            case ACCOUNTANT:perLevel = accountant;break;
            case SALES:perLevel = sales;break; 
        }
        return perLevel;
    }
}
