/*
 * Serves the merchant account endpoints under /org/account: app version lookup, login by phone or
 * email, registration, phone verification codes, login and payment password changes, account
 * activation, and reading or editing the profile, contacts, permissions and organisation details.
 * Login issues an HS512 JWT whose subject holds the user and organisation ids. The JWT is signed
 * with a fresh random secret that is handed to noSqlServiceModule.setUserToken. Failed logins are
 * counted per phone or email in the same module, and the fifth failure triggers a lock update.
 * Handlers that act on the signed-in user take its ids from LoginContextHolder rather than from
 * the request body. Some flows span calls: /phonecode comes before /register and
 * /resetpassbyphone, and /update_password and /activate/{nonce} both resolve their nonce through
 * getResetPwdNonceValue.
 */
package net.misara.merchant.controller.organisation;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.vavr.collection.HashMap;
import io.vavr.control.Option;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import net.misara.common.config.PermissionConfig;
import net.misara.common.controller.requestbody.CRequestLoginBody;
import net.misara.common.controller.requestbody.CRequestRegisterBody;
import net.misara.common.controller.responsebody.CResponseLoginBody;
import net.misara.common.controller.responsebody.CResponseVersionBody;
import net.misara.common.controller.responsebody.ResponseProfileBody;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.OperationBehavior;
import net.misara.common.domain.OperationElement;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.PermissionLevel;
import net.misara.common.domain.ResCode;
import net.misara.common.model.SimplePaymentGateway;
import net.misara.common.util.BasicUUID;
import net.misara.common.util.InputValidation;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.common.encrypt.ApiKeyEncryptDecrypt;
import net.misara.merchant.common.encrypt.Bcrypt;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestOrgInfoBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestOrgLogoBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestPhoneCodeBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestRealNameBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestResetPwdBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestRestPwdByPhoneBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestSetPaymentPassword;
import net.misara.merchant.controller.organisation.requestbody.CRequestUpdatePwdBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestVerifyPaymentPassword;
import net.misara.merchant.controller.organisation.requestbody.CRequetResetPasswordBody;
import net.misara.merchant.controller.organisation.responsebody.CResponseOrgInfoBody;
import net.misara.merchant.controller.organisation.responsebody.CResponseRegisterBody;
import net.misara.merchant.controller.organisation.responsebody.CResponseResetPwdBody;
import net.misara.merchant.controller.organisation.responsebody.CResponseUpdatePwdBody;
import net.misara.merchant.controller.organisation.responsebody.ResponseContactsBody;
import net.misara.merchant.model.NotifySetting;
import net.misara.merchant.model.OrgOnBoard;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.service.ConfigService;
import net.misara.merchant.service.IEmailModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.ISMSModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.LocalCacheService;
import net.misara.merchant.service.impl.InvitationCodeModule;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each handler reports its outcome as a ResCode inside the body. Most failures still come back
 * with HTTP 200; only /profile and /resetpassword answer 401 when the signed-in user cannot be
 * found.
 */
@RestController
@RequestMapping(value = "/org/account")
public class UserAccountController {

    /**
     * User lookups, credential checks, lock and blacklist state, password changes and notification
     * settings all go through this module.
     */
    @Autowired
    IUserDataModule userDataModule;

    @Autowired
    IOrganisationModule organisationModule;

    /**
     * Holds per-user token secrets, login error counters for phone and email, the nonce store read
     * by /update_password and /activate, and the saved contacts map.
     */
    @Autowired
    INoSqlServiceModule noSqlServiceModule;

    @Autowired
    IPermissionModule permissionModule;

    @Autowired
    ConfigService configService;

    @Autowired
    LocalCacheService localCacheService;

    @Autowired
    IEmailModule mailModule;

    /**
     * Called after each successful login, on registration with an invitation code, and for the
     * profile's point score.
     */
    @Autowired
    InvitationCodeModule invitationCodeModule;

    @Autowired
    ISMSModule smsModule;

    @Autowired
    private ApiKeyEncryptDecrypt apiKeyEncryptDecrypt;

    /**
     * Passed to reqResetPassword so the reset email can point at the frontend page.
     */
    @Value("${resetpwd.frontend.url}")
    private String resetPwdFrontendUrl;

    /**
     * Passed to reqSendVerifyActivateEmail from login, register and reactivate whenever an
     * activation email has to go out.
     */
    @Value("${activate.frontend.url}")
    private String activsteFrontendUrl;

    @Value("${resetpwd.frontend.portal}")
    private String frontendProtal;

    /**
     * Compared with "staging" in getPhoneCode to decide whether the generated code is echoed in
     * the response message.
     */
    @Value("${system.env}")
    private String SYSTEM_ENV;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Builds the version body from the Daigou-prefixed cache getters: address, version and
     * description for the default, iOS and Google entries. It has the same shape as getVersionNew
     * but reads different keys.
     */
    @RequestMapping(value = "/version_n", method = RequestMethod.GET)
    public ResponseEntity<?> getVersionDaigouNew() {
        String strVersion = localCacheService.getDaigouVersion();
        String strAddress = localCacheService.getDaigouAddress();
        String strDesc = localCacheService.getDaigouVersionDesc();
        String strIOSVersion = localCacheService.getDaigouIOSVersion();
        String strIOSAddress = localCacheService.getDaigouIOSAddress();
        String strIOSDesc = localCacheService.getDaigouIOSVersionDesc();

        CResponseVersionBody responseVersionBody = new CResponseVersionBody();
        responseVersionBody.setAddress(strAddress);
        responseVersionBody.setVersion(strVersion);
        responseVersionBody.setDesc(strDesc);
        responseVersionBody.setIosAddress(strIOSAddress);
        responseVersionBody.setIosVersion(strIOSVersion);
        responseVersionBody.setIosDesc(strIOSDesc);

        responseVersionBody.setGoogleAddress(localCacheService.getDaigouGoogleAddress());
        responseVersionBody.setGoogleVersion(localCacheService.getDaigouGoogleVersion());
        responseVersionBody.setGoogleDesc(localCacheService.getDaigouGoogleVersionDesc());
        return new ResponseEntity<>(responseVersionBody, HttpStatus.OK);
    }

    /**
     * Same nine fields as getVersionDaigouNew, filled from the unprefixed LocalCacheService
     * getters.
     */
    @RequestMapping(value = "/version_new", method = RequestMethod.GET)
    public ResponseEntity<?> getVersionNew() {
        String strVersion = localCacheService.getVersion();
        String strAddress = localCacheService.getAddress();
        String strDesc = localCacheService.getVersionDesc();
        String strIOSVersion = localCacheService.getIOSVersion();
        String strIOSAddress = localCacheService.getIOSAddress();
        String strIOSDesc = localCacheService.getIOSVersionDesc();

        CResponseVersionBody responseVersionBody = new CResponseVersionBody();
        responseVersionBody.setAddress(strAddress);
        responseVersionBody.setVersion(strVersion);
        responseVersionBody.setDesc(strDesc);
        responseVersionBody.setIosAddress(strIOSAddress);
        responseVersionBody.setIosVersion(strIOSVersion);
        responseVersionBody.setIosDesc(strIOSDesc);

        responseVersionBody.setGoogleAddress(localCacheService.getGoogleAddress());
        responseVersionBody.setGoogleVersion(localCacheService.getGoogleVersion());
        responseVersionBody.setGoogleDesc(localCacheService.getGoogleVersionDesc());
        return new ResponseEntity<>(responseVersionBody, HttpStatus.OK);
    }

    /**
     * Makes no cache lookup at all. Every field of the version body is set to the fixed string
     * "1.0.0".
     */
    @RequestMapping(value = "/version", method = RequestMethod.GET)
    public ResponseEntity<?> getVersion() {
        CResponseVersionBody responseVersionBody = new CResponseVersionBody();
        responseVersionBody.setAddress("1.0.0");
        responseVersionBody.setVersion("1.0.0");
        responseVersionBody.setDesc("1.0.0");
        responseVersionBody.setIosAddress("1.0.0");
        responseVersionBody.setIosVersion("1.0.0");
        responseVersionBody.setIosDesc("1.0.0");
        responseVersionBody.setGoogleAddress("1.0.0");
        responseVersionBody.setGoogleVersion("1.0.0");
        responseVersionBody.setGoogleDesc("1.0.0");
        return new ResponseEntity<>(responseVersionBody, HttpStatus.OK);
    }

    /**
     * Picks the phone path when the request is from the app and carries a phone, and otherwise the
     * email path when an email is present. Both paths run in the same order: lock check,
     * credential check, blacklist and disabled checks, an optional single-session reset, a counter
     * reset, then issuing the JWT. The email path also adds an existence check and an activation
     * check. A request with neither phone nor email ends at the final FAIL.
     */
    @RequestMapping(value = "/login", method = RequestMethod.POST)
    public CResponseLoginBody login(@RequestBody CRequestLoginBody params) {

        CResponseLoginBody responseLoginBody = new CResponseLoginBody();
        // The request object's own validation decides the error code returned, so this method adds
        // no code of its own here.
        if (!params.checkData()) {
            responseLoginBody.setCode(params.getErrorCode());
            return responseLoginBody;
        }

        // An app request with a blank phone but an email set does not stop here; it falls to the
        // email branch below.
        if (params.isApp() && StringUtils.isNotBlank(params.getPhone())) {
            // Locked accounts are turned away before the password is tried, so attempts on a
            // locked phone do not raise its error counter.
            if (userDataModule.checkLockedStatusByPhone(params.getPhone())) {
                logger.error(LogBuilder.buildLogInfo("login", "UserController", "User is locked, please contact our customer service team ",
                    "email is : " + params.getEmail()));
                responseLoginBody.setCode(ResCode.USER_LOGIN_USER_LOCK);
                return responseLoginBody;
            }
            OrgUser orgUser = userDataModule.loginUserByPhone(params.getPhone(), params.getPassword());
            // A credential match is a user with a non-blank code. A null user or a blank code
            // counts as a failed attempt in the else branch.
            if (orgUser != null && StringUtils.isNotBlank(orgUser.getCode())) {
                if (userDataModule.isBlackList(orgUser.getCode())) {
                    responseLoginBody.setCode(ResCode.USER_LOGIN_BLACK_LIST);
                    return responseLoginBody;
                }
                if (orgUser.isDisabled()) {
                    responseLoginBody.setCode(ResCode.USER_LOGIN_DISABLED);
                    return responseLoginBody;
                }
                // When the user may not hold several sessions, its existing token expiry is reset
                // first. This call must stay ahead of setUserToken so it runs before the new
                // secret is stored.
                if (!orgUser.isLoginMultiple())
                    noSqlServiceModule.resetAllUserTokenExpiredTime(orgUser.getCode());
                noSqlServiceModule.setLoginErrorCountByPhone(params.getPhone(), 0);
                // A new UUID per login becomes the HMAC key for the token. It is stored with the
                // app flag against the user code, so each login gets a different signing secret.
                String uuidSecret = BasicUUID.getUUID();
                noSqlServiceModule.setUserToken(orgUser.getCode(), uuidSecret, params.isApp());
                LoginContext loginContext = new LoginContext();
                loginContext.setUserId(orgUser.getCode());
                loginContext.setOrganisationId(orgUser.getOrganisationId());
                // The subject is the fastjson serialisation of a LoginContext carrying only userId
                // and organisationId, and the token is signed HS512 with uuidSecret.
                String compactJws = Jwts.builder().setSubject(JSON.toJSONString(loginContext)).signWith(SignatureAlgorithm.HS512, uuidSecret).compact();
                // SUCCESS, the JWT and the userId are all set before the merchant type is known.
                // An EWALLET organisation then replaces only the code, after the token has already
                // been stored.
                responseLoginBody.setCode(ResCode.SUCCESS);
                responseLoginBody.setJwt(compactJws);
                responseLoginBody.setUserId(orgUser.getCode());
                Organisation organisation = organisationModule.getOrg(orgUser.getOrganisationId());
                // If no organisation is found, the individual flag keeps its default and the login
                // still succeeds.
                if  (organisation != null) {
                    MerchantType merchantType = organisation.getMerchantType();
                    if (merchantType == MerchantType.EWALLET) {
                        responseLoginBody.setCode(ResCode.APP_AUTH_USER_MERCHANT_TYPE_NOT_SUPPORT);
                        return responseLoginBody;
                    }

                    if (merchantType == MerchantType.INDIVIDUAL) {
                        responseLoginBody.setIndividual(true);
                    } else
                        responseLoginBody.setIndividual(false);
                }

                // Runs for every successful phone login that was not stopped by the EWALLET check.
                invitationCodeModule.loginOldUser(orgUser.getOrganisationId());

                logger.info(LogBuilder.buildLogInfo(orgUser.getCode(), "Login", "", ""));
                return responseLoginBody;

            } else {
                // Worked example: the stored count goes 0→1, 1→2 and 2→3, each answered
                // USER_LOGIN_WPD. The fourth failure gives USER_LOGIN_4_TIMES. The fifth triggers
                // the lock, resets the count to 0 and returns USER_LOGIN_5_TIMES. A stored count
                // already above 4 would step past 5 and drop through to the final FAIL.
                int errorCount = noSqlServiceModule.getLoginErrorCountByPhone(params.getPhone());
                errorCount = errorCount + 1;
                noSqlServiceModule.setLoginErrorCountByPhone(params.getPhone(), errorCount);
                if (errorCount <= 3) {
                    responseLoginBody.setCode(ResCode.USER_LOGIN_WPD);
                    return responseLoginBody;
                } else if (errorCount == 4) {
                    responseLoginBody.setCode(ResCode.USER_LOGIN_4_TIMES);
                    return responseLoginBody;
                } else if (errorCount == 5) {
                    // A false result from the lock update is only logged. The counter is still
                    // reset and the caller still gets USER_LOGIN_5_TIMES.
                    boolean res = userDataModule.updateToLockedByPhone(params.getPhone());
                    if (!res) {
                        logger.error(LogBuilder.buildLogInfo("login", "UserController", "update user to locked error! ",
                                "res is : " + res));
                    }
                    noSqlServiceModule.setLoginErrorCountByPhone(params.getPhone(), 0);
                    responseLoginBody.setCode(ResCode.USER_LOGIN_5_TIMES);
                    return responseLoginBody;
                }
            }
        } else if (StringUtils.isNotBlank(params.getEmail())) {
            // Unlike the phone path, an unknown email is reported as USER_NOT_EXIST before any
            // lock or password check.
            if (userDataModule.getOrgUserByEmail(params.getEmail()) == null) {
                responseLoginBody.setCode(ResCode.USER_NOT_EXIST);
                return responseLoginBody;
            }

            if (userDataModule.checkLockedStatus(params.getEmail())) {
                logger.error(LogBuilder.buildLogInfo("login", "UserController", "User is locked, please contact our customer service team ",
                        "email is : " + params.getEmail()));
                responseLoginBody.setCode(ResCode.USER_LOGIN_USER_LOCK);
                return responseLoginBody;
            }

            OrgUser orgUser = userDataModule.loginUserByEmail(params.getEmail(), params.getPassword());
            if (orgUser != null && StringUtils.isNotBlank(orgUser.getCode())) {
                if (userDataModule.isBlackList(orgUser.getCode())) {
                    responseLoginBody.setCode(ResCode.USER_LOGIN_BLACK_LIST);
                    return responseLoginBody;
                }
                // A correct password on an inactive account sends a fresh activation email on
                // every attempt and refuses the login. This check sits after the blacklist check
                // and before the disabled check.
                if (!orgUser.isActivate()) {
                    userDataModule.reqSendVerifyActivateEmail(activsteFrontendUrl, params.getEmail());
                    responseLoginBody.setCode(ResCode.USER_NOT_ACTIVATED);
                    return responseLoginBody;
                }
                if (orgUser.isDisabled()) {
                    responseLoginBody.setCode(ResCode.USER_LOGIN_DISABLED);
                    return responseLoginBody;
                }
                if (!orgUser.isLoginMultiple())
                    noSqlServiceModule.resetAllUserTokenExpiredTime(orgUser.getCode());
                // Only the email path bumps the login count; the phone path skips it.
                userDataModule.updateLoginCount(params.getEmail());
                // Email error counters are kept apart from the phone counters, so a success here
                // clears only the email key.
                noSqlServiceModule.setLoginErrorCount(params.getEmail(), 0);
                String uuidSecret = BasicUUID.getUUID();
                noSqlServiceModule.setUserToken(orgUser.getCode(), uuidSecret, params.isApp());
                LoginContext loginContext = new LoginContext();
                loginContext.setUserId(orgUser.getCode());
                loginContext.setOrganisationId(orgUser.getOrganisationId());
                String compactJws = Jwts.builder().setSubject(JSON.toJSONString(loginContext)).signWith(SignatureAlgorithm.HS512, uuidSecret).compact();
                responseLoginBody.setCode(ResCode.SUCCESS);
                responseLoginBody.setJwt(compactJws);
                responseLoginBody.setUserId(orgUser.getCode());
                Organisation organisation = organisationModule.getOrg(orgUser.getOrganisationId());
                if  (organisation != null) {
                    // Same outcome as the phone path's if/else: EWALLET replaces the code, and
                    // otherwise individual is true only for INDIVIDUAL.
                    MerchantType merchantType = organisation.getMerchantType();
                    if (merchantType == MerchantType.EWALLET) {
                        responseLoginBody.setCode(ResCode.APP_AUTH_USER_MERCHANT_TYPE_NOT_SUPPORT);
                        return responseLoginBody;
                    } else
                        responseLoginBody.setIndividual(merchantType == MerchantType.INDIVIDUAL);
                }

                //set the point of the old user
                invitationCodeModule.loginOldUser(orgUser.getOrganisationId());
                logger.info(LogBuilder.buildLogInfo(orgUser.getCode(), "Login", "", ""));
                return responseLoginBody;

            } else {
                // Same 1–3, 4 and 5 ladder as the phone path, counted under the email key.
                int errorCount = noSqlServiceModule.getLoginErrorCount(params.getEmail());
                errorCount = errorCount + 1;
                noSqlServiceModule.setLoginErrorCount(params.getEmail(), errorCount);
                if (errorCount <= 3) {
                    responseLoginBody.setCode(ResCode.USER_LOGIN_WPD);
                    return responseLoginBody;
                } else if (errorCount == 4) {
                    responseLoginBody.setCode(ResCode.USER_LOGIN_4_TIMES);
                    return responseLoginBody;
                } else if (errorCount == 5) {
                    boolean res = userDataModule.updateToLocked(params.getEmail());
                    if (!res) {
                        logger.error(LogBuilder.buildLogInfo("login", "UserController", "update user to locked error! ",
                                "res is : " + res));
                    }
                    noSqlServiceModule.setLoginErrorCount(params.getEmail(), 0);
                    responseLoginBody.setCode(ResCode.USER_LOGIN_5_TIMES);
                    return responseLoginBody;
                }
            }
        }
        // Reached when neither branch applies, or when a stored error count beyond 5 falls through
        // the ladder.
        responseLoginBody.setCode(ResCode.FAIL);
        return responseLoginBody;
    }

    /**
     * Generates a code through smsModule and sends it to the given number. /register and
     * /resetpassbyphone later verify it with smsModule.checkPhoneCode.
     */
    @RequestMapping(value = "/phonecode", method = RequestMethod.POST)
    public ResponseEntity<?> getPhoneCode(@RequestBody CRequestPhoneCodeBody params) {
        ResponseBody responseBody = new ResponseBody();
        // Invalid input is reported as plain FAIL rather than a request-specific code.
        if (!params.checkData()) {
            responseBody.setCode(ResCode.FAIL);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        // On a send failure the method returns at once, so neither the staging echo nor the log
        // line runs.
        String code = smsModule.generateCode();
        if (smsModule.sendCodeToPhone(params.getPhoneNum(), code)) {
            responseBody.setCode(ResCode.SUCCESS);
        } else {
            responseBody.setCode(ResCode.FAIL);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        // The code appears in the response message only when system.env is exactly "staging"; in
        // every other environment the message stays unset.
        if (SYSTEM_ENV.equals("staging"))
            responseBody.setMessage(code);
        logger.info(params.getPhoneNum() + "==> code sent");

        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    /**
     * The transaction spans registerUser and the invitation code use below. A runtime exception
     * from either rolls back what the transaction covers.
     */
    @Transactional
    @RequestMapping(value = "/register", method = RequestMethod.POST)
    public CResponseRegisterBody registerUser(@RequestBody CRequestRegisterBody params) {
        CResponseRegisterBody responseRegisterBody = new CResponseRegisterBody();
        logger.info(params.toString());
        if (!params.checkData()) {
            responseRegisterBody.setCode(params.getErrorCode());
            return responseRegisterBody;
        }

        // Email is optional: null skips the format check, but any non-null value must pass
        // InputValidation.checkEmail.
        if (params.getEmail() != null && !InputValidation.checkEmail(params.getEmail())) {
            responseRegisterBody.setCode(ResCode.USER_LOGIN_EMAIL);
            return responseRegisterBody;
        }

        // The app flag passed to registerUser comes from a non-blank phone code, not from
        // params.getApp(). Any supplied code must therefore verify before registration.
        boolean app = false;
        if (StringUtils.isNotBlank(params.getPhoneCode())) {
            app = true;
            if (!smsModule.checkPhoneCode (params.getPhoneNum(), params.getPhoneCode())) {
                responseRegisterBody.setCode(ResCode.FAIL_PHONE_CODE_INCORRECT);
                return responseRegisterBody;
            }
        }

        // The currency string must parse as an int. A null or non-numeric value throws
        // NumberFormatException before anything is registered.
        int nCurrency = Integer.parseInt(params.getCurrency());
        boolean ret = userDataModule.registerUser(params.getEmail(), params.getPassword(),
                params.isIndividual(), nCurrency, params.getCompanyName(), params.getUserName(), params.getPhoneNum(), app);

        if (ret) {
            // An activation email is sent only for non-individual sign-ups whose app flag is null
            // or false. App and individual accounts get none here.
            if (!params.isIndividual() && (params.getApp() == null || !params.getApp()))
                userDataModule.reqSendVerifyActivateEmail(activsteFrontendUrl, params.getEmail());
            // An invitation code applies only when getApp is true and a code is present. The new
            // user is then located by phone, and its organisation id is passed to
            // useInvitationCode.
            if (params.getApp() != null && params.getApp() && params.getInvitationCode() != null ) {
                OrgUser orgUser = null;
                if (params.getApp() != null && params.getApp()) {
                    orgUser = userDataModule.getOrgUserByPhone(params.getPhoneNum());
                } else {
                    orgUser = userDataModule.getOrgUserByEmail(params.getEmail());
                }
                if (orgUser != null) {
                    invitationCodeModule.useInvitationCode(orgUser.getOrganisationId(), params.getInvitationCode());
                }
            }
            responseRegisterBody.setCode(ResCode.SUCCESS);
            return responseRegisterBody;
        } else {
            // On failure the message text is read from the current thread's LoginContext.
            LoginContext context = LoginContextHolder.getContext();
            responseRegisterBody.setCode(ResCode.USER_SIGN_UP_ERROR);
            responseRegisterBody.setMessage(context.getMsgText());
            return responseRegisterBody;
        }
    }

    /**
     * Assembles the signed-in user's profile from the user record, onboarding data, organisation,
     * score, role permissions and payment password state.
     */
    @RequestMapping(value = "/profile", method = RequestMethod.GET)
    public ResponseEntity<?> getProfile() {
        LoginContext context = LoginContextHolder.getContext();
        ResponseProfileBody responseBody = new ResponseProfileBody();
        OrgUser orgUser = userDataModule.getOrgUser(context.getUserId());
        if (orgUser != null) {
            OrgOnBoard orgOnBoard = organisationModule.getOnBoardData(context.getOrganisationId());
            // With no onboarding record, the step is reported as the TRIL_PASS code.
            if (orgOnBoard != null) {
                responseBody.setStep(orgOnBoard.getStep());
            } else
                responseBody.setStep(OrgOnBoard.OnBoardStatus.TRIL_PASS.getCode());
            // The stored secret key is decrypted with the user's own salt before it is returned.
            responseBody.setSecretKey(apiKeyEncryptDecrypt.APIKeyDecryption(orgUser.getSecretKey(), orgUser.getSalt()));
            // The flag is true while the stored bcrypt hash still matches the fixed string
            // "1234567a".
            responseBody.setChangePassword(Bcrypt.checkPassword("1234567a", orgUser.getPassword()));
            // indexOf > 0 needs an '@' after at least one character. For "a@b" the email is
            // returned, while "@b" or a value without '@' yields an empty string.
            if (orgUser.getEmail().indexOf("@") > 0)
                responseBody.setEmail(orgUser.getEmail());
            else
                responseBody.setEmail("");
            responseBody.setMonenyMoreMerchant(userDataModule.isMoneyMoreMerchant(orgUser.getCode()));
            responseBody.setOrganisationId(orgUser.getOrganisationId());
            responseBody.setUserId(orgUser.getCode());
            responseBody.setUserName(orgUser.getName());
            responseBody.setRoleId(orgUser.getRoleId());

            // Payment type id strings for the organisation are turned into id and name pairs by
            // buildSimplePaymentGatewayList.
            responseBody.setPaymentGateways(buildSimplePaymentGatewayList(organisationModule.getPaymentTypeListById(orgUser.getOrganisationId())));
            Organisation organisation = organisationModule.getOrg(context.getOrganisationId());
            if (organisation != null) {
                responseBody.setWithdrawType(organisation.getWithdrawType());
                MerchantType merchantType = organisation.getMerchantType();
                // Here both INDIVIDUAL and EWALLET count as individual, whereas login sets the
                // flag only for INDIVIDUAL.
                if (merchantType == MerchantType.INDIVIDUAL || merchantType == MerchantType.EWALLET) {
                    responseBody.setIndividual(true);
                } else
                    responseBody.setIndividual(false);
                responseBody.setRealName(organisation.getIsRealName());
                responseBody.setBindCard(organisation.getIsBindCard());
                responseBody.setLogo(organisation.getLogo());
            }
            responseBody.setPoint(invitationCodeModule.getScore(orgUser.getOrganisationId()));

            // Permissions are filled in only when the role id maps to a known PermissionLevel;
            // otherwise the field is left unset.
            PermissionLevel permissionLevel = PermissionLevel.getEnum(orgUser.getRoleId());
            if (permissionLevel != null) {
                PermissionConfig permissionConfig = permissionModule.getPermissionCnf();
                responseBody.setPermissions(permissionConfig.getCnf(permissionLevel));
            }

            // Only the presence of a payment password is exposed, as a boolean, never the stored
            // value.
            if (orgUser.getPaymentPassword() != null && !StringUtils.isBlank(orgUser.getPaymentPassword())) {
                responseBody.setPaymentPassword(true);
            } else
                responseBody.setPaymentPassword(false);

            responseBody.setCode(ResCode.SUCCESS);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        } else {
            // A signed-in context whose user no longer exists gets FAIL with HTTP 401.
            responseBody.setCode(ResCode.FAIL);
            return new ResponseEntity<>(responseBody, HttpStatus.UNAUTHORIZED);
        }
    }

    /**
     * The first payment password is set without an old one. After that, the old password must hash
     * to the stored value before the new one is saved. Each hash is MD5 over the UTF-8 bytes,
     * printed as lowercase hex, so the 16 digest bytes become 32 characters.
     */
    @RequestMapping(value = "/paymentpassword", method = RequestMethod.PUT)
    public CResponseResetPwdBody requestResetPaymentPassword(@RequestBody CRequestSetPaymentPassword params) {
        LoginContext context = LoginContextHolder.getContext();
        CResponseResetPwdBody responseResetPwdBody = new CResponseResetPwdBody();

        OrgUser orgUser = userDataModule.getOrgUser(context.getUserId());
        if (StringUtils.isBlank(orgUser.getPaymentPassword())) {
            // UTF-8 and MD5 are both required on every Java platform, so these catch blocks and
            // the empty-array default are not reached in practice.
            byte[] bytesOfMessage = new byte[0];
            try {
                bytesOfMessage = params.getNewPassword().getBytes("UTF-8");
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

            // printHexBinary yields uppercase hex, and toLowerCase makes the stored form
            // lowercase.
            String digest = DatatypeConverter.printHexBinary(bytesOfDigest).toLowerCase();

            userDataModule.updateUserPaymentPassword(context.getUserId(), digest);
            responseResetPwdBody.setCode(ResCode.SUCCESS);
        } else {
            byte[] bytesOldOfMessage =  new byte[0];
            try {
                // A missing old password becomes "" through Option, so it is hashed and compared
                // instead of throwing.
                bytesOldOfMessage = Option.of(params.getOldPassword()).getOrElse("").getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            MessageDigest mdOld = null;
            try {
                mdOld = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            byte[] bytesOfOldDigest = mdOld.digest(bytesOldOfMessage);
            String digestOld = DatatypeConverter.printHexBinary(bytesOfOldDigest).toLowerCase();
            // The comparison ignores case, so a stored digest in either case matches the lowercase
            // hex computed here.
            if (orgUser.getPaymentPassword().equalsIgnoreCase(digestOld))  {
                byte[] bytesOfMessage = new byte[0];
                try {
                    bytesOfMessage = params.getNewPassword().getBytes("UTF-8");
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

                String digest = DatatypeConverter.printHexBinary(bytesOfDigest).toLowerCase();

                userDataModule.updateUserPaymentPassword(context.getUserId(), digest);
                responseResetPwdBody.setCode(ResCode.SUCCESS);
            } else {
                // A mismatch leaves the stored payment password unchanged.
                responseResetPwdBody.setCode(ResCode.FAIL_PASSWORD_INCORRECT);
            }
        }
        return responseResetPwdBody;
    }

    /**
     * Hashes the submitted password the same way as /paymentpassword and compares it with the
     * stored digest.
     */
    @RequestMapping(value = "/paymentpassword_verify", method = RequestMethod.POST)
    public ResponseBody requestVerifyPaymentPassword(@RequestBody CRequestVerifyPaymentPassword params) {
        LoginContext context = LoginContextHolder.getContext();
        ResponseBody responsePwdBody = new ResponseBody();

        OrgUser orgUser = userDataModule.getOrgUser(context.getUserId());
        // With no payment password set, the answer is FAIL, which callers can tell apart from
        // FAIL_PASSWORD_INCORRECT.
        if (StringUtils.isNotBlank(orgUser.getPaymentPassword())) {
            byte[] bytesOfMessage = new byte[0];
            try {
                bytesOfMessage = params.getPassword().getBytes("UTF-8");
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

            String digest = DatatypeConverter.printHexBinary(bytesOfDigest).toLowerCase();
            if (digest.equalsIgnoreCase(orgUser.getPaymentPassword())) {
                responsePwdBody.setCode(ResCode.SUCCESS);

                return responsePwdBody;
            } else {
                responsePwdBody.setCode(ResCode.FAIL_PASSWORD_INCORRECT);
                return responsePwdBody;
            }
        } else {
            responsePwdBody.setCode(ResCode.FAIL);
            return responsePwdBody;
        }
    }

    /**
     * Starts the email reset flow by calling reqResetPassword with the reset frontend URL.
     */
    @RequestMapping(value = "/reset_password", method = RequestMethod.POST)
    public CResponseResetPwdBody requestResetPassword(@RequestBody CRequestResetPwdBody params) {
        CResponseResetPwdBody responseResetPwdBody = new CResponseResetPwdBody();
        if (!params.checkData()) {
            responseResetPwdBody.setCode(ResCode.USER_LOGIN_EMAIL);
            return responseResetPwdBody;
        }
        // Both a validation failure and a false result map to USER_LOGIN_EMAIL, so the caller
        // cannot tell a malformed email from a failed request.
        boolean ret = userDataModule.reqResetPassword(resetPwdFrontendUrl, params.getEmail());
        if (ret) {
            responseResetPwdBody.setCode(ResCode.SUCCESS);
            return responseResetPwdBody;
        }
        responseResetPwdBody.setCode(ResCode.USER_LOGIN_EMAIL);
        return responseResetPwdBody;
    }

    /**
     * Password change for a signed-in user, which requires the old password.
     */
    @RequestMapping(value = "/resetpass", method = RequestMethod.POST)
    public ResponseEntity<?> requestReset(@RequestBody CRequetResetPasswordBody params) {
        LoginContext context = LoginContextHolder.getContext();
        CResponseResetPwdBody responseBody = new CResponseResetPwdBody();
        if (!params.checkData()) {
            responseBody.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }
        OrgUser user = userDataModule.getOrgUser(context.getUserId());
        if (user == null) {
            responseBody.setCode(ResCode.ORG_NOT_EXIST);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }
        // The old password is checked by calling loginUserByEmail with the stored email. This
        // route does not touch the login error counters kept by /login.
        OrgUser orgUser = userDataModule.loginUserByEmail(user.getEmail(), params.getOld_pass());
        if (orgUser != null && StringUtils.isNotBlank(orgUser.getCode())) {
            boolean ret = userDataModule.changePassword(context.getUserId(), params.getNew_pass());
            if (ret) {
                NotifySetting setting = userDataModule.getNotify(context.getUserId());
                // A confirmation email goes out only when the user's notify setting asks for
                // merchant detail changes.
                if (setting != null && setting.isMerchantDetailChange()) {
                    mailModule.sendUpdatePasswordNotifyEmail(user.getEmail());
                }
                responseBody.setCode(ResCode.SUCCESS);
            } else {
                responseBody.setCode(ResCode.FAIL);
            }
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        } else {
            responseBody.setCode(ResCode.USER_LOGIN_WPD);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }
    }

    /**
     * Resets a password using an SMS code instead of a login. The checks run in a fixed order:
     * input, then a user for the phone, then the code.
     */
    @RequestMapping(value = "/resetpassbyphone", method = RequestMethod.POST)
    public ResponseEntity<?> requestResetByPhone(@RequestBody CRequestRestPwdByPhoneBody params) {
        CResponseResetPwdBody responseBody = new CResponseResetPwdBody();
        if (!params.checkData()) {
            responseBody.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }
        OrgUser user = userDataModule.getOrgUserByPhone(params.getPhoneNum());
        if (user == null) {
            responseBody.setCode(ResCode.ORG_NOT_EXIST);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }
        // The code is checked only after the phone is known to belong to a user, so an unknown
        // phone answers ORG_NOT_EXIST without consulting smsModule.
        if (!smsModule.checkPhoneCode(params.getPhoneNum(), params.getPhoneCode())) {
            responseBody.setCode(ResCode.FAIL_PHONE_CODE_FIELD);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        boolean ret = userDataModule.changePassword(user.getCode(), params.getNewPassword());
        if (ret)
            responseBody.setCode(ResCode.SUCCESS);
        else
            responseBody.setCode(ResCode.FAIL);

        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    /**
     * Each map value is a JSON string parsed into a ContactInfo; the keys are not used. A null map
     * yields an empty list with SUCCESS.
     */
    @RequestMapping(value = "/contacts", method = RequestMethod.GET)
    public ResponseEntity<?> getContacts() throws IOException {
        LoginContext context = LoginContextHolder.getContext();

        ResponseContactsBody responseBody = new ResponseContactsBody();
        Map<String, String> map = noSqlServiceModule.getContacts(context.getUserId());
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                Gson gson = new Gson();
                // List order follows the iteration order of the map returned by getContacts.
                ResponseContactsBody.ContactInfo contactInfo = gson.fromJson(entry.getValue(), ResponseContactsBody.ContactInfo.class);
                responseBody.getContactInfoList().add(contactInfo);
            }
        }
        responseBody.setCode(ResCode.SUCCESS);

        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    /**
     * Serves two steps of the reset link flow. With ask set, it only checks that the nonce still
     * maps to an email and consumes nothing. Without ask, it validates the new password and hands
     * it with the nonce to updateResetPassword.
     */
    @RequestMapping(value = "/update_password", method = RequestMethod.POST)
    public ResponseEntity<?> updatePassword(@RequestBody CRequestUpdatePwdBody params) throws IOException {
        CResponseUpdatePwdBody responseBody = new CResponseUpdatePwdBody();
        if (params.isAsk()) {
            String email = noSqlServiceModule.getResetPwdNonceValue(params.getNonce());
            if (StringUtils.isBlank(email)) {
                responseBody.setCode(ResCode.USER_NONCE_INCORRECT);
                return new ResponseEntity<>(responseBody, HttpStatus.OK);
            } else {
                responseBody.setCode(ResCode.SUCCESS);
                return new ResponseEntity<>(responseBody, HttpStatus.OK);
            }
        } else {
            // A blank nonce is rejected here along with invalid data, and both are reported as
            // USER_LOGIN_WPD.
            if (!params.checkData() || StringUtils.isBlank(params.getNonce())) {
                responseBody.setCode(ResCode.USER_LOGIN_WPD);
                return new ResponseEntity<>(responseBody, HttpStatus.OK);
            }
            // A false result is reported as an incorrect nonce, whatever the cause inside
            // updateResetPassword.
            boolean ret = userDataModule.updateResetPassword(params.getPassword(), params.getNonce());
            if (ret) {
                responseBody.setCode(ResCode.SUCCESS);
                return new ResponseEntity<>(responseBody, HttpStatus.OK);
            } else {
                responseBody.setCode(ResCode.USER_NONCE_INCORRECT);
                return new ResponseEntity<>(responseBody, HttpStatus.OK);
            }
        }
    }

    /**
     * Queues a real-name task for the organisation with the passport value, and answers SUCCESS
     * with no check in this method.
     */
    @RequestMapping(value = "/realname", method = RequestMethod.POST)
    public ResponseEntity<?> realName(@RequestBody CRequestRealNameBody params) throws IOException {
        ResponseBody responseBody = new ResponseBody();
        LoginContext context = LoginContextHolder.getContext();

        organisationModule.insertRealNameTask(context.getOrganisationId(), params.getPassport());
        responseBody.setCode(ResCode.SUCCESS);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    /**
     * Turns payment type id strings into gateway entries. For example, ["3"] becomes one entry
     * with id 3 and the name stored under key 3 in the config map.
     */
    private List<SimplePaymentGateway> buildSimplePaymentGatewayList(List<String> paymentTypeList) {
        List<SimplePaymentGateway> result = new ArrayList<>();

        // A null or empty list returns an empty result without loading the gateway map.
        if (CollectionUtils.isNotEmpty(paymentTypeList)) {
            Map<Integer, String> paymentGatewayMap = configService.getAllPaymentGateways();
            for (String item : paymentTypeList) {
                SimplePaymentGateway spg = new SimplePaymentGateway();
                // Each id must parse as an Integer or NumberFormatException escapes. An id missing
                // from the map gets a null gateway name.
                spg.setId(Integer.valueOf(item));
                spg.setGateway(paymentGatewayMap.get(Integer.valueOf(item)));
                result.add(spg);
            }
        }
        return result;
    }

    /**
     * Sets a new password for the signed-in user from params.getPassword() alone, whereas
     * /resetpass first verifies the old password.
     */
    @RequestMapping(value = "/resetpassword", method = RequestMethod.POST)
    public ResponseEntity<?> changePassword(@RequestBody CRequestUpdatePwdBody params) throws Exception {
        CResponseUpdatePwdBody responseBody = new CResponseUpdatePwdBody();
        LoginContext context = LoginContextHolder.getContext();
        if (!params.checkData()) {
            responseBody.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }
        OrgUser user = userDataModule.getOrgUser(context.getUserId());
        if (user == null) {
            responseBody.setCode(ResCode.TOKEN_ERROR);
            return new ResponseEntity<>(responseBody, HttpStatus.UNAUTHORIZED);
        }
        // The notification email is sent only after a successful change and only if merchant
        // detail notifications are on.
        boolean ret = userDataModule.changePassword(context.getUserId(), params.getPassword());
        if (ret) {
            NotifySetting setting = userDataModule.getNotify(context.getUserId());
            if (setting != null && setting.isMerchantDetailChange()) {
                mailModule.sendUpdatePasswordNotifyEmail(user.getEmail());
            }
            responseBody.setCode(ResCode.SUCCESS);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        } else {
            responseBody.setCode(ResCode.FAIL);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

    }

    /**
     * Activates the account whose email the nonce resolves to, using the same nonce store that
     * /update_password reads.
     */
    @RequestMapping(value = "/activate/{nonce}", method = RequestMethod.GET)
    public ResponseEntity<?> requestActivateAccount(HttpServletRequest request, HttpServletResponse response, @PathVariable("nonce") String nonce) throws IOException {
        CResponseResetPwdBody responseBody = new CResponseResetPwdBody();
        String email = noSqlServiceModule.getResetPwdNonceValue(nonce);
        if (StringUtils.isNotBlank(email)) {
            userDataModule.updateActivate(email, true);
            // Blanking the nonce after use means a second visit finds a blank value and gets
            // USER_NONCE_INCORRECT.
            noSqlServiceModule.setResetPwdNonceValue(nonce, "");
            responseBody.setCode(ResCode.SUCCESS);
            OrgUser user = userDataModule.getOrgUserByEmail(email);
            if (user != null) {
                // The welcome email is sent only if a user record exists for the email; activation
                // has already been applied either way.
                mailModule.sendWelcomeEmail(email, user.getName());
            }
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        } else {
            responseBody.setCode(ResCode.USER_NONCE_INCORRECT);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }
    }

    /**
     * The {email:.+} pattern keeps the text after the last dot, which Spring's suffix matching
     * would otherwise strip from the path variable.
     */
    @RequestMapping(value = "/reactivte/{email:.+}", method = RequestMethod.POST)
    public CResponseResetPwdBody requestReActivateAccount(@PathVariable("email") String email) {
        CResponseResetPwdBody responseResetPwdBody = new CResponseResetPwdBody();
        if (!InputValidation.checkEmail(email)) {
            responseResetPwdBody.setCode(ResCode.FAIL_CHECK_DATA);
            return responseResetPwdBody;
        } else {
            OrgUser orgUser = userDataModule.getOrgUserByEmail(email);
            if (orgUser == null) {
                responseResetPwdBody.setCode(ResCode.FAIL);
                return responseResetPwdBody;
            } else {
                // Unknown and already active accounts both answer FAIL, so no activation email
                // goes out for them.
                if (orgUser.isActivate()) {
                    responseResetPwdBody.setCode(ResCode.FAIL);
                    return responseResetPwdBody;
                }
                userDataModule.reqSendVerifyActivateEmail(activsteFrontendUrl, email);
            }
        }
        responseResetPwdBody.setCode(ResCode.SUCCESS);
        return responseResetPwdBody;
    }

    /**
     * Lets only the organisation's admin user replace the logo. The request body is not validated
     * before it is stored.
     */
    @RequestMapping(value = "/orginfo", method = RequestMethod.PUT)
    public ResponseEntity<?> uploadLogo(@RequestBody CRequestOrgLogoBody params) throws IOException {
        LoginContext context = LoginContextHolder.getContext();
        CResponseOrgInfoBody response = new CResponseOrgInfoBody();
        // The code starts as FAIL so any path that does not set another code reports failure.
        response.setCode(ResCode.FAIL);
        Organisation organisation = organisationModule.getOrg(context.getOrganisationId());
        if (organisation != null) {
            // The signed-in user id must equal the admin id returned for the organisation. Any
            // other user, or a null admin id, gets FAIL_NO_PERMISSION.
            String adminId = organisationModule.getOrgAdminIDById(context.getOrganisationId());
            if (context.getUserId().equals(adminId)) {
                organisation.setLogo(params.getLogo());
                organisationModule.updateOrg(organisation);
                response.setCode(ResCode.SUCCESS);
                return new ResponseEntity<>(response, HttpStatus.OK);
            } else {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
        } else {
            response.setCode(ResCode.FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

    }

    @GetMapping(value = "/permissions")
    public ResponseEntity<?> getPermissions() {
        // Every step is an Option, so a null context, user, role, level or config entry falls back
        // to the NO_ERRORS map. Found permissions are re-keyed by PermissionCode flag and
        // converted to a java.util.Map for the body. The outer code is 0 in both cases.
        LoginContext context = LoginContextHolder.getContext();
        // Resolve the current user's role and return its permission flags, or NO_ERRORS=false if none
        return ResponseEntity.ok(HashMap.of("code", 0, "data",
                Option.of(context).map(LoginContext::getUserId).flatMap(it -> Option.of(userDataModule.getOrgUser(it))).map(OrgUser::getRoleId)
                        .map(PermissionLevel::getEnum).flatMap(it -> Option.of(permissionModule.getPermissionCnf().getCnf(it))).map(HashMap::ofAll)
                        .map(it -> it.mapKeys(PermissionCode::getFlag)).map(HashMap::toJavaMap)
                        .getOrElse(HashMap.of("NO_ERRORS", false).toJavaMap())).toJavaMap());
    }

    /**
     * Returns contact and address details of the signed-in user's organisation to any role except
     * SALES.
     */
    @RequestMapping(value = "/orginfo", method = RequestMethod.GET)
    public ResponseEntity<?> getOrgInfo() throws IOException {
        LoginContext context = LoginContextHolder.getContext();

        // The chain is empty when the user, its role id or its PermissionLevel is missing, or when
        // the level is SALES. Each of these cases gets PERMISSION_USER_LIMITED.
        if (Option.of(context.getUserId()).flatMap(it -> Option.of(userDataModule.getOrgUser(it))).flatMap(it -> Option.of(it.getRoleId()))
                .flatMap(it ->Option.of( PermissionLevel.getEnum(it))).filter(it -> !it.equals(PermissionLevel.SALES)).isEmpty()) {
            return ResponseEntity.ok(ResCode.generateMap(ResCode.PERMISSION_USER_LIMITED).toJavaMap());
        }
        CResponseOrgInfoBody response = new CResponseOrgInfoBody();
        response.setCode(ResCode.FAIL);
        // A missing organisation still answers HTTP 200, with the FAIL code set above.
        Organisation organisation = organisationModule.getOrg(context.getOrganisationId());
        if (organisation != null) {
            response.setEmail(organisation.getContactEmail());
            // Individual and e-wallet merchants show the contact name, and other merchants show
            // the registered company name.
            if (organisation.getMerchantType() == MerchantType.INDIVIDUAL || organisation.getMerchantType() == MerchantType.EWALLET) {
                response.setName(organisation.getContactName());
            } else {
                response.setName(organisation.getRegisteredCompanyName());
            }
            response.setPhone(organisation.getContactPhone());
            response.setCity(organisation.getAddressCity());
            response.setCountry(organisation.getAddressCountry());
            response.setZipcode(organisation.getAddressPostcode());
            response.setStreet(organisation.getAddressStreet());
            response.setSuburb(organisation.getAddressSuburb());
            response.setCode(ResCode.SUCCESS);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    /**
     * Updates the organisation's contact and address fields, but only for the admin user. A
     * non-admin or a missing organisation gets FAIL, not FAIL_NO_PERMISSION as on PUT /orginfo.
     */
    @RequestMapping(value = "/orginfo", method = RequestMethod.POST)
    public ResponseEntity<?> editOrgInfo(@RequestBody CRequestOrgInfoBody params) throws Exception {
        CResponseOrgInfoBody response = new CResponseOrgInfoBody();
        response.setCode(ResCode.FAIL);
        LoginContext context = LoginContextHolder.getContext();
        // Invalid input is rejected before the organisation is loaded.
        if (!params.checkData()) {
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        Organisation organisation = organisationModule.getOrg(context.getOrganisationId());
        if (organisation != null) {
            String adminId = organisationModule.getOrgAdminIDById(context.getOrganisationId());
            if (context.getUserId().equals(adminId)) {
                // The previous contact email is read before it is overwritten so the notification
                // can be given both the old and the new address.
                String lastEmail = organisation.getContactEmail();
                organisation.setContactEmail(params.getEmail());
                // The name is always written to contactName, even though GET /orginfo shows the
                // registered company name for non-individual merchants.
                organisation.setContactName(params.getName());
                organisation.setContactPhone(params.getPhone());

                organisation.setAddressCountry(params.getCountry());
                organisation.setAddressPostcode(params.getZipcode());
                organisation.setAddressStreet(params.getStreet());
                organisation.setAddressSuburb(params.getSuburb());
                organisation.setAddressCity(params.getCity());
                organisationModule.updateOrg(organisation);
                // Only the admin's notify setting is consulted, since only the admin reaches this
                // point. The admin's own email is passed as the last argument.
                NotifySetting setting = userDataModule.getNotify(adminId);
                if (setting != null && setting.isMerchantDetailChange()) {
                    OrgUser adminUser = userDataModule.getOrgUser(adminId);
                    mailModule.sendNotifyEmail(lastEmail, OperationElement.ORGANISATION, organisation.getContactEmail(), OperationBehavior.CHANGED, adminUser.getEmail());
                }
                response.setCode(ResCode.SUCCESS);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
}
