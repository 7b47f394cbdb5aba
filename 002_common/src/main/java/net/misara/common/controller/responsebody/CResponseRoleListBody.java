/*
 * Response listing roles, each with its id, its name and a Boolean for each PermissionCode.
 */
package net.misara.common.controller.responsebody;

import java.util.List;
import java.util.Map;

import lombok.Data;
import net.misara.common.controller.ResponseBody;
import net.misara.common.domain.PermissionCode;

@Data
public class CResponseRoleListBody extends ResponseBody {

    private List<PermissionData> roles;

    @Data
    public static class PermissionData {
        private int id;
        private String name;
        /**
         * Holds a Boolean for each PermissionCode key; looking up a code with no entry returns
         * null.
         */
        private Map<PermissionCode, Boolean> permissions;
    }
}
