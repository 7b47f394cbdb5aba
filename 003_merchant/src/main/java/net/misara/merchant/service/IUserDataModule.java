package net.misara.merchant.service;

import java.util.List;

import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.merchant.model.NotifySetting;
import net.misara.merchant.model.OrgUser;

public interface IUserDataModule {

    /**
     * Eight positional arguments. individual and app are both booleans, so transposing them
     * still compiles.
     */
    boolean registerUser(String email, String password, boolean individual, int currency, String companyName, String userName, String phoneNum, boolean app);

    boolean reqSendVerifyActivateEmail(String url, String email);

    boolean reqInviteUser(String url, String email);

    boolean reqResetPassword(String url, String email);

    boolean updateResetPassword(String password, String nonce);

    boolean changePassword(String userId, String password);

    boolean updateUserName(String userId, String userName);

    boolean updateUserRole(String userId, int role);

    /**
     * Email and phone logins return an OrgUser, while login by name returns a String.
     */
    OrgUser loginUserByEmail(String email, String password);

    OrgUser loginUserByPhone(String phone, String password);

    String loginUserByName(String name, String password);

    void updateActivate(String email, boolean activate);

    void updateDisabled(String email, boolean disabled);

    void updateUserEmail(String userId, String email);

    void updateUserPaymentPassword(String userId, String password);
    /**
     * update login statistics
     *
     * @param email
     */
    void updateLoginCount(String email);

    void updateLoginToken(String userId, String authToken);

    /**
     * A token is looked up together with its user ID, not on its own.
     */
    LoginContext getLoginContextByToken(String userId, String token);

    boolean isBlackList(String userId);

    /**
     * Locking and lock checks come in email and phone variants. Unlocking takes only the email.
     */
    boolean updateToLocked(String email);

    boolean updateToLockedByPhone(String phone);
    /**
     * set user locked status to false
     *
     * @param email
     * @return
     */
    boolean updateToUnLocked(String email);
    /**
     * check user locked status
     *
     * @param email
     * @return
     */
    boolean checkLockedStatus(String email);
    /**
     * check phone number locked status
     *
     * @param phone
     * @return
     */
    boolean checkLockedStatusByPhone(String phone);

    boolean isMoneyMoreMerchant(String userId);

    OrgUser getOrgUser(String userId);

    OrgUser getOrgUserByName(String userName);

    OrgUser getOrgUserByEmail(String email);

    OrgUser getOrgUserByPhone(String phone);

    List<OrgUser> getOrgUserListByPhone(String phone);

    String getMerchantAPIKey(String userId);

    boolean disableOnlineStore(String userId);

    int getOnlineStore(String userId);
    /**
     * get payment types of user
     *
     * @param userId
     * @return
     */
    List<PaymentType> getUserPaymentTypeList(String userId);

    NotifySetting getNotify(String userId);

    int setNotify(NotifySetting notify);

    int addNotify(NotifySetting notify);

    OrgUser getAdminByOrgId(Integer orgId);

    /**
     * Returns a ResCode rather than true or false, so callers get a result code for the check.
     */
    ResCode checkPaymentPassword(OrgUser user, String password);
}
