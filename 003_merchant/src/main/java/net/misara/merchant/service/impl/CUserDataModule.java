/*
 * Manages merchant user accounts through the user and pricing mappers, the organisation module and
 * the NoSQL module. Registration creates an organisation, then its admin user, then a wallet, and
 * deletes the earlier records if the user or wallet insert fails. For individual merchants it also
 * copies default pricing plans and adds onboarding data. Login methods find a user by email or
 * phone and compare the password with its stored Bcrypt hash, while token checks try each secret
 * stored for the user until a JWT signature verifies. Email flows store a random nonce mapped to
 * the email and mail a link that ends in it, which updateResetPassword later redeems; failures add
 * a message to the thread's LoginContext and return false or null.
 */
package net.misara.merchant.service.impl;

import com.alibaba.fastjson.JSON;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolverAdapter;
import io.jsonwebtoken.impl.TextCodec;
import io.vavr.control.Option;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PermissionLevel;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.WalletStatusEnum;
import net.misara.common.model.OrgWallet;
import net.misara.common.util.BasicUUID;
import net.misara.common.util.InputValidation;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.SecretKey;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.domain.VerificationStatusType;
import net.misara.merchant.common.encrypt.ApiKeyEncryptDecrypt;
import net.misara.merchant.common.encrypt.Bcrypt;
import net.misara.merchant.common.encrypt.Des3Utils;
import net.misara.merchant.common.encrypt.ShuffleKey;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.model.BlackList;
import net.misara.merchant.model.NotifySetting;
import net.misara.merchant.model.OrgOnBoard;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.PricingPlan;
import net.misara.merchant.model.PricingPlanDefault;
import net.misara.merchant.repository.BlackListMapper;
import net.misara.merchant.repository.OrgUserMapper;
import net.misara.merchant.repository.PricingPlanMapper;
import net.misara.merchant.service.IEmailModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.IUserDataModule;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 商家信息Service类,其中包括注册,登录,修改等相关服务
 *
 */

@Service("userDataModule")
public class CUserDataModule implements IUserDataModule {

    @Autowired
    private OrgUserMapper orgUserMapper;

    @Autowired
    private BlackListMapper blackListMapper;

    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    @Autowired
    private IEmailModule mailModule;

    @Autowired
    private IPermissionModule permissionModule;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private ApiKeyEncryptDecrypt apiKeyEncryptDecrypt;

    /**
     * Calls to addNotify and getNotify in this class go through this injected Spring bean rather
     * than straight to this instance.
     */
    @Autowired
    private IUserDataModule userDataModule;

    @Autowired
    private Des3Utils des3Utils;

    @Autowired
    private PricingPlanMapper pricingPlanMapper;

    /**
     * This value, the MCC and the store id below are written into the wallet of every individual
     * merchant at registration and are not used anywhere else in this class.
     */
    @Value("${misara.sub_mch_id}")
    private String subMerchantID;

    @Value("${misara.mcc}")
    private String mcc;

    @Value("${misara.store.id}")
    private String storeID;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Decodes the stored Base64 secret key in getMerchantAPIKey before it is 3DES-decrypted.
     */
    private final Base64.Decoder decoder = Base64.getDecoder();

    /**
     * 注册账号
     *
     * @param email
     * @param password
     * @param individual
     * @param currency
     * @param companyName
     * @return true or false
     */
    @Override
    public boolean registerUser(String email, String password, boolean individual, int currency, String companyName
        , String userName, String phoneNum, boolean app) {

        // Each early return below first adds a message to this context, so callers can read why
        // registration returned false.
        LoginContext context = LoginContextHolder.getContext();
        //邮箱格式
        if (!app && !InputValidation.checkEmail(email)) {
            // The email format is checked only for the non-app path, because an app user may
            // register with no email and gets the phone number as the email further down.
            context.AddMsg("email format error " + email);
            logger.error("email format error " + email);
            return false;
        }

        //密码格式
        if (!InputValidation.checkPassword(password)) {
            // The password rule applies on both paths and is checked before any lookup or write.
            context.AddMsg("password format error " + password);
            logger.error("password format error");
            return false;
        }

        //用户端
        if (app) {
            //用户邮箱是否存在
            if (StringUtils.isNotBlank(email)) {
                // On the app path the user table is checked by email only, and only when an email
                // is given.
                OrgUser orgUser = getOrgUserByEmail(email);
                if (null != orgUser) {
                    context.AddMsg("user email exist");
                    logger.error("user email exist");
                    return false;
                }
            }
        } else {
            //用手机号作为账号
            List<OrgUser> orgUser = getOrgUserListByPhone(phoneNum);
            //手机号码是否存在
            if (null != orgUser && orgUser.size() > 0) {
                // On the non-app path any existing user with this phone number blocks
                // registration, whether the list holds one match or several.
                context.AddMsg("user phone number exist");
                logger.error("user phone number exist");
                return false;
            }

            // The email may be null here, so only a non-null email is looked up.
            if (email != null) {
                //用户邮箱是否存在
                OrgUser orgUserEmail = getOrgUserByEmail(email);
                if (null != orgUserEmail) {
                    context.AddMsg("user email exist");
                    logger.error("user email exist");
                    return false;
                }
            }
        }

        //App登录方式判断
        if (app) {
            //注册组织手机号码是否存在
            Organisation o = organisationModule.getOrgByPhone(phoneNum);
            // This second round of checks uses the organisation table: the app path checks by
            // phone and, when given, by email, while the other path checks by email only.
            if (null != o) {
                context.AddMsg("user phone number exist");
                logger.error("user phone number exist");
                return false;
            }

            if (email != null) {
                //注册组织邮箱是否存在
                Organisation oEmail = organisationModule.getOrg(email);
                if (null != oEmail) {
                    context.AddMsg("user email exist");
                    logger.error("user email exist");
                    return false;
                }
            }
        } else {
            //注册组织邮箱是否存在
            Organisation o = organisationModule.getOrg(email);
            if (null != o) {
                context.AddMsg("user email exist");
                logger.error("user email exist");
                return false;
            }
        }

        // Example: an app registration with email null and a phone number stores that phone number
        // as both the user's email and the organisation's contact email.
        if (app && email == null) {
            email = phoneNum;
        }
        // The name falls back to the phone number, then to the email, and stays blank if both of
        // those are blank.
        if (StringUtils.isBlank(userName)) {
            if (StringUtils.isNotBlank(phoneNum)) {
                userName = phoneNum;
            } else if (StringUtils.isNotBlank(email)) {
                userName = email;
            }
        }

        //币种类型
        CurrencyType currencyType = CurrencyType.getEnum(currency);
        // An unknown currency id stops registration before anything is written, so no rollback is
        // needed at this point.
        if (currencyType == null) {
            context.AddMsg("currency type error " + currency);
            logger.error("currency type error " + currency);
            return false;
        }

        //生成UserID
        String userID = noSqlServiceModule.createUserID();

        // For companies this timestamp becomes the incorporated date, and for both kinds of
        // merchant it becomes the verification date.
        String nowTime = UTCTime.getUTCTime();

        //创建组织
        Organisation org1 = new Organisation();
        org1.setPaymentGateway("0,1,2,3,4");
        //个人
        if (individual) {
            // Individuals start verified with an activated user; companies get a null verification
            // status and an inactive user, which getMerchantAPIKey refuses until activation.
            org1.setMerchantType(MerchantType.INDIVIDUAL); //"INDIVIDUAL"
            org1.setIncorporatedDate("");
            //已审核
            org1.setVerificationStatus(VerificationStatusType.VERIFIED);
        } else {
            org1.setMerchantType(MerchantType.COMPANY);
            org1.setIncorporatedDate(nowTime);
            org1.setVerificationStatus(null);
        }
        org1.setPrimaryCurrencyId(currencyType.getId());

        //联系人名字
        org1.setContactName(userName);
        //登录手机号
        org1.setContactPhone(phoneNum);
        //登录邮箱
        org1.setContactEmail(email);

        org1.setTradeName("");
        org1.setRegisteredCompanyName(companyName);

        org1.setCompanyNumber("");
        org1.setNatureOfBusiness("");
        org1.setAddressStreet("");
        org1.setAddressSuburb("");
        org1.setAddressPostcode("");
        org1.setAddressCountry("");
        org1.setLogo("");
        org1.setEnabled(true);
        org1.setRegulatedBusiness(true);

        org1.setSalesPerson("");
        org1.setAccountManager("");

        //日期

        org1.setCreated(new Date());
        org1.setVerificationDate(nowTime);
        org1.setApplicationIpAddress("");
        org1.setContactEmail(email);
        //账户专员默认有发票
        org1.setReviewInvoice(true);


        //插入组织结构
        boolean orgRet = organisationModule.createOrg(org1);
        // createOrg reports only success, so the generated id is fetched in the next step.
        if (!orgRet) {
            context.AddMsg("createOrg error " + companyName);
            logger.error("createOrg error " + companyName);
            return false;
        }

        // The new organisation is read back by phone when one is given, otherwise by email, to get
        // its database id for the user and wallet rows.
        if (StringUtils.isNotBlank(phoneNum)) {
            //查表获取刚创建的组织结构ID
            org1 = organisationModule.getOrgByPhone(phoneNum);
            if (org1 == null) {
                context.AddMsg("getOrg error " + phoneNum);
                logger.error("getOrg error " + phoneNum);
                return false;
            }
        } else {
            org1 = organisationModule.getOrg(email);
            if (org1 == null) {
                context.AddMsg("getOrg error " + email);
                logger.error("getOrg error " + email);
                return false;
            }
        }

        //User
        String salt = ShuffleKey.generateSalt();
        OrgUser user = new OrgUser();
        user.setCode(userID);
        user.setOrganisationId(org1.getId());
        user.setEmail(email);
        // Only the Bcrypt hash is stored, and the login methods check passwords against it with
        // Bcrypt.checkPassword.
        user.setPassword(Bcrypt.hashPassword(password));
        user.setLocked(false);
        if (individual) {
            user.setActivate(true);
        } else {
            user.setActivate(false);
        }
        user.setDisabled(false);
        user.setLoginCount(0);
        user.setPhoneNum(phoneNum);
        // The registering user is the organisation's first user and gets the ADMIN role, stored as
        // the enum's ordinal.
        user.setRoleId(PermissionLevel.ADMIN.ordinal());
        user.setSalt(salt);
        // getMerchantAPIKey reads this value back by Base64-decoding it, 3DES-decrypting it and
        // removing this salt.
        user.setSecretKey(apiKeyEncryptDecrypt.APIKeyEncryption(SecretKey.generateDefaultSecretKey(), salt));
        user.setName(userName);

        // The mapper returns the affected row count, so 0 means the user was not stored and the
        // organisation created above is deleted.
        int userRet = orgUserMapper.insert(user);
        if (userRet == 0) {
            //如果插入失败，清除组织信息
            organisationModule.delOrg(org1.getId());
            context.AddMsg("insert user error " + userID);
            logger.error("insert user error " + userID);
            return false;
        }

        OrgWallet orgWallet = new OrgWallet();
        orgWallet.setOrganisationId(org1.getId());
        orgWallet.setAccountName("未设置");
        orgWallet.setAccountLogo("");
        orgWallet.setWebsiteUrl("");
        orgWallet.setDisabled(WalletStatusEnum.ENABLED.getCode());
        orgWallet.setCredit(BigDecimal.ZERO);
        // The payment methods are stored as comma-separated codes: WECHAT then ALIPAY, with a
        // third code appended for individuals, so codes a, b and c give "a,b,c".
        StringBuilder sb = new StringBuilder();
        sb.append(PaymentType.WECHAT.getCode());
        sb.append(",");
        sb.append(PaymentType.ALIPAY.getCode());
        // The amount is stored as 0.00 with scale 2, while credit is a plain zero.
        orgWallet.setAmount(new BigDecimal(0).setScale(2));
        //个人商户的话，钱包对应CNY币种和乐天付
        if (individual) {
            // Individual wallets get the configured sub-merchant, MCC and store ids and are fixed
            // to CNY; company wallets use the currency chosen at registration.
            sb.append(",");
            sb.append(PaymentType.MISARA.getCode());
            orgWallet.setSubMchId(subMerchantID);
            orgWallet.setMccCode(mcc);
            orgWallet.setStoreId(storeID);
            //个人账号默认CNY
            orgWallet.setCurrency(CurrencyType.CNY.getId());
        } else {
            //企业商户钱包币种与账号基础币种保持一致
            orgWallet.setCurrency(currencyType.getId());
        }
        orgWallet.setPaymentMethod(sb.toString());
        String now = UTCTime.getUTCTime();
        orgWallet.setCreateDate(now);
        orgWallet.setModifyDate(now);
        // The wallet code comes from the NoSQL module and is the value later bound to the user.
        String walletCode = noSqlServiceModule.createWalletID();
        orgWallet.setAccountCode(walletCode);

        List<String> bindWalletList = new ArrayList<>();
        bindWalletList.add(orgWallet.getAccountCode());

        // On failure the user is deleted first and then the organisation, the reverse of the order
        // they were created in.
        if (!organisationModule.addOrgWallet(orgWallet)) {
            //如果插入失败，清除用户和组织信息
            orgUserMapper.delete(userID);
            organisationModule.delOrg(org1.getId());
            context.AddMsg("add OrgWallet error " + userID);
            logger.error("add OrgWallet error " + userID);
            return false;
        }

        // From here on no step rolls back, and the results of binding, notification and pricing do
        // not change the return value.
        organisationModule.bindWalletListWithUser(userID, bindWalletList);

        //创建用户后，主动调用接口创建默认消息通知设置
        NotifySetting setting = new NotifySetting();
        // Every one of the six notification flags starts enabled for a new user.
        setting.setSystemUpdate(true);
        setting.setOnlinePayment(true);
        setting.setPromotions(true);
        setting.setMerchantDetailChange(true);
        setting.setSettlements(true);
        setting.setInvoicePayment(true);
        setting.setUserId(user.getCode());

        userDataModule.addNotify(setting);

        //copy默认费率数据到正式费率表中，创建用户时的rate表
        if(individual){
            // Existing plans for this organisation id are deleted first, so the copy below leaves
            // exactly one set of rows.
            pricingPlanMapper.deleteByMerchantId(org1.getId());
            // All default plans are fetched, but only rows whose merchant type matches INDIVIDUAL,
            // ignoring case, are copied.
            List<PricingPlanDefault> pricingPlans = pricingPlanMapper.getDefaultPricingPlan();
            logger.info("orgid " + org1.getId().toString() + "  pricingPlanMapper.getDefaultPricingPlan " + pricingPlans.size());
            for (int i = 0; i < pricingPlans.size(); i++) {
                PricingPlanDefault pricingPlanDefault = pricingPlans.get(i);
                if (pricingPlanDefault.getMerchantType().equalsIgnoreCase(MerchantType.INDIVIDUAL.toString())) {
                    // The merchant id and update time are set on the fetched default object
                    // itself, and the merchant id then reaches the new plan through the field
                    // copy.
                    pricingPlanDefault.setMerchantId(org1.getId());
                    pricingPlanDefault.setUpdated(new Date());
                    PricingPlan pricingPlan = new PricingPlan();
                    pricingPlan.merchantId = pricingPlanDefault.merchantId;
                    pricingPlan.effectiveDate = pricingPlanDefault.effectiveDate;
                    pricingPlan.paymentMethod = pricingPlanDefault.paymentMethod;
                    pricingPlan.merchantCcy = pricingPlanDefault.merchantCcy;
                    pricingPlan.customerCcy = pricingPlanDefault.customerCcy;
                    pricingPlan.expiryDate = pricingPlanDefault.expiryDate;
                    pricingPlan.margin = pricingPlanDefault.margin;
                    pricingPlan.isMerchantPaysMargin = pricingPlanDefault.isMerchantPaysMargin;
                    pricingPlan.isActive = pricingPlanDefault.isActive;
                    pricingPlan.comments = pricingPlanDefault.comments;
                    pricingPlan.payType = pricingPlanDefault.payType;
                    pricingPlan.profitSharing = pricingPlanDefault.profitSharing;
                    logger.info("orgid " + org1.getId().toString() + "  insert pricingPlan " + pricingPlan.toString());
                    pricingPlanMapper.insert(pricingPlan);
                }
            }
        }
        if (individual) {
            // Onboarding data is created only if none exists for the organisation; it starts at
            // the TRIL_PASS step, and a matching task is inserted.
            OrgOnBoard orgOnBoard = organisationModule.getOnBoardData(org1.getId());
            if (orgOnBoard == null) {
                orgOnBoard = new OrgOnBoard();
                orgOnBoard.setOrgID(org1.getId());
                orgOnBoard.setStep(OrgOnBoard.OnBoardStatus.TRIL_PASS.getCode());
                organisationModule.insertBoardData(orgOnBoard);
                organisationModule.insertBoardTask(org1.getId(), OrgOnBoard.OnBoardStatus.TRIL_PASS);
            }
        }

        return true;
    }

    /**
     * 更新账号名称
     *
     * @param userID
     * @param name
     */
    @Override
    public boolean updateUserName(String userID, String name) {
        LoginContext context = LoginContextHolder.getContext();
        logger.info(LogBuilder.buildLogInfo(userID, "CUserDataModule", "updateUserName", name));

        // Success requires exactly one updated row, so an unknown id, which updates 0 rows,
        // returns false.
        int res = orgUserMapper.updateUserNameById(name, userID);
        if (res != 1) {
            context.AddMsg("updateUserNameById error " + userID);
            return false;
        }

        return true;
    }

    /**
     * 更新账号角色
     *
     * @param userID
     * @param role
     */
    @Override
    public boolean updateUserRole(String userID, int role) {
        LoginContext context = LoginContextHolder.getContext();
        logger.info(LogBuilder.buildLogInfo(userID, "CUserDataModule", "updateUserName", ""));

        // As with the name update, anything other than exactly one updated row counts as failure.
        int res = orgUserMapper.updateUserRoleById(role, userID);
        if (res != 1) {
            context.AddMsg("updateUserRoleById error " + userID);
            return false;
        }

        return true;
    }

    /**
     * 根据邮箱和密码尝试进行登录
     *
     * @param email
     * @param password
     * @return 登录成功的账户，失败返回null
     */
    @Override
    public OrgUser loginUserByEmail(String email, String password) {
        LoginContext context = LoginContextHolder.getContext();
        // A missing user and a wrong password both return null with the same message, so the
        // caller cannot tell which one happened.
        OrgUser orgUser = getOrgUserByEmail(email);
        if (null != orgUser && Bcrypt.checkPassword(password, orgUser.getPassword())) {
            return orgUser;
        }
        context.AddMsg("getOrgUserByEmail or check password error " + email);
        return null;
    }

    /**
     * 根据电话号码和密码尝试进行登录
     *
     * @param phone
     * @param password
     * @return
     */
    @Override
    public OrgUser loginUserByPhone(String phone, String password) {
        LoginContext context = LoginContextHolder.getContext();
        OrgUser orgUser = getOrgUserByPhone(phone);
        if (null != orgUser && Bcrypt.checkPassword(password, orgUser.getPassword())) {
            return orgUser;
        }
        context.AddMsg("getOrgUserByPhone or check password error " + phone);
        return null;
    }

    /**
     * On failure this returns an empty string instead of null, and the lookup goes through
     * getOrgUserByName.
     */
    @Override
    public String loginUserByName(String name, String password) {
        LoginContext context = LoginContextHolder.getContext();
        OrgUser orgUser = getOrgUserByName(name);

        if (null != orgUser && Bcrypt.checkPassword(password, orgUser.getPassword())) {
            return orgUser.getCode();
        }
        context.AddMsg("getOrgUserByName or check password error " + name);
        return "";
    }

    /**
     * 修改账号邮箱
     *
     * @param userID
     * @param email
     */
    @Override
    public void updateUserEmail(String userID, String email) {
        // The update runs only when no user holds the new email yet; otherwise nothing changes
        // and, since the method is void, the caller is not told.
        OrgUser orgUser = getOrgUserByEmail(email);
        if (orgUser == null) {
            orgUserMapper.updateUserEmail(userID, email);
        }
    }

    /**
     * 修改支付密码
     *
     * @param userID
     * @param password
     */
    @Override
    public void updateUserPaymentPassword(String userID, String password) {
        logger.info(userID);
        // The value is stored exactly as passed in, and checkPaymentPassword compares it with the
        // MD5 hex of the entered password, so callers must pass that digest.
        orgUserMapper.updatePaymentPassowrd(userID, password);
    }

    /**
     * 更新账户激活状态
     *
     * @param email
     * @param activate
     */
    @Override
    public void updateActivate(String email, boolean activate) {
        // The boolean is stored as 1 or 0 in the activation column, matched by email.
        if (activate) {
            orgUserMapper.updateActivate(1, email);
        } else {
            orgUserMapper.updateActivate(0, email);
        }
    }

    /**
     * 更新账户无效状态
     *
     * @param email
     * @param disabled
     */
    @Override
    public void updateDisabled(String email, boolean disabled) {
        if (disabled) {
            orgUserMapper.updateDisabled(1, email);
        } else {
            orgUserMapper.updateDisabled(0, email);
        }
    }

    /**
     * 每次登录成功利用此方法，自增登录次数
     *
     * @param email
     */
    @Override
    public void updateLoginCount(String email) {
        // This is a read then a write: the stored count plus one is written back, so 4 becomes 5.
        int count = orgUserMapper.getMerchantLoginCount(email);
        orgUserMapper.updateMerchantLoginCount(count + 1, email);
    }

    /**
     * 更新登录Token
     *
     * @param userId
     * @param token
     */
    @Override
    public void updateLoginToken(String userId, String token) {
        noSqlServiceModule.resetUserTokenExpiredTime(userId, token);
    }

    /**
     * 根据用户名和token获取登录信息
     *
     * @param userId
     * @param token
     * @return
     */
    @Override
    public LoginContext getLoginContextByToken(String userId, String token) {
        // The resolver callback below fills this object from the token subject, and it is returned
        // only after a signature verifies.
        LoginContext loginContext = new LoginContext();
        //如果有多端同时登录，会保存多个secret，逐个尝试直到token校验通过
        List<String> secretList = noSqlServiceModule.getUserToken(userId);
        for (int i = 0; i < secretList.size(); i++) {
            String secret = secretList.get(i);
            try {
                // The resolver parses the subject as LoginContext JSON and copies it into the
                // result before returning the Base64-decoded secret as the signing key; if the
                // subject parses to null it returns null instead of a key.
                Jwts.parser().setSigningKeyResolver(new SigningKeyResolverAdapter() {
                    @Override
                    public byte[] resolveSigningKeyBytes(JwsHeader header, Claims claims) {
                        LoginContext context = JSON.parseObject(claims.getSubject(), LoginContext.class);
                        if (null != context) {
                            BeanUtils.copyProperties(context, loginContext);
                            return TextCodec.BASE64.decode(secret);
                        }
                        return null;
                    }
                }).parseClaimsJws(token);
                // Reaching this line means parseClaimsJws did not throw, so the signature was
                // checked against this secret; any exception moves on to the next secret.
                return loginContext;
            } catch (Exception e) {
                //校验失败，尝试下一个secret
            }
        }
        // Null is returned when the list is empty or when no secret verifies the token.
        return null;
    }

    /**
     * 检查当前账号是否处于黑名单
     *
     * @param userCode
     * @return
     */
    @Override
    public boolean isBlackList(String userCode) {
        logger.info(LogBuilder.buildLogInfo("isBlackList",
            "CUserDataModule", "usercode", "usercode is : " + userCode));

        // A user counts as blacklisted if any blacklist record exists for the code, whatever that
        // record contains.
        BlackList bl = blackListMapper.getBlackListByCode(userCode);

        if (bl == null) {
            return false;
        }

        return true;
    }

    /**
     * 直接根据邮箱修改账号锁定状态
     *
     * @param email
     * @return
     */
    @Override
    public boolean updateToLocked(String email) {
        LoginContext context = LoginContextHolder.getContext();
        logger.info(LogBuilder.buildLogInfo("addtoBlackList",
            "CUserDataModule", "email", "email is : " + email));

        // Locking succeeds only if exactly one user row with this email changed.
        int res = orgUserMapper.updateUserLockedByemail(email);

        if (res != 1) {
            context.AddMsg("updateUserLockedByemail error " + email);
            return false;
        }

        return true;
    }

    /**
     * 直接根据电话号码修改账号锁定状态
     *
     * @param phone
     * @return
     */
    @Override
    public boolean updateToLockedByPhone(String phone) {
        LoginContext context = LoginContextHolder.getContext();
        logger.info(LogBuilder.buildLogInfo("addtoBlackList",
            "CUserDataModule", "email", "email is : " + phone));

        // Locking by phone likewise requires exactly one changed row, so a phone number shared by
        // several users returns false.
        int res = orgUserMapper.updateUserLockedByPhone(phone);

        if (res != 1) {
            context.AddMsg("updateUserLockedByemail error " + phone);
            return false;
        }

        return true;
    }

    /**
     * 解锁
     *
     * @param email
     * @return
     */
    @Override
    public boolean updateToUnLocked(String email) {
        LoginContext context = LoginContextHolder.getContext();
        logger.info(LogBuilder.buildLogInfo("updateToUnLocked",
            "CUserDataModule", "email", "email is : " + email));

        // Unlocking succeeds only if exactly one user row with this email changed.
        int res = orgUserMapper.updateUserUnLockedByemail(email);

        if (res != 1) {
            context.AddMsg("updateUserUnLockedByemail error " + email);
            return false;
        }

        return true;
    }

    /**
     * 根据邮箱查看账户锁定状态
     *
     * @param email
     * @return
     */
    @Override
    public boolean checkLockedStatus(String email) {
        // An unknown email is reported as not locked, and the lock-status query runs only for an
        // existing user.
        if (getOrgUserByEmail(email) == null) {
            return false;
        }

        boolean res = orgUserMapper.getMerchantLockStatusByEmail(email);
        logger.info(LogBuilder.buildLogInfo("checkLockedStatus",
            "CUserDataModule", "email", "email is : " + email + " res : " + res));

        return res;
    }

    /**
     * 查看是否是The MoneyMore merchant
     *
     * @param userCode
     * @return
     */
    @Override
    public boolean isMoneyMoreMerchant(String userCode) {
        return orgUserMapper.isMoneyMoreMerchant(userCode);
    }

    /**
     * 根据电话号码查看账户锁定状态
     *
     * @param phone
     * @return
     */
    @Override
    public boolean checkLockedStatusByPhone(String phone) {
        // An unknown phone number is reported as not locked, and the lock-status query runs only
        // when a user is found.
        if (getOrgUserByPhone(phone) == null) {
            return false;
        }

        boolean res = orgUserMapper.getLockStatusByPhone(phone);
        logger.info(LogBuilder.buildLogInfo("checkLockedStatus",
            "CUserDataModule", "phone", "phone is : " + phone + " res : " + res));

        return res;
    }

    /**
     * 重新发送账号激活邮件
     *
     * @param url
     * @param email
     * @return
     */
    @Override
    public boolean reqSendVerifyActivateEmail(String url, String email) {
        LoginContext context = LoginContextHolder.getContext();
        if (!InputValidation.checkEmail(email)) {
            logger.error(LogBuilder.buildLogInfo(email, "reqSendActivateEmail", "isBlank(email)", ""));
            context.AddMsg("getOrgUserByEmail error " + email);
            return false;
        }

        //删除之前的email验证
        String lastNonce = noSqlServiceModule.getActivateNonceValue(email);
        if (StringUtils.isNotBlank(lastNonce)) {
            noSqlServiceModule.setResetPwdNonceValue(lastNonce, "");
        }

        //添加新的验证
        String uuidResetKey = BasicUUID.getUUID();
        // The nonce is stored in both directions: nonce to email for redemption in
        // updateResetPassword, and email to nonce so the next resend can cancel it.
        noSqlServiceModule.setResetPwdNonceValue(uuidResetKey, email);
        noSqlServiceModule.setActivateNonceValue(email, uuidResetKey);

        // The link is the url, a slash and the nonce, with no scheme added, unlike
        // reqResetPassword.
        String address = url + "/" + uuidResetKey;
        try {
            mailModule.sendRegisterEmail(email, address);
            logger.info(LogBuilder.buildLogInfo(address, "reqSendActivateEmail", "send email successful", ""));
        } catch (Exception e) {
            logger.error(LogBuilder.buildLogInfo(address, "reqSendActivateEmail", "send email fail", ""));
            // A mail failure returns false, but the new nonce is already stored and stays
            // redeemable.
            return false;
        }

        return true;
    }

    /**
     * 发送重设密码邮件
     *
     * @param url
     * @param email
     * @return
     */
    @Override
    public boolean reqResetPassword(String url, String email) {
        LoginContext context = LoginContextHolder.getContext();
        if (!InputValidation.checkEmail(email)) {
            context.AddMsg("checkEmail error " + email);
            logger.error(LogBuilder.buildLogInfo(email, "reqResetPassword", "isBlank(email)", ""));
            return false;
        }

        // Unlike the activation and invite flows, this does not look up or clear an earlier nonce
        // for the email, so earlier reset links keep their mappings.
        OrgUser user = orgUserMapper.getMerchantUserByEmail(email);
        if (user == null) {
            context.AddMsg("getMerchantUserByEmail error " + email);
            logger.error(LogBuilder.buildLogInfo(email, "reqResetPassword", "get user null", ""));
            return false;
        }

        String uuidResetKey = BasicUUID.getUUID();
        noSqlServiceModule.setResetPwdNonceValue(uuidResetKey, email);

        String address = (url.toLowerCase().startsWith("http") ? url : "https://" + url) + "/" + uuidResetKey;

        try {
            // The chain goes organisation id, organisation, primary currency id, CurrencyType;
            // each flatMap(Option::of) turns a null result into empty, so a missing step passes a
            // null currency rather than throwing.
            mailModule.sendResetPasswordEmail(email, address, Option
                .of(user.getOrganisationId())
                .map(organisationModule::getOrg)
                .flatMap(Option::of)
                .map(Organisation::getPrimaryCurrencyId)
                .flatMap(Option::of)
                .map(CurrencyType::getEnum)
                .flatMap(Option::of)
                .getOrNull());
            logger.info(LogBuilder.buildLogInfo(address, "reqResetPassword", "send email successful", ""));
        } catch (Exception e) {
            logger.error(LogBuilder.buildLogInfo(address, "reqResetPassword", "send email fail", ""));
            return false;
        }

        return true;
    }

    /**
     * 发送邀请加入邮件
     *
     * @param url
     * @param email
     * @return
     */
    @Override
    public boolean reqInviteUser(String url, String email) {
        LoginContext context = LoginContextHolder.getContext();
        if (!InputValidation.checkEmail(email)) {
            context.AddMsg("checkEmail error " + email);
            logger.error(LogBuilder.buildLogInfo(email, "reqInviteUser", "isBlank(email)", ""));
            return false;
        }

        OrgUser user = orgUserMapper.getMerchantUserByEmail(email);
        if (user == null) {
            context.AddMsg("getMerchantUserByEmail error " + email);
            logger.error(LogBuilder.buildLogInfo(email, "reqInviteUser", "get user null", ""));
            return false;
        }

        //删除之前的email验证
        String lastNonce = noSqlServiceModule.getActivateNonceValue(email);
        if (StringUtils.isNotBlank(lastNonce)) {
            noSqlServiceModule.setResetPwdNonceValue(lastNonce, "");
        }

        //添加新的验证
        String uuidResetKey = BasicUUID.getUUID();
        noSqlServiceModule.setResetPwdNonceValue(uuidResetKey, email);
        noSqlServiceModule.setActivateNonceValue(email, uuidResetKey);

        String address = url + "/" + uuidResetKey;

        try {
            // If the organisation lookup returns null, the name lookup throws inside the try and
            // the method returns false.
            Organisation org1 = organisationModule.getOrg(user.getOrganisationId());
            mailModule.sendInviteNewUserEmail(email, org1.getRegisteredCompanyName(), address);
            logger.info(LogBuilder.buildLogInfo(address, "reqInviteUser", "send email successful", ""));
        } catch (Exception e) {
            logger.error(LogBuilder.buildLogInfo(address, "reqInviteUser", "send email fail", ""));
            return false;
        }

        return true;
    }

    /**
     * 更新重设密码
     *
     * @param password
     * @param nonce
     * @return
     */
    @Override
    public boolean updateResetPassword(String password, String nonce) {
        LoginContext context = LoginContextHolder.getContext();
        if (!InputValidation.checkPassword(password)) {
            context.AddMsg("checkPassword error " + password);
            logger.error(LogBuilder.buildLogInfo(nonce, "updateResetPassword", "checkPassword", ""));
            return false;
        }

        // The nonce is redeemed for its email, and only a non-blank email is format-checked.
        String email = noSqlServiceModule.getResetPwdNonceValue(nonce);
        if (StringUtils.isNotBlank(email) && !InputValidation.checkEmail(email)) {
            context.AddMsg("checkEmail error " + email);
            logger.error(LogBuilder.buildLogInfo(nonce, "updateResetPassword", "isBlank(email)", ""));
            return false;
        }

        // The account is unlocked whether or not the password update changed any row.
        int ret = orgUserMapper.updateMerchantPasswordByEmail(Bcrypt.hashPassword(password), email);

        //重置密码解锁
        orgUserMapper.updateUserUnLockedByemail(email);

        if (ret > 0) {
            // The nonce is cleared only after a successful update, which makes each reset link
            // single-use.
            noSqlServiceModule.setResetPwdNonceValue(nonce, "");


            OrgUser usr = orgUserMapper.getMerchantUserByEmail(email);
            if (usr != null) {
                //如果是第一次使用，发送欢迎邮件
                if (usr.getLoginCount() <= 0) {
                    orgUserMapper.updateActivate(1, email);
                    mailModule.sendWelcomeEmail(email, usr.getName());
                }

                NotifySetting setting = userDataModule.getNotify(usr.getCode());
                //如果开启了商户信息变更通知，发送密码修改提醒邮件
                if (setting != null && setting.isMerchantDetailChange() && usr.getLoginCount() > 0) {
                    mailModule.sendUpdatePasswordNotifyEmail(email);
                }

                logger.info(LogBuilder.buildLogInfo(email, "updateResetPassword", "updatePasswordByEmail success", nonce));
                // True needs both an updated row and a user found again by email; otherwise the
                // method falls through to the failure log.
                return true;
            }
        }

        logger.error(LogBuilder.buildLogInfo(email, "updateResetPassword", "updatePasswordByEmail fail", nonce));
        return false;
    }

    /**
     * 更新密码
     *
     * @param userID
     * @param newPwd
     * @return
     */
    @Override
    public boolean changePassword(String userID, String newPwd) {
        LoginContext context = LoginContextHolder.getContext();
        if (!InputValidation.checkPassword(newPwd)) {
            context.AddMsg("checkPassword error " + newPwd);
            logger.error(LogBuilder.buildLogInfo(userID, "updatePassword", "get user null", ""));
            return false;
        }

        OrgUser user = orgUserMapper.getMerchantUserByCode(userID);
        if (user == null) {
            context.AddMsg("getMerchantUserByCode error " + userID);
            logger.error(LogBuilder.buildLogInfo(userID, "updatePassword", "get user null", ""));
            return false;
        }

        // The update is keyed by the stored user code, and success requires exactly one changed
        // row.
        int ret = orgUserMapper.updatePasswordByUserID(Bcrypt.hashPassword(newPwd), user.getCode());
        if (ret == 1) {
            context.AddMsg("updatePasswordByEmail error " + user.getEmail());
            logger.info(LogBuilder.buildLogInfo(userID, "updatePassword", "updatePasswordByEmail success", ""));
            return true;
        }

        logger.error(LogBuilder.buildLogInfo(userID, "updatePassword", "updatePasswordByEmail fail", ""));
        return false;
    }

    /**
     * 根据userID获取账户信息
     *
     * @param userCode
     * @return
     */
    @Override
    public OrgUser getOrgUser(String userCode) {
        return orgUserMapper.getMerchantUserByCode(userCode);
    }

    /**
     * 根据Email获取账户信息
     *
     * @param email
     * @return
     */
    @Override
    public OrgUser getOrgUserByEmail(String email) {
        return orgUserMapper.getMerchantUserByEmail(email);
    }

    /**
     * 根据电话号码获取账户信息
     *
     * @param phone
     * @return
     */
    @Override
    public OrgUser getOrgUserByPhone(String phone) {
        return orgUserMapper.getMerchantUserByPhone(phone);
    }

    /**
     * 根据电话号码获取账户信息列表
     *
     * @param phone
     * @return
     */
    @Override
    public List<OrgUser> getOrgUserListByPhone(String phone) {
        return orgUserMapper.getMerchantUserListByPhone(phone);
    }

    /**
     * 获取商户的ApiKey
     *
     * @param userCode
     * @return
     */
    @Override
    public String getMerchantAPIKey(String userCode) {
        //根据UserCode查找数据库得到Secret
        OrgUser merchant = getOrgUser(userCode);
        if (merchant == null) {
            logger.error(LogBuilder.buildLogInfo("getMerchantAPIKey", "AuthController", "get org user error", "usercode is : " + userCode));
            return null;
        }

        // Inactive or disabled users get null, the same as a missing user, so company accounts
        // have no key until they are activated.
        if (!merchant.isActivate() || merchant.isDisabled()) {
            return null;
        }

        // The stored key is Base64-decoded, 3DES-decrypted, turned into a String with the platform
        // default charset and then stripped of the user's salt.
        byte[] originByte = des3Utils.decryptMode(decoder.decode(merchant.getSecretKey()));
        String originStr = new String(originByte);
        originStr = ShuffleKey.delSalt(originStr, merchant.getSalt());
        return originStr;
    }

    /**
     * 根据名字获取账户信息
     *
     * @param name
     * @return
     */
    @Override
    public OrgUser getOrgUserByName(String name) {
        return null;
    }

    /**
     * 禁用在线客户端
     *
     * @param userCode
     * @return
     */
    @Override
    public boolean disableOnlineStore(String userCode) {
        return false;
    }

    /**
     * 获取在线客户端
     * @param userCode
     * @return
     */
    @Override
    public int getOnlineStore(String userCode) {
        return 0;
    }

    /**
     * 获取支付方式列表
     * @param userCode
     * @return
     */
    @Override
    public List<PaymentType> getUserPaymentTypeList(String userCode) {
        return null;
    }

    /**
     * 获取消息通知设置
     *
     * @param userId
     * @return
     */
    @Override
    public NotifySetting getNotify(String userId) {
        return orgUserMapper.getNotify(userId);
    }

    /**
     * 设置消息通知
     *
     * @param notify
     * @return
     */
    @Override
    public int setNotify(NotifySetting notify) {
        // This is an upsert: it inserts when the user has no setting yet and updates otherwise,
        // and returns the mapper's row count in both cases.
        NotifySetting set = orgUserMapper.getNotify(notify.getUserId());
        if (set == null) {
            return addNotify(notify);
        } else {
            return orgUserMapper.updateNotify(notify);
        }
    }

    /**
     * 增加消息通知
     *
     * @param notify
     * @return
     */
    @Override
    public int addNotify(NotifySetting notify) {
        return orgUserMapper.addNotify(notify);
    }

    /**
     * 获取最高权限用户信息
     *
     * @param orgId
     * @return
     */
    @Override
    public OrgUser getAdminByOrgId(final Integer orgId) {
        return orgUserMapper.getAdminByOrgId(orgId);
    }

    @Override
    public ResCode checkPaymentPassword(final OrgUser orgUser, final String password) {
        // A user with a blank payment password always gets the incorrect-password result, before
        // any hashing.
        if (StringUtils.isBlank(orgUser.getPaymentPassword())) {
            return ResCode.FAIL_PASSWORD_INCORRECT;
        }
        // Every Java platform must support UTF-8 and MD5, so neither catch block below is expected
        // to run.
        byte[] bytesOfMessage = new byte[0];
        try {
            bytesOfMessage = password.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] bytesOfDigest = md.digest(bytesOfMessage);
        // The digest is 32 lower-case hex characters, and the comparison ignores case, so an
        // upper-case stored digest also matches.
        String digest = DatatypeConverter.printHexBinary(bytesOfDigest).toLowerCase();
        if (!orgUser.getPaymentPassword().equalsIgnoreCase(digest)) {
            return ResCode.FAIL_PASSWORD_INCORRECT;
        }
        return ResCode.SUCCESS;
    }
}
