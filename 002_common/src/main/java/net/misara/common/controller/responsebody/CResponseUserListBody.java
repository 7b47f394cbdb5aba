/*
 * Response listing users, each with its ids, its role, its organisation, three boolean flags and a
 * list of wallet strings.
 */
package net.misara.common.controller.responsebody;

import java.util.List;

import lombok.Data;
import net.misara.common.controller.ResponseBody;

@Data
public class CResponseUserListBody extends ResponseBody {

    private List<User> userList;

    @Data
    public static class User {
        private String userId;
        private String email;
        private String userName;
        private int roleId;
        private int organisationId;
        /**
         * For these primitive booleans, Lombok names the getters isOnlinestore, isActivate and
         * isDisabled rather than using the get prefix.
         */
        private boolean onlinestore;
        private boolean activate;
        private boolean disabled;
        private List<String> wallets;
    }
}
