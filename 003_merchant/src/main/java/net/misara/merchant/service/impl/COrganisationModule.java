/*
 * Spring service that manages merchant organisations, their users and wallets, on top of several
 * mappers and helper modules. Organisation records are read and written either through the mappers
 * or through OrganisationService. Compliance documents are flattened into Organisation columns,
 * with their lists stored as JSON text via Gson. New users get a salted, encrypted default secret
 * key, default notification settings and an invite. Wallet bindings between users and wallets live
 * in the user-account mapper. Onboarding steps are recorded as PENDING rows in the tasks table.
 * Many methods catch exceptions, log them and return null, false or -1, while others let
 * exceptions reach the caller.
 */
package net.misara.merchant.service.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PermissionLevel;
import net.misara.common.domain.RealNameType;
import net.misara.common.domain.WalletStatusEnum;
import net.misara.common.model.ComprehensiveQueryResult;
import net.misara.common.model.OrgWallet;
import net.misara.common.util.BasicUUID;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.SecretKey;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.domain.OrganisationQueryCondition;
import net.misara.merchant.common.encrypt.ApiKeyEncryptDecrypt;
import net.misara.merchant.common.encrypt.ShuffleKey;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.model.NotifySetting;
import net.misara.merchant.model.OrgOnBoard;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.OrganisationDoc;
import net.misara.merchant.model.Tasks;
import net.misara.merchant.repository.CurrencyMapper;
import net.misara.merchant.repository.OrgUserMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.OrganisationMapper;
import net.misara.merchant.repository.TasksMapper;
import net.misara.merchant.repository.UserAccountMapper;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.OrganisationService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class COrganisationModule implements IOrganisationModule {

    private static final Logger logger = LoggerFactory.getLogger(COrganisationModule.class);
    @Autowired
    OrgUserMapper orgUserMapper;
    @Autowired
    OrgWalletMapper orgWalletMapper;

    @Autowired
    OrganisationMapper organisationMapper;
    @Autowired
    UserAccountMapper userAccountMapper;
    @Autowired
    TasksMapper tasksMapper;
    /**
     * Supplies the code assigned to each new user in addOrgUser.
     */
    @Autowired
    CNoSqlServiceModule noSqlServiceModule;
    /**
     * Stores notification settings and sends the invite request for new users.
     */
    @Autowired
    CUserDataModule userDataModule;
    /**
     * Loads and saves whole Organisation objects for getOrg and the document methods, while most
     * other methods go straight to organisationMapper.
     */
    @Autowired
    OrganisationService organisationService;
    /**
     * Encrypts each new user's default secret key with that user's salt.
     */
    @Autowired
    private ApiKeyEncryptDecrypt apiKeyEncryptDecrypt;
    /**
     * Turns a primary currency id into its currency record, from which the English description is
     * read.
     */
    @Autowired
    CurrencyMapper currencyMapper;


    /**
     * Passed to the invite request in addOrgUser; no default is given here, so the property must
     * resolve when the bean is created.
     */
    @Value("${resetpwd.frontend.url}")
    private String resetPwdFrontendUrl;


    /**
     * Success means the insert filled in a generated id on the passed object; if the id is still
     * null afterwards, the result is false.
     */
    @Override
    public boolean createOrg(Organisation org) {
        organisationMapper.insert(org);
        return org.getId() != null;
    }

    @Override
    public void updateOrg(Organisation org) {
        organisationMapper.update(org);
    }


    /**
     * Any exception from the service is logged and turned into null, so a caller cannot tell a
     * missing organisation from a failed lookup.
     */
    @Override
    public Organisation getOrg(int orgID) {
        try {
            return organisationService.findOne(orgID);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    @Override
    public Organisation getOrg(String email) {
        return organisationMapper.selectOrganisatioByEmail(email);
    }

    @Override
    public Organisation getOrgByPhone(String phone) {
        return organisationMapper.selectOrganisatioByPhone(phone);
    }

    /**
     * Returns true whatever the delete affected; only an exception from the mapper signals
     * failure.
     */
    @Override
    public boolean delOrg(int orgID) {
        organisationMapper.deleteOrg(orgID);
        return true;
    }


    /**
     * -1 marks a failed query, so it stays distinct from a real count of zero.
     */
    @Override
    public int countOrganisation(OrganisationQueryCondition queryCondition) {
        try {
            return organisationMapper.countOrganisation(queryCondition);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return -1;
    }

    @Override
    public ComprehensiveQueryResult getSuccessPaid(Integer organisationId) {
        try {
            return organisationMapper.getSuccessPaid(organisationId);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    @Override
    public List<Organisation> selectOrganisationListByPage(OrganisationQueryCondition queryCondition) {
        try {
            return organisationMapper.selectOrganisationListByPage(queryCondition);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    @Override
    public OrgUser getOrgUserByCode(String code) {
        try {
            return orgUserMapper.getMerchantUserByCode(code);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;

    }

    /**
     * Creates an unactivated user with an empty password, zero logins and a fresh salt, inserts
     * it, and only when exactly one row is written adds notification settings and sends an invite.
     * The return value is the new user code, or null when the insert wrote any other number of
     * rows. Exceptions from the mapper or helper modules are not caught here.
     */
    @Override
    public String addOrgUser(int orgID, String name, String email, int roleID) {
        String userID = noSqlServiceModule.createUserID();
        String salt = ShuffleKey.generateSalt();
        OrgUser user = new OrgUser();
        user.setCode(userID);
        user.setOrganisationId(orgID);
        user.setEmail(email);
        user.setPassword("");
        user.setLocked(false);
        user.setRoleId(roleID);
        user.setSalt(salt);
        // The salt from above both encrypts the default secret key here and is stored on the user,
        // so the two must stay paired for the key to be decrypted later.
        user.setSecretKey(apiKeyEncryptDecrypt.APIKeyEncryption(SecretKey.generateDefaultSecretKey(), salt));
        user.setName(name);
        user.setActivate(false);
        user.setLoginCount(0);
        int userRet = orgUserMapper.insert(user);

        // With any row count other than 1, no settings or invite are created and null is returned.
        if (userRet == 1) {
            NotifySetting setting = new NotifySetting();
            setting.setSystemUpdate(true);
            setting.setOnlinePayment(true);
            setting.setPromotions(true);
            setting.setMerchantDetailChange(true);
            setting.setSettlements(true);
            setting.setInvoicePayment(true);
            // The settings are keyed by the same code that the method returns.
            setting.setUserId(user.getCode());
            userDataModule.addNotify(setting);
            // The invite carries the reset-password frontend URL, which is how a user with an
            // empty password gets one.
            userDataModule.reqInviteUser(resetPwdFrontendUrl, email);

            return userID;
        }

        return null;
    }

    /**
     * Wallet bindings for the user are removed before the user row; the result is always true
     * unless a mapper throws.
     */
    @Override
    public boolean remOrgUser(String userID) {
        userAccountMapper.deleteUserWalletByUser(userID);
        orgUserMapper.delete(userID);
        return true;
    }

    @Override
    public List<OrgUser> getOrgUserList(int orgID) {
        return organisationMapper.getAllUserByOrganisationId(orgID);
    }

    /**
     * Writes the stack trace to standard error as well as to the logger, then reports false.
     */
    @Override
    public boolean addOrgWallet(OrgWallet wallet) {
        try {
            return orgWalletMapper.addWallet(wallet) > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error(ex.getMessage(), ex);
        }
        return false;
    }

    @Override
    public boolean updateOrgWallet(OrgWallet wallet) {
        try {
            return orgWalletMapper.updateWallet(wallet) >= 1;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Works as an update-or-insert. The update receives only the wallet code and flag, not the
     * user code. When it touches no rows, a binding for userCode is inserted instead. Example:
     * wallet W has no binding, so the update returns 0, the add returns 1, and the result is true.
     */
    @Override
    public boolean updateUserWallet(String userCode, String walletCode, Integer disabled) {
        int ret;
        try {
            ret = userAccountMapper.updateUserWallet(walletCode, disabled);
            if (ret == 0) {
                ret = userAccountMapper.addUserWallet(userCode, walletCode, disabled);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
        return ret >= 1;
    }

    /**
     * Deletes by the wallet's account code; a null wallet raises inside the try and so comes back
     * as false.
     */
    @Override
    public boolean deleteOrgWallet(OrgWallet wallet) {
        try {
            return orgWalletMapper.deleteWalletByCode(wallet.getAccountCode()) >= 1;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return false;
    }


    @Override
    public OrgWallet getOrgWallet(String accountCode, String userId) {
        try {
            return orgWalletMapper.getOrgWallet(accountCode, userId);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;

    }

    @Override
    public List<OrgWallet> getWalletByOrgAndUser(Integer orgId, String userId) {
        return orgWalletMapper.getWalletByOrgAndUser(orgId, userId);
    }

    @Override
    public OrgWallet getUserWallet(String walletID) {
        return orgWalletMapper.getOrgWalletByCode(walletID);
    }

    /**
     * Takes the organisation that owns the phone number and returns the first wallet in whatever
     * order the mapper lists them. Returns null when there is no such organisation or it has no
     * wallets.
     */
    public OrgWallet getUserWalletByPhone(String phoneNumber) {
        Organisation organisation = organisationMapper.selectOrganisatioByPhone(phoneNumber);
        if (organisation != null) {
            List<OrgWallet> wallets = orgWalletMapper.getOrgWalletByOrgId(organisation.getId());
            if (wallets != null && !wallets.isEmpty()) {
                return wallets.get(0);
            }
        }
        return null;
    }

    @Override
    public OrgWallet getUserWalletByName(String name, Integer orgId) {
        try {
            return orgWalletMapper.getOrgWalletByName(name, orgId);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }


    /**
     * Checks that the user exists before reading bindings. An unknown user is logged and yields
     * null, the same result as a failure, while a known user yields the list of bound wallet ids.
     */
    @Override
    public List<String> getUserWalletList(String userID) {
        try {
            OrgUser orgUser = orgUserMapper.getMerchantUserByCode(userID);
            if (orgUser != null) {
                return userAccountMapper.getWalletsIdByUser(userID);
            } else {
                logger.error("getUserWalletList can't find user:{}", userID);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }


        return null;
    }

    @Override
    public OrgWallet getWalletByCode(String walletCode) {
        try {
            return orgWalletMapper.getOrgWalletByCode(walletCode);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    @Override
    public List<OrgWallet> getOrgWalletList(Integer orgID) {
        try {
            return orgWalletMapper.getOrgWalletByOrgId(orgID);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    @Override
    public List<OrgWallet> getOrgWalletList(OrgWallet wallet) {
        try {
            return orgWalletMapper.getOrgWalletByCondition(wallet);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }


    /**
     * Replaces all of a user's bindings. Existing links are deleted first, then each listed wallet
     * is bound only if it exists, is enabled and belongs to the user's organisation. Rejected
     * wallets are logged and skipped, and the method still returns true. Example: for [A, B] where
     * B belongs to another organisation, only A stays bound. A null user or an empty or null list
     * returns false with a context message and leaves existing bindings untouched.
     */
    @Override
    public boolean bindWalletListWithUser(String userID, List<String> walletList) {
        LoginContext context = LoginContextHolder.getContext();

        // need to check user ID and wallet OrgID
        if (userID != null && walletList != null && walletList.size() != 0) {
            // The delete runs before any wallet is checked, so if every listed wallet is rejected,
            // the user ends up with no bindings.
            userAccountMapper.deleteUserWalletByUser(userID);
            for (int i = 0; i < walletList.size(); i++) {
                String walletId = walletList.get(i);
                // check user and wallet Organisation ID

                int userOrgId = orgUserMapper.getOrganisationIdByCode(userID);
                OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(walletId);
                // A wallet counts as enabled when its disabled value equals the ENABLED status
                // code.
                if (wallet != null && WalletStatusEnum.ENABLED.getCode().equals(wallet.getDisabled())
                        && userOrgId == wallet.getOrganisationId()) {
                    // New bindings are written with a disabled flag of 0.
                    userAccountMapper.addUserWallet(userID, walletId, 0);
                } else {
                    logger.error(LogBuilder.buildLogInfo("bindWalletListWithUser", "COrganisationModule", "wallet and user not match, wrong wallet!", " userID is : " + userID + " walletId is : " + walletId));
                }
            }
        } else {
            context.AddMsg("bind wallet check params error ");
            logger.error(LogBuilder.buildLogInfo("bindWalletListWithUser", "COrganisationModule", "wallet and/or user is null!", " wallet and/or user is null!"));
            return false;
        }
        return true;
    }

    /**
     * Adds one binding with no organisation or status check, unlike bindWalletListWithUser; a
     * mapper exception yields false.
     */
    @Override
    public boolean bindWalletToUser(String walletCode, String userCode) {
        try {
            return userAccountMapper.addUserWallet(userCode, walletCode, 0) >= 1;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return false;
    }


    /**
     * Loads both users by code. If either is missing, both ids are added to the login context
     * message and the result is false. Otherwise the decision is made by the OrgUser overload.
     */
    @Override
    public boolean theSameOrg(String userID, String otherUserID) {
        LoginContext context = LoginContextHolder.getContext();
        OrgUser user = orgUserMapper.getMerchantUserByCode(userID);
        OrgUser otherUser = orgUserMapper.getMerchantUserByCode(otherUserID);

        if (user != null && otherUser != null) {
            return theSameOrg(user, otherUser);
        } else {
            context.AddMsg("check user error " + userID + " " + otherUserID);
            return false;
        }
    }

    /**
     * Two users match when their organisation ids compare equal; a null user adds a context
     * message and gives false.
     */
    @Override
    public boolean theSameOrg(OrgUser user, OrgUser otherUser) {
        LoginContext context = LoginContextHolder.getContext();

        if (user != null && otherUser != null) {
            if (user.getOrganisationId() == otherUser.getOrganisationId()) {
                return true;
            } else {
                return false;
            }
        } else {
            context.AddMsg("check user error ");
            return false;
        }
    }

    @Override
    public String getOrgNameById(int id) {
        return organisationMapper.getOrganisationNameById(id);
    }

    /**
     * Returns the code of the first user, in mapper order, whose role id maps to ADMIN. Returns
     * null when none does, so with several admins only the first is reported.
     */
    @Override
    public String getOrgAdminIDById(int id) {
        List<OrgUser> orgUserList = getOrgUserList(id);
        for (int i = 0; i < orgUserList.size(); i++) {
            OrgUser user = orgUserList.get(i);
            if (PermissionLevel.getEnum(user.getRoleId()).equals(PermissionLevel.ADMIN)) {
                return user.getCode();
            }
        }
        return null;
    }


    /**
     * Same search as getOrgAdminIDById, but returns the whole user object.
     */
    @Override
    public OrgUser getOrgAdminByOrgId(int orgId) {
        List<OrgUser> orgUserList = getOrgUserList(orgId);
        for (int i = 0; i < orgUserList.size(); i++) {
            OrgUser user = orgUserList.get(i);
            if (PermissionLevel.getEnum(user.getRoleId()).equals(PermissionLevel.ADMIN)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Splits the stored comma-separated text without trimming, so "a,b" gives [a, b] and "a, b"
     * gives [a, " b"]. Blank or missing text, or a failure, returns null. The list from
     * Arrays.asList has a fixed size, so callers cannot add to or remove from it.
     */
    @Override
    public List<String> getPaymentTypeListById(int orgId) {
        try {
            String paymentTypes = organisationMapper.getPaymentTypeById(orgId);
            if (StringUtils.isNotBlank(paymentTypes)) {
                String[] arr = paymentTypes.split(",");
                return Arrays.asList(arr);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }


    /**
     * Resolves both codes to users and delegates; when either is missing, a context message is
     * added and the result is false.
     */
    @Override
    public boolean theSameWallet(String userID, String otherUserID) {
        LoginContext context = LoginContextHolder.getContext();
        OrgUser user = orgUserMapper.getMerchantUserByCode(userID);
        OrgUser otherUser = orgUserMapper.getMerchantUserByCode(otherUserID);

        if (user != null && otherUser != null) {
            return theSameWallet(user, otherUser);
        } else {
            context.AddMsg("check user error ");
            return false;
        }
    }


    /**
     * True as soon as any wallet id of the first user also appears in the second user's list.
     * Example: [W1, W2] against [W3, W2] matches at W2. When either list is null, the result is
     * false and no context message is added.
     */
    @Override
    public boolean theSameWallet(OrgUser user, OrgUser otherUser) {
        LoginContext context = LoginContextHolder.getContext();

        if (user != null && otherUser != null) {
            List<String> userWalletList = orgWalletMapper.getOrgWalletByUserId(user.getCode());
            List<String> otherUserWalletList = orgWalletMapper.getOrgWalletByUserId(otherUser.getCode());

            if (userWalletList != null && otherUserWalletList != null) {
                for (int i = 0; i < userWalletList.size(); i++) {
                    String userWalletID = userWalletList.get(i);
                    boolean ret = otherUserWalletList.contains(userWalletID);

                    if (ret) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            context.AddMsg("check user error ");
            return false;
        }
    }

    /**
     * Copies a compliance document onto the stored organisation and saves it. The branch is chosen
     * by the stored merchant type, not by anything in the document. Companies fill the
     * registration, address and four JSON list columns. Any other type fills the person, address,
     * files and bank account columns, and leaves the shareholder and representative columns as
     * they were. A missing organisation gives false, and any exception, such as an absent document
     * section, is logged and also gives false.
     */
    @Override
    public boolean saveOrganisationDoc(int orgID, OrganisationDoc doc) {
        try {
            Organisation org1 = organisationService.findOne(orgID);
            if (org1 == null) {
                return false;
            }

            if (org1.getMerchantType() == MerchantType.COMPANY) {
                org1.setRegisteredCompanyName(doc.getRegistration().name);
                org1.setIncorporatedPlace(doc.getRegistration().placeOfIssue);
                org1.setExpireDate(doc.getRegistration().expireDate);
                org1.setCompanyNumber(doc.getRegistration().number);
                org1.setIncorporatedDate(doc.getRegistration().dateOfIssue);
                org1.setAddressCountry(doc.getRegistration().address.country);
                org1.setAddressCity(doc.getRegistration().address.city);
                org1.setAddressSuburb(doc.getRegistration().address.suburb);
                org1.setAddressStreet(doc.getRegistration().address.street);
                org1.setAddressPostcode(doc.getRegistration().address.zipcode);

                Gson gRegistration = new Gson();
                // Gson turns each list into JSON text so that it fits in one string column;
                // loadOrganisationDoc reads it back with matching element types.
                String registrationFiles = gRegistration.toJson(doc.getRegistration().files);
                org1.setRegistrationFiles(registrationFiles);

                Gson gBankaccounts = new Gson();
                String bankAccounts = gBankaccounts.toJson(doc.getBankaccounts());
                org1.setBankAccounts(bankAccounts);

                Gson gShareholders = new Gson();
                String shareHolders = gShareholders.toJson(doc.getShareholders());
                org1.setShareHolders(shareHolders);

                Gson gRepresentatives = new Gson();
                String representatives = gRepresentatives.toJson(doc.getRepresentatives());
                org1.setRepresentatives(representatives);

            } else {
                // For individuals, the company columns are reused: name goes to registered company
                // name, birth date to incorporated date, birth place to incorporated place and
                // passport to company number. loadOrganisationDoc reverses exactly this mapping.
                org1.setRegisteredCompanyName(doc.getIndividual().person.name);
                org1.setIncorporatedDate(doc.getIndividual().person.dateOfBirth);
                org1.setIncorporatedPlace(doc.getIndividual().person.placeOfBirth);
                org1.setExpireDate(doc.getIndividual().person.expireDate);
                org1.setCompanyNumber(doc.getIndividual().person.passport);
                org1.setNationality(doc.getIndividual().person.nationality);
                org1.setDateOfIssue(doc.getIndividual().person.dateOfIssue);
                org1.setGender(doc.getIndividual().person.gender);
                org1.setAddressCountry(doc.getIndividual().address.country);
                org1.setAddressCity(doc.getIndividual().address.city);
                org1.setAddressSuburb(doc.getIndividual().address.suburb);
                org1.setAddressStreet(doc.getIndividual().address.street);
                org1.setAddressPostcode(doc.getIndividual().address.zipcode);

                Gson gRegistration = new Gson();
                String registrationFiles = gRegistration.toJson(doc.getIndividual().files);
                org1.setRegistrationFiles(registrationFiles);

                Gson gBankaccounts = new Gson();
                String bankAccounts = gBankaccounts.toJson(doc.getBankaccounts());
                org1.setBankAccounts(bankAccounts);
            }

            organisationService.save(org1);
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Rebuilds a document from the flat columns, setting merchant type 1 for companies and 0
     * otherwise. Fields are assigned straight into the registration, individual, address and
     * person objects of a new OrganisationDoc, so those objects must already exist; if they do
     * not, the exception is caught and null is returned. A missing organisation also gives null.
     */
    @Override
    public OrganisationDoc loadOrganisationDoc(int orgID) {
        try {
            Organisation org1 = organisationService.findOne(orgID);
            if (org1 == null) {
                return null;
            }

            OrganisationDoc doc = new OrganisationDoc();
            if (org1.getMerchantType() == MerchantType.COMPANY) {

                doc.setMerchantType(1);
                doc.getRegistration().name = org1.getRegisteredCompanyName();
                doc.getRegistration().placeOfIssue = org1.getIncorporatedPlace();
                doc.getRegistration().expireDate = org1.getExpireDate();
                doc.getRegistration().number = org1.getCompanyNumber();
                doc.getRegistration().dateOfIssue = org1.getIncorporatedDate();
                doc.getRegistration().address.country = org1.getAddressCountry();
                doc.getRegistration().address.city = org1.getAddressCity();
                doc.getRegistration().address.suburb = org1.getAddressSuburb();
                doc.getRegistration().address.street = org1.getAddressStreet();
                doc.getRegistration().address.zipcode = org1.getAddressPostcode();

                Gson gRegistration = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // OrganisationDoc.File objects instead of plain maps. A null column makes Gson
                // return null rather than an empty list.
                doc.getRegistration().files = gRegistration.fromJson(org1.getRegistrationFiles(),
                        new TypeToken<List<OrganisationDoc.File>>() {
                        }.getType());

                Gson gBankaccounts = new Gson();
                doc.setBankaccounts(gBankaccounts.fromJson(org1.getBankAccounts(),
                        new TypeToken<List<OrganisationDoc.Bankaccount>>() {
                        }.getType()));

                Gson gShareholders = new Gson();
                doc.setShareholders(gShareholders.fromJson(org1.getShareHolders(),
                        new TypeToken<List<OrganisationDoc.Shareholder>>() {
                        }.getType()));

                Gson gRepresentatives = new Gson();
                doc.setRepresentatives(gRepresentatives.fromJson(org1.getRepresentatives(),
                        new TypeToken<List<OrganisationDoc.Representatives>>() {
                        }.getType()));
            } else {
                // Individuals read back the shared company columns in the same pairing that
                // saveOrganisationDoc wrote them.
                doc.setMerchantType(0);
                doc.getIndividual().person.name = org1.getRegisteredCompanyName();
                doc.getIndividual().person.dateOfBirth = org1.getIncorporatedDate();
                doc.getIndividual().person.placeOfBirth = org1.getIncorporatedPlace();
                doc.getIndividual().person.expireDate = org1.getExpireDate();
                doc.getIndividual().person.passport = org1.getCompanyNumber();
                doc.getIndividual().person.nationality = org1.getNationality();
                doc.getIndividual().person.dateOfIssue = org1.getDateOfIssue();
                doc.getIndividual().person.gender = org1.getGender();
                doc.getIndividual().address.country = org1.getAddressCountry();
                doc.getIndividual().address.city = org1.getAddressCity();
                doc.getIndividual().address.suburb = org1.getAddressSuburb();
                doc.getIndividual().address.street = org1.getAddressStreet();
                doc.getIndividual().address.zipcode = org1.getAddressPostcode();

                Gson gRegistration = new Gson();
                doc.getIndividual().files = gRegistration.fromJson(org1.getRegistrationFiles(),
                        new TypeToken<List<OrganisationDoc.File>>() {
                        }.getType());

                Gson gBankaccounts = new Gson();
                doc.setBankaccounts(gBankaccounts.fromJson(org1.getBankAccounts(),
                        new TypeToken<List<OrganisationDoc.Bankaccount>>() {
                        }.getType()));
            }

            return doc;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same search as getOrgAdminIDById. Because the comparison uses ==, a role id for which
     * getEnum returns null simply fails the match.
     */
    @Override
    public String getOrgAdminIdByOrgId(int orgId){
        List<OrgUser> orgUserList = getOrgUserList(orgId);
        for (int i = 0; i < orgUserList.size(); i++) {
            OrgUser user = orgUserList.get(i);
            if (PermissionLevel.getEnum(user.getRoleId()) == (PermissionLevel.ADMIN)) {
                return user.getCode();
            }
        }
        return null;
    }

    /**
     * True only when userId equals the first admin found for the organisation; no admin, or a
     * blank code, gives false.
     */
    @Override
    public boolean isAdmin(int orgId, String userId){
        String admin = getOrgAdminIdByOrgId(orgId);

        return StringUtils.isBlank(admin) ? false : admin.equals(userId);
    }

    /**
     * Goes from user code to organisation id, then to primary currency id, then to the currency's
     * English description. There is no try/catch, so mapper failures reach the caller, unlike
     * getPrimaryCurrency.
     */
    @Override
    public String getPrimaryCurrencyByUserId(String userId){
        int orgId = orgUserMapper.getOrganisationIdByCode(userId);
        int currencyId = organisationMapper.selectPrimaryCurrency(orgId);
        return currencyMapper.getCurrencyById(currencyId).getDescEng();
    }

    /**
     * Same first two lookups as getPrimaryCurrencyByUserId, stopping at the numeric currency id.
     */
    @Override
    public int getPrimaryCurrencyIdByUserId(String userId){
        int orgId = orgUserMapper.getOrganisationIdByCode(userId);
        int currencyId = organisationMapper.selectPrimaryCurrency(orgId);

        return currencyId;
    }


    /**
     * Failures are logged and returned as null.
     */
    @Override
    public Integer getPrimaryCurrency(Integer orgId) {
        try {
            return  organisationMapper.selectPrimaryCurrency(orgId);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public int insertBoardData(OrgOnBoard orgOnBoard) {
        return organisationMapper.insertOnBoardData(orgOnBoard);
    }

    /**
     * Stores the info under a new UUID with the current UTC time and organisation id 0, then
     * queues a type-4 task that points at that UUID. The record is inserted before the task, so
     * the task always refers to a row written first. The returned value is the mapper's result for
     * the record insert only.
     */
    @Override
    public int insertFullVersionData(String info) {
        String time = UTCTime.getUTCTime();
        String strID = BasicUUID.getUUID();

        //插入FullVersionData 表记录
        int index = organisationMapper.insertFullversionData(strID, info, time, 0);

        //添加对应的任务
        insertNewBoardTask(strID);


        return index;
    }

    /**
     * Same as the single-argument version but stored under orgId. If an onboarding row exists for
     * the organisation, its step is also advanced to FULL; with no onboarding row, only the record
     * and task are written.
     */
    @Override
    public int insertFullVersionData(String info, Integer orgId) {
        String time = UTCTime.getUTCTime();
        //插入FullVersionData 表记录
        String strID = BasicUUID.getUUID();
        int index = organisationMapper.insertFullversionData(strID, info, time, orgId);

        //添加对应的任务
        insertNewBoardTask(strID);
        OrgOnBoard orgOnBoard = organisationMapper.getOnBoardData(orgId);
        if (orgOnBoard != null) {
            logger.info("insertFullVersionData " + orgId.toString());
            orgOnBoard.setStep(OrgOnBoard.OnBoardStatus.FULL.getCode());
            organisationMapper.updateOnBoardData(orgOnBoard);
        }


        return index;
    }


    @Override
    public int updateBoardData(OrgOnBoard orgOnBoard) {
        return organisationMapper.updateOnBoardData(orgOnBoard);
    }

    @Override
    public OrgOnBoard getOnBoardData(int orgId) {
        return organisationMapper.getOnBoardData(orgId);
    }

    /**
     * Queues a PENDING task with source APP for an onboarding stage. TRIL becomes task type 1 and
     * FULL becomes type 2, and any other status returns without writing anything. The parameter is
     * hand-built JSON with the id quoted as text, for example orgId 42 gives {
     * "organisation_id":"42"}.
     */
    @Override
    public void insertBoardTask(Integer orgId, OrgOnBoard.OnBoardStatus type) {
        Tasks xTasks = new Tasks();
        String time = UTCTime.getUTCTime();
        xTasks.setCreated(time);
        xTasks.setSource("APP");
        xTasks.setStatus("PENDING");
        if (type == OrgOnBoard.OnBoardStatus.TRIL) {
            xTasks.setTaskType(1);
        } else if (type == OrgOnBoard.OnBoardStatus.FULL) {
            xTasks.setTaskType(2);
        } else {
            return;
        }
        String strParameter = "{ \"organisation_id\":" + "\"" + orgId.toString() + "\"" + "}";
        xTasks.setParameter(strParameter);
        tasksMapper.insertOnBoardData(xTasks);
    }

    /**
     * Always writes task type 4 whose parameter names the full-version record, for example {
     * "id":"<uuid>"}; insertFullVersionData calls it right after storing that record.
     */
    @Override
    public void insertNewBoardTask(String id) {
        Tasks xTasks = new Tasks();
        String time = UTCTime.getUTCTime();
        xTasks.setCreated(time);
        xTasks.setSource("APP");
        xTasks.setStatus("PENDING");
        xTasks.setTaskType(4);

        String strParameter = "{ \"id\":" + "\"" + id + "\"" + "}";

        xTasks.setParameter(strParameter);
        tasksMapper.insertOnBoardData(xTasks);
    }


    /**
     * Marks the organisation's real-name status PENDING, then queues a type-6 task. For orgId 42
     * and passport P, the parameter is { "id":"42", "url":"P"}, with the passport text placed
     * between the quotes as given. The status update and the task insert are separate mapper
     * calls, so if the insert throws, the status is already changed unless a surrounding
     * transaction rolls it back.
     */
    @Override
    public void insertRealNameTask(Integer orgId, String passport) {
        Tasks xTasks = new Tasks();
        String time = UTCTime.getUTCTime();
        xTasks.setCreated(time);
        xTasks.setSource("APP");
        xTasks.setStatus("PENDING");
        xTasks.setTaskType(6);
        String strParameter = "{ \"id\":" + "\"" + orgId.toString() + "\"" +
                ", \"url\":" + "\"" + passport + "\""  + "}";
        xTasks.setParameter(strParameter);
        logger.info(orgId+" "+passport);
        organisationMapper.updateRealNameStatus(orgId, RealNameType.PENDING.getId());
        tasksMapper.insertOnBoardData(xTasks);

    }
}
