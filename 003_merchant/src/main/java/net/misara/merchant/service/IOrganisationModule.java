/*
 * Declares organisation management: creating, reading, updating and deleting organisations,
 * together with their users, wallets, documents, primary currency and onboarding data.
 * Organisations are mostly keyed by an int org ID, while users and wallets are keyed by String
 * codes or IDs. Wallets are linked to users through the bind methods and read back with
 * getUserWalletList or getWalletByOrgAndUser. Onboarding data has insert, update and get methods,
 * and onboarding tasks are added by org ID or by user ID.
 */
package net.misara.merchant.service;

import java.util.List;

import net.misara.common.model.ComprehensiveQueryResult;
import net.misara.common.model.OrgWallet;
import net.misara.merchant.common.domain.OrganisationQueryCondition;
import net.misara.merchant.model.OrgOnBoard;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.OrganisationDoc;

public interface IOrganisationModule {

    /**
     * Create reports its result as a boolean while update returns nothing, so only create can
     * signal failure to the caller.
     */
    boolean createOrg(Organisation organisation);

    void updateOrg(Organisation organisation);

    Organisation getOrg(int orgId);

    /**
     * This overload looks up the organisation by email instead of the int org ID.
     */
    Organisation getOrg(String email);

    Organisation getOrgByPhone(String phone);

    boolean delOrg(int orgId);

    int countOrganisation(OrganisationQueryCondition condition);

    List<Organisation> selectOrganisationListByPage(OrganisationQueryCondition condition);

    ComprehensiveQueryResult getSuccessPaid(Integer organisationId);

    /**
     * get organisation user by user code
     *
     * @param code
     * @return
     */
    OrgUser getOrgUserByCode(String code);

    /**
     * add user in organisation
     *
     * @param orgId
     * @param name
     * @param email
     * @param roleId
     * @return
     */
    String addOrgUser(int orgId, String name, String email, int roleId);

    boolean remOrgUser(String userID);

    boolean addOrgWallet(OrgWallet wallet);

    boolean updateOrgWallet(OrgWallet wallet);

    /**
     * disabled is a boxed Integer, unlike the String user and wallet codes beside it.
     */
    boolean updateUserWallet(String userCode, String walletCode, Integer disabled);

    boolean deleteOrgWallet(OrgWallet wallet);

    OrgWallet getOrgWallet(String accountCode, String userId);

    List<OrgWallet> getWalletByOrgAndUser(Integer id, String userID);

    List<OrgWallet> getOrgWalletList(Integer id);

    List<OrgWallet> getOrgWalletList(OrgWallet condition);

    OrgWallet getUserWallet(String walletID);

    OrgWallet getUserWalletByName(String name, Integer org);

    /**
     * get organisation wallet by code
     *
     * @param walletCode
     * @return
     */
    OrgWallet getWalletByCode(String walletCode);

    List<String> getUserWalletList(String userID);

    /**
     * Takes a list of wallet codes for one user. bindWalletToUser binds a single wallet and puts
     * the wallet code first.
     */
    boolean bindWalletListWithUser(String userID, List<String> codes);

    boolean bindWalletToUser(String walletCode, String userCode);

    List<OrgUser> getOrgUserList(int orgId);

    /**
     * One overload takes user ID strings and the other takes loaded OrgUser objects. theSameWallet
     * below follows the same pattern.
     */
    boolean theSameOrg(String userID1, String userID2);

    boolean theSameOrg(OrgUser user1, OrgUser user2);

    String getOrgNameById(int orgId);

    List<String> getPaymentTypeListById(int orgId);

    String getOrgAdminIDById(int orgId);

    OrgUser getOrgAdminByOrgId(int orgId);

    boolean theSameWallet(String userID, String otherUserID);

    boolean theSameWallet(OrgUser user1, OrgUser user2);

    boolean saveOrganisationDoc(int orgId, OrganisationDoc doc);

    OrganisationDoc loadOrganisationDoc(int orgId);

    /**
     * Has the same int-to-String signature as getOrgAdminIDById and differs from it only in letter
     * case and suffix. getOrgAdminByOrgId returns the full OrgUser instead.
     */
    String getOrgAdminIdByOrgId(int orgId);

    boolean isAdmin(int orgId, String userId);

    String getPrimaryCurrencyByUserId(String userId);

    int getPrimaryCurrencyIdByUserId(String userId);

    /**
     * Takes an org ID and returns a boxed Integer, while the two methods above take a user ID.
     */
    Integer getPrimaryCurrency(Integer orgId);

    int insertBoardData(OrgOnBoard board);

    int insertFullVersionData(String orgId);

    /**
     * Adds a primary currency argument. The org ID is a String in both overloads, unlike the int
     * used elsewhere.
     */
    int insertFullVersionData(String orgId, Integer primaryCurrency);

    int updateBoardData(OrgOnBoard board);

    OrgOnBoard getOnBoardData(int orgId);

    void insertBoardTask(Integer orgId, OrgOnBoard.OnBoardStatus taskStatus);

    void insertNewBoardTask(String userId);

    void insertRealNameTask(Integer orgId, String passport);
}
