/*
 * Declares permission checks for organisation users. hasPermission checks a PermissionCode against
 * a user object, a PermissionLevel or a user ID, and hasWalletPermission adds a wallet code to
 * that check. getPermissionInfo and hasPermissionEx work with a PermissionEnum instead.
 */
package net.misara.merchant.service;

import net.misara.common.config.PermissionConfig;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.PermissionEnum;
import net.misara.common.domain.PermissionInfo;
import net.misara.common.domain.PermissionLevel;
import net.misara.common.domain.PermissionType;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;

public interface IPermissionModule {

    boolean hasPermission(OrgUser user, PermissionCode permission);

    boolean hasPermission(PermissionLevel perm, PermissionCode permission);

    boolean hasPermission(String userId, PermissionCode permission);

    /**
     * get permission config
     * @return
     */
    PermissionConfig getPermissionCnf();

    boolean hasWalletPermission(String userId, String wallet, PermissionCode permission);

    /**
     * Takes no PermissionCode, only a user ID and a wallet.
     */
    boolean hasWalletAssign2User(String userId, String wallet);

    PermissionInfo getPermissionInfo(PermissionType perm, PermissionEnum permEnum);

    PermissionInfo getPermissionInfo(OrgUser user, PermissionEnum permEnum);

    /**
     * The organisation is identified by an int ID here, while hasPermission identifies a user by a
     * String ID.
     */
    PermissionInfo getPermissionInfo(int orgID, PermissionEnum permEnum);

    PermissionInfo getPermissionInfo(Organisation organisation, PermissionEnum permEnum);

    /**
     * Each Ex variant returns a boolean for the same arguments as a getPermissionInfo overload.
     * There is no PermissionType overload.
     */
    boolean hasPermissionEx(OrgUser user, PermissionEnum permEnum);

    boolean hasPermissionEx(int orgID, PermissionEnum permEnum);

    boolean hasPermissionEx(Organisation organisation, PermissionEnum permEnum);
}
