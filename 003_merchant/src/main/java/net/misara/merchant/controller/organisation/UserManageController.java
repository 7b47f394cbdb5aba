/*
 * Exposes REST endpoints under /org that let a logged-in organisation user add, modify, disable,
 * rename and delete sub-users. It also lists users and role permissions, resends activation mail,
 * stores notification preferences and pushes messages. Most handlers read the caller from
 * LoginContextHolder and load the caller's OrgUser. They then run a chain of early-return checks,
 * each setting a ResCode and HTTP status, before any write is made. Role rank is compared by
 * number: a smaller role id or enum ordinal ranks higher, and a caller may only act on roles
 * strictly below its own. Wallet and organisation membership are checked through the organisation
 * module, while storage, tokens and mail go through the other injected modules.
 */
package net.misara.merchant.controller.organisation;

import com.google.gson.Gson;

import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.misara.common.config.PermissionConfig;
import net.misara.common.controller.requestbody.CRequestAddUserBody;
import net.misara.common.controller.responsebody.CResponseRoleListBody;
import net.misara.common.controller.responsebody.CResponseUserListBody;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.OperationBehavior;
import net.misara.common.domain.OperationElement;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.PermissionLevel;
import net.misara.common.domain.ResCode;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestDisableUserBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestModifyUserBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestNotifyBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestPushMsgBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestResetPwdBody;
import net.misara.merchant.controller.organisation.responsebody.CResponseAddUserBody;
import net.misara.merchant.controller.organisation.responsebody.CResponseNotifyBody;
import net.misara.merchant.controller.organisation.responsebody.CResponseRemUserBody;
import net.misara.merchant.controller.organisation.responsebody.CResponseResetPwdBody;
import net.misara.merchant.model.NotifySetting;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.service.IEmailModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.INotificationModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.IUserDataModule;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no per-request state besides the injected modules and one configuration string, so each
 * request is decided only from its body, path and login context.
 */
@RestController
@RequestMapping("/org")
public class UserManageController {

    @Autowired
    private IUserDataModule userDataModule;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private IPermissionModule permissionModule;

    @Autowired
    private IEmailModule mailModule;

    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    @Autowired
    private INotificationModule notificationModule;

    /**
     * Front-end address read from the resetpwd.frontend.url property; it is passed unchanged to
     * reqInviteUser when an activation mail is resent.
     */
    @Value("${resetpwd.frontend.url}")
    private String resetPwdFrontendUrl;

    /**
     * Creates a sub-user in the caller's organisation and binds it to the requested wallets.
     * Checks run in this order: body validation, non-empty wallets, USER_OPERATE permission,
     * caller record, valid target role, target role strictly lower, unused email, then every
     * wallet owned by the caller. The first failing check decides the code and HTTP status.
     */
    @RequestMapping(value = "/users", method = RequestMethod.POST)
    public ResponseEntity<?> addUser(@RequestBody CRequestAddUserBody params) throws Exception {
        LoginContext context = LoginContextHolder.getContext();

        CResponseAddUserBody responseBody = new CResponseAddUserBody();

        // Validation failures answer 200 with FAIL_CHECK_DATA, unlike the role failures below,
        // which answer 403.
        if (!params.checkData()) {
            responseBody.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.OK);
        }

        /*
         *  (1) wallets不能为空，每个子用户都必须关联到一个商户
         *  (2) 当前用户必须有操作子用户的权限
         *  (3) 添加子用户的角色权限，必须比自己角色等级低，不能平起平坐
         *  (4) 子用户关联的商户，必须是当前用户所关联的所有商户中的 一个或者多个
         */

        if (params.getWallets() == null || params.getWallets().size() <= 0) {
            responseBody.setCode(ResCode.WALLET_NOT_EXIST);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.OK);
        }

        // The permission check runs before the caller's record is loaded; a denied caller gets 200
        // with FAIL_NO_PERMISSION here, not 403.
        if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.USER_OPERATE)) {

            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);

            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.OK);
        }

        OrgUser user = userDataModule.getOrgUser(context.getUserId());
        // A login context whose user id has no OrgUser record is answered as a token error with
        // 401.
        if (user == null) {

            responseBody.setCode(ResCode.TOKEN_ERROR);

            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.UNAUTHORIZED);
        }

        // getEnum maps the requested role id to a PermissionLevel; an id it cannot map gives null
        // and is refused with 403.
        PermissionLevel permissionLevel = PermissionLevel.getEnum(params.getRoleId());
        if (permissionLevel == null) {

            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);

            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // 老的不能操作年轻的
        if (user.getRoleId() >= permissionLevel.ordinal()) {

            // Reached when the requested role's ordinal is equal to or smaller than the caller's
            // role id. For example, a caller with role id 1 asking for role 1 or 0 lands here,
            // while asking for 2 passes.
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);

            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // An email that already resolves to an OrgUser is refused with FAIL_HAS_EMAIL before
        // anything is created.
        if (userDataModule.getOrgUserByEmail(params.getEmail()) != null) {

            responseBody.setCode(ResCode.FAIL_HAS_EMAIL);

            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // 检测添加操作是否是自己的商户
        boolean boperate = true;
        // Every requested wallet must appear in the caller's wallet list, and the loop stops at
        // the first one that does not. For example, caller wallets [A, B] with request [A, C]
        // fails on C and ends in WALLET_NOT_THE_SAME. When the module returns null, the loop is
        // skipped and boperate keeps its initial true.
        List<String> userWalletList = organisationModule.getUserWalletList(user.getCode());
        if (userWalletList != null) {

            for (int i = 0; i < params.getWallets().size(); ++i) {
                String walletID = params.getWallets().get(i);
                if (!userWalletList.contains(walletID)) {
                    boperate = false;
                    break;
                }
            }
        }

        if (boperate) {

            // The new user is created in the caller's organisation. When the returned id is blank,
            // wallet binding and mail are skipped and no result code is set on the body.
            String newUserId = organisationModule.addOrgUser(user.getOrganisationId(), params.getUserName(), params.getEmail(), params.getRoleId());

            if (StringUtils.isNotBlank(newUserId)) {

                // Binding needs the id returned by addOrgUser, so it can only follow creation.
                organisationModule.bindWalletListWithUser(newUserId, params.getWallets());

                // 获取默认的管理员用户
                String userAdminCode = organisationModule.getOrgAdminIDById(user.getOrganisationId());
                // The organisation's admin is mailed only when that admin's record exists and some
                // NotifySetting is stored for it; the individual flags in that setting are not
                // read here.
                OrgUser orgAdminUser = userDataModule.getOrgUser(userAdminCode);
                if (orgAdminUser != null) {
                    NotifySetting setting = userDataModule.getNotify(userAdminCode);
                    if (setting != null) {
                        mailModule.sendNotifyEmail(orgAdminUser.getEmail(), OperationElement.USER, params.getEmail(), OperationBehavior.CREATED, user.getEmail());
                    }
                }

                responseBody.setCode(ResCode.SUCCESS);
            }

        } else {
            responseBody.setCode(ResCode.WALLET_NOT_THE_SAME);
        }

       return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.OK);
    }

    /**
     * Changes another user's role, optionally its name, and replaces its wallet binding. Besides
     * the add rules, the target must exist, currently rank strictly below the caller and share the
     * caller's organisation. A non-admin caller must also share the target's wallets.
     */
    @RequestMapping(value = "/users/{id}", method = RequestMethod.PUT)
    public ResponseEntity<?> modifyUser(@PathVariable("id") String userId, @RequestBody CRequestModifyUserBody params) {
        LoginContext context = LoginContextHolder.getContext();

        CResponseAddUserBody responseBody = new CResponseAddUserBody();

        /**
         *  (1) wallets不能为空，每个子用户都必须关联到一个商户
         *  (2) 当前用户必须有操作子用户的权限
         *  (3) 被修改子用户的角色权限，必须比自己角色等级低，不能平起平坐
         *  (4) 被修改子用户关联的商户，必须是当前用户所关联的所有商户中的 一个或者多个
         *  (5) 被修改的用户，必须是当前用户 同一个 组织
         *  (6) 非管理员时，被修改子用户关联的商户，必须等于 当前用户下的商户
         */

        // 禁止自己修改自己角色
        if (userId.equals(context.getUserId())) {
            // Self-edit is refused before anything is loaded, so a caller can never change its own
            // role through this path.
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        if (params.getWallets() == null || params.getWallets().size() <= 0) {
            responseBody.setCode(ResCode.WALLET_NOT_EXIST);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.OK);
        }
        // Step1 当前用户是否有权限只做"更新"
        if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.USER_OPERATE)) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // Step2 当前用户是否为非法用户
        OrgUser user = userDataModule.getOrgUser(context.getUserId());
        if (user == null) {
            responseBody.setCode(ResCode.TOKEN_ERROR);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.UNAUTHORIZED);
        }

        // Step3 查看被修改的用户ID的真实信息
        OrgUser otherUser = userDataModule.getOrgUser(userId);
        // An unknown target id is answered as a permission failure with 403, not as not-found.
        if (otherUser == null) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // Step4 当前用户是否有权限修改比自己低一级的用户
        if (user.getRoleId() >= otherUser.getRoleId()) {
            // This compares against the target's current role; the new role is checked separately
            // below, so both the old and the new role must rank below the caller.
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // Step5 修改用户的新角色等级
        PermissionLevel permissionLevel = PermissionLevel.getEnum(params.getRoleId());
        if (permissionLevel == null) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }
        // 老的不能操作年轻
        if (user.getRoleId() >= permissionLevel.ordinal()) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }
        // 是否为同一组织
        if (otherUser.getOrganisationId() != user.getOrganisationId()) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }
        // 是否为同一商户
        if (user.getRoleId() != PermissionLevel.ADMIN.ordinal() && !organisationModule.theSameWallet(user, otherUser)) {
            responseBody.setCode(ResCode.WALLET_NOT_THE_SAME);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        boolean boperate = true;
        // 检测当前用户的【商户们】
        List<String> userWalletList = organisationModule.getUserWalletList(user.getCode());
        if (userWalletList != null) {
            for (int i = 0; i < params.getWallets().size(); ++i) {
                String walletID = params.getWallets().get(i);
                if (!userWalletList.contains(walletID)) {
                    boperate = false;
                    break;
                }
            }
        }
        if (boperate) {

            // Role, name and wallets are written by three separate module calls, in this order.
            userDataModule.updateUserRole(otherUser.getCode(), params.getRoleId());
            // A blank or null name leaves the stored name as it is.
            if( StringUtils.isNotBlank(params.getUserName())) {
               userDataModule.updateUserName(otherUser.getCode(), params.getUserName());
            }

            // 修改被操作的子用户关联的商户
            organisationModule.bindWalletListWithUser(otherUser.getCode(), params.getWallets());

            responseBody.setCode(ResCode.SUCCESS);
        } else {
            // Returns 200 with WALLET_NOT_THE_SAME, the same status the fall-through path would
            // give.
            responseBody.setCode(ResCode.WALLET_NOT_THE_SAME);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.OK);
        }

        return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.OK);
    }

    /**
     * Sets or clears the disabled flag of another user. It applies the same self, permission,
     * rank, organisation and wallet rules as modifyUser, but the body carries no wallet list.
     */
    @RequestMapping(value = "/users/disabled/{id}", method = RequestMethod.PUT)
    public ResponseEntity<?> disabledUser(@PathVariable("id") String userId, @RequestBody CRequestDisableUserBody params) {
        LoginContext context = LoginContextHolder.getContext();

        CResponseAddUserBody responseBody = new CResponseAddUserBody();

        /**
         *  (1) 被操作子用户的角色权限，必须比自己角色等级低，不能平起平坐
         *  (2) 被修改的用户，必须是当前用户 同一个 组织
         *  (3) 非管理员时，被操作子用户关联的商户，必须等于 当前用户下的商户
         */
        // 禁止自己修改自己
        if (userId.equals(context.getUserId())) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // Step1 当前用户是否有权限只做"更新"
        if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.USER_OPERATE)) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // Step2 当前用户是否为非法用户
        OrgUser user = userDataModule.getOrgUser(context.getUserId());
        if (user == null) {
            responseBody.setCode(ResCode.TOKEN_ERROR);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.UNAUTHORIZED);
        }

        // Step3 查看被修改的用户ID的真实信息
        OrgUser otherUser = userDataModule.getOrgUser(userId);
        if (otherUser == null) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // 禁止老的修改年轻的（相同等级之间不能修改）
        if (user.getRoleId() >= otherUser.getRoleId()) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // 是否为同一组织
        if (otherUser.getOrganisationId() != user.getOrganisationId()) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }
        // 是否为同一商户
        if (user.getRoleId() != PermissionLevel.ADMIN.ordinal() && !organisationModule.theSameWallet(user, otherUser)) {
            responseBody.setCode(ResCode.WALLET_NOT_THE_SAME);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // The flag is written by the target's email, not its user code. Disabling also expires the
        // target's tokens at once and disables its online store; enabling only clears the flag and
        // leaves tokens and store untouched.
        userDataModule.updateDisabled(otherUser.getEmail(), params.isDisabled());
        if (params.isDisabled()) {
            noSqlServiceModule.disableUserTokenExpiredNow(otherUser.getCode());
            userDataModule.disableOnlineStore(otherUser.getCode());
        }
        responseBody.setCode(ResCode.SUCCESS);
        return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.OK);
    }

    /**
     * Renames the caller itself. No USER_OPERATE check is made, and only the caller's own record
     * is written.
     */
    @RequestMapping(value = "/users/changename", method = RequestMethod.POST)
    public ResponseEntity<?> changeName(@RequestBody CRequestModifyUserBody params) {
        LoginContext context = LoginContextHolder.getContext();

        CResponseAddUserBody responseBody = new CResponseAddUserBody();

        if(!params.checkData()) {
            // The error code comes from the body's own validation, so each kind of invalid input
            // can report its own reason.
            responseBody.setCode(params.getErrorCode());
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.OK);
        }

        // Step2 当前用户是否为非法用户
        OrgUser user = userDataModule.getOrgUser(context.getUserId());

        if (user == null) {
            responseBody.setCode(ResCode.TOKEN_ERROR);
            return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.UNAUTHORIZED);
        }

        userDataModule.updateUserName(user.getCode(), params.getUserName());
        responseBody.setCode(ResCode.SUCCESS);

        return new ResponseEntity<CResponseAddUserBody>(responseBody, HttpStatus.OK);
    }

    /**
     * Deletes another user who belongs to the caller's organisation and whose role ranks strictly
     * below the caller's.
     */
    @RequestMapping(value = "/users/{id}", method = RequestMethod.DELETE)
    public ResponseEntity<?> delUser(@PathVariable("id") String userId) {
        LoginContext context = LoginContextHolder.getContext();

        CResponseRemUserBody responseBody = new CResponseRemUserBody();

        // 禁止自己删除自己
        if (userId.equals(context.getUserId())) {
            // Self-deletion answers FAIL with 403, rather than FAIL_NO_PERMISSION as in the other
            // handlers.
            responseBody.setCode(ResCode.FAIL);
            return new ResponseEntity<CResponseRemUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // Step1 检测当前用户是否存在
        OrgUser user = userDataModule.getOrgUser(context.getUserId());

        if (user == null) {
            responseBody.setCode(ResCode.TOKEN_ERROR);
            return new ResponseEntity<CResponseRemUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        OrgUser otherUser = userDataModule.getOrgUser(userId);
        // An unknown target is reported as TOKEN_ERROR with 403, the same code used for an unknown
        // caller.
        if (otherUser == null) {
            responseBody.setCode(ResCode.TOKEN_ERROR);
            return new ResponseEntity<CResponseRemUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // Step2 当前用户是否有权限 删除 子用户
        if (!permissionModule.hasPermission(user, PermissionCode.USER_OPERATE)) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseRemUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // 检测 otheruser对应的用户 是否与 当前用户在同一个组织
        boolean ret = organisationModule.theSameOrg(user, otherUser);
        if (!ret) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseRemUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // 当前用户的权限等级必须高于被删除的权限等级，即是年轻的 不能删除 老的（相同的等级之间不能操作）
        PermissionLevel permissionLevel = PermissionLevel.getEnum(otherUser.getRoleId());
        if (permissionLevel == null) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseRemUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }
        if ( user.getRoleId() >= permissionLevel.ordinal()) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseRemUserBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // A false result from remOrgUser answers FAIL with status 200.
        ret = organisationModule.remOrgUser(userId);
        if (!ret) {
            responseBody.setCode(ResCode.FAIL);
            return new ResponseEntity<CResponseRemUserBody>(responseBody, HttpStatus.OK);
        }

        responseBody.setCode(ResCode.SUCCESS);
        return new ResponseEntity<CResponseRemUserBody>(responseBody, HttpStatus.OK);
    }

    /**
     * Returns the users of the caller's organisation who share the caller's wallets, each with
     * role, activation and disabled state, an online-store flag and a wallet list.
     */
    @RequestMapping(value = "/users", method = RequestMethod.GET)
    public ResponseEntity<?> getUserList() {
        /* 未知用户或 SALES 角色只返回受限提示 */
        LoginContext context = LoginContextHolder.getContext();
        // The Option chain empties when the user id is null, no OrgUser is found, its role id is
        // null, the id does not map to a PermissionLevel, or the level is SALES. Any of these
        // returns the PERMISSION_USER_LIMITED map with 200 instead of a list.
        if(Option.of(context.getUserId())
                .flatMap(it -> Option.of(userDataModule.getOrgUser(it)))
                .flatMap(it -> Option.of(it.getRoleId()))
                .flatMap(it -> Option.of(PermissionLevel.getEnum(it)))
                .filter(it -> !it.equals(PermissionLevel.SALES))
                .isEmpty()) {
            return ResponseEntity.ok(ResCode.generateMap(ResCode.PERMISSION_USER_LIMITED).toJavaMap());
        }
        CResponseUserListBody responseBody = new CResponseUserListBody();

        /**
         * Step2. 是否有权限，"查看"子用户列表
         *      (1) 当前用户的组别是否有权限查看组内子用户列表
         */
        if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.USER_VIEW)) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseUserListBody>(responseBody, HttpStatus.OK);
        }

        /**
         * Step3. 当前用户所在组织中，与其商户相同的子用户列表
         */
        OrgUser orgUser = userDataModule.getOrgUser(context.getUserId());
        if (orgUser == null) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseUserListBody>(responseBody, HttpStatus.OK);
        }
        // 当前组织下的所有用户
        List<OrgUser> userList = organisationModule.getOrgUserList(orgUser.getOrganisationId());
        if (userList != null) {
            List<CResponseUserListBody.User> list = new ArrayList<CResponseUserListBody.User>();
            for (OrgUser orguser : userList) {
                // 当前管理账户下的子用户 组
                if (organisationModule.theSameWallet(orgUser, orguser)) {
                    CResponseUserListBody.User resUser = new CResponseUserListBody.User();
                    resUser.setUserId(orguser.getCode());
                    resUser.setEmail(orguser.getEmail());
                    resUser.setUserName(orguser.getName());
                    resUser.setRoleId(orguser.getRoleId());
                    resUser.setOrganisationId(orguser.getOrganisationId());
                    // getOnlineStore returns a number, and any value above zero counts as having
                    // an online store.
                    if (userDataModule.getOnlineStore(orguser.getCode()) > 0) {
                        resUser.setOnlinestore(true);
                    } else {
                        resUser.setOnlinestore(false);
                    }
                    resUser.setActivate(orguser.isActivate());
                    resUser.setDisabled(orguser.isDisabled());
                    list.add(resUser);
                    // The wallets are set after the entry is added, but the list holds that same
                    // object, so they still appear in the response.
                    resUser.setWallets(organisationModule.getUserWalletList(resUser.getUserId()));
                }
            }
            responseBody.setCode(ResCode.SUCCESS);
            responseBody.setUserList(list);
            return new ResponseEntity<CResponseUserListBody>(responseBody, HttpStatus.OK);
        }

        responseBody.setCode(ResCode.FAIL);
        return new ResponseEntity<CResponseUserListBody>(responseBody, HttpStatus.OK);
    }

    /**
     * Lists each PermissionLevel that has a config entry, using its ordinal as id, its flag as
     * name and its permission map as permissions.
     */
    @RequestMapping(value = "/permissions", method = RequestMethod.GET)
    public ResponseEntity<?> getPermissionList() {
        /**
         * @return Config                        返回数据
         *      List<PermissionData>            角色权限数据
         *          id                          角色编号
         *          name                        角色名称
         *          permissions                 角色权限列表
         */
        CResponseRoleListBody responseBody = new CResponseRoleListBody();

        List<CResponseRoleListBody.PermissionData> roleDataList = new ArrayList<CResponseRoleListBody.PermissionData>();

        PermissionConfig permissionConfig = permissionModule.getPermissionCnf();

        List<PermissionLevel> permissionLevels = PermissionLevel.getEnumList();
        for (PermissionLevel level : permissionLevels) {
            Map<PermissionCode, Boolean> permissionCodeList = permissionConfig.getCnf(level);
            // Levels without a config map are left out, so the ids in the response may skip
            // numbers.
            if (permissionCodeList != null) {
                CResponseRoleListBody.PermissionData permissionData = new CResponseRoleListBody.PermissionData();
                roleDataList.add(permissionData);
                permissionData.setId(level.ordinal());
                permissionData.setName(level.getFlag());
                permissionData.setPermissions(permissionCodeList);
            }
        }

        responseBody.setRoles(roleDataList);
        responseBody.setCode(ResCode.SUCCESS);

        return new ResponseEntity<CResponseRoleListBody>(responseBody, HttpStatus.OK);
    }

    /**
     * Resends an invite mail to the address in the body using the configured front-end URL. Only
     * callers of MANAGER rank or higher may do this.
     */
    @RequestMapping(value = "/users/resendmail", method = RequestMethod.POST)
    public ResponseEntity<?> reSendEmailToActivateUser(@RequestBody CRequestResetPwdBody params) {
        LoginContext context = LoginContextHolder.getContext();

        CResponseResetPwdBody responseBody = new CResponseResetPwdBody();

        if (!params.checkData()) {
            responseBody.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<CResponseResetPwdBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // Step1 检测当前用户是否存在
        OrgUser user = userDataModule.getOrgUser(context.getUserId());
        if (user == null) {
            responseBody.setCode(ResCode.TOKEN_ERROR);
            return new ResponseEntity<CResponseResetPwdBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // 只有 MANAGER 及以上等级的用户，才能重发激活邮件
        PermissionLevel permissionLevel = PermissionLevel.getEnum(user.getRoleId());
        // The caller's role id must map to a level before the numeric rank check below.
        if (permissionLevel == null) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseResetPwdBody>(responseBody, HttpStatus.FORBIDDEN);
        }
        // A larger ordinal means a lower rank. Callers whose role id equals MANAGER's ordinal or
        // is smaller pass, and any larger id is refused with 403.
        if (user.getRoleId() > PermissionLevel.MANAGER.ordinal()) {
            responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseResetPwdBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // 重新发送邀请邮件给用户
        userDataModule.reqInviteUser(resetPwdFrontendUrl, params.getEmail());
        responseBody.setCode(ResCode.SUCCESS);

        return new ResponseEntity<CResponseResetPwdBody>(responseBody, HttpStatus.OK);
    }

    /**
     * Stores the caller's six notification flags under the caller's user id, taken from the login
     * context rather than the body.
     */
    @RequestMapping(value = "/user/notifications", method = RequestMethod.POST)
    public ResponseEntity<?> setNotifications(@RequestBody CRequestNotifyBody params) {
        LoginContext context = LoginContextHolder.getContext();

        CResponseNotifyBody responseBody = new CResponseNotifyBody();

        if (!params.checkData()) {
            responseBody.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<CResponseNotifyBody>(responseBody, HttpStatus.FORBIDDEN);
        }

        // A new NotifySetting is built, so all six flags are sent on every call. The mapping is
        // invoice to invoicePayment, settlement to settlements, account to merchantDetailChange,
        // activity to promotions, system to systemUpdate and online to onlinePayment.
        NotifySetting setting = new NotifySetting();
        setting.setUserId(context.getUserId());
        setting.setInvoicePayment(params.getNotifications().isInvoice());
        setting.setSettlements(params.getNotifications().isSettlement());
        setting.setMerchantDetailChange(params.getNotifications().isAccount());
        setting.setPromotions(params.getNotifications().isActivity());
        setting.setSystemUpdate(params.getNotifications().isSystem());
        setting.setOnlinePayment(params.getNotifications().isOnline());

        userDataModule.setNotify(setting);
        responseBody.setCode(ResCode.SUCCESS);

        return new ResponseEntity<CResponseNotifyBody>(responseBody, HttpStatus.OK);
    }

    /**
     * Reads back the caller's notification flags, using the reverse of the mapping in
     * setNotifications.
     */
    @RequestMapping(value = "/user/notifications", method = RequestMethod.GET)
    public ResponseEntity<?> getNotifications() {
        LoginContext context = LoginContextHolder.getContext();

        CResponseNotifyBody responseBody = new CResponseNotifyBody();

        NotifySetting setting = userDataModule.getNotify(context.getUserId());
        // With no stored setting all six flags read false; the response code is SUCCESS in both
        // branches.
        if (setting == null) {
            responseBody.getNotifications().setAccount(false);
            responseBody.getNotifications().setActivity(false);
            responseBody.getNotifications().setInvoice(false);
            responseBody.getNotifications().setOnline(false);
            responseBody.getNotifications().setSettlement(false);
            responseBody.getNotifications().setSystem(false);
        } else {
            responseBody.getNotifications().setInvoice(setting.isInvoicePayment());
            responseBody.getNotifications().setSettlement(setting.isSettlements());
            responseBody.getNotifications().setAccount(setting.isMerchantDetailChange());
            responseBody.getNotifications().setSystem(setting.isSystemUpdate());
            responseBody.getNotifications().setActivity(setting.isPromotions());
            responseBody.getNotifications().setOnline(setting.isOnlinePayment());
        }
        responseBody.setCode(ResCode.SUCCESS);

        return new ResponseEntity<CResponseNotifyBody>(responseBody, HttpStatus.OK);
    }

    /**
     * Hands the whole request body to the notification module for the user named in it, and
     * reports SUCCESS once that call returns.
     */
    @RequestMapping(value = "/notify/pushmsg", method = RequestMethod.POST)
    public ResponseEntity<?> pushMsg(@RequestBody CRequestPushMsgBody params) {
        Gson gson = new Gson();
        gson.toJson(params);

        notificationModule.PushNotification(params.getUser(), params);

        ResponseBody responseBody = new ResponseBody();
        responseBody.setCode(ResCode.SUCCESS);
        return new ResponseEntity<ResponseBody>(responseBody, HttpStatus.OK);
    }
}
