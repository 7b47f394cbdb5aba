/*
 * Serves the REST endpoints under /org/wallets that let a logged-in organisation user create
 * wallets, rename or reconfigure them, switch them between enabled, pending and disabled, and list
 * the wallets they may see. Each public handler reads the caller from LoginContextHolder, checks a
 * permission code, and resolves the user's PermissionLevel. It then delegates to a private helper
 * that returns a ResCode, which the handler puts in the response body. Admins reach any wallet by
 * account code, while other levels reach only wallets looked up together with their own user id.
 * Name uniqueness goes through checkWalletName, PayEase linkage through the wallet PayEase module,
 * and deferred disabling through WalletStatusJob.
 */
package net.misara.merchant.controller.organisation;

import io.vavr.control.Option;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.PermissionLevel;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.WalletStatusEnum;
import net.misara.common.domain.WalletVO;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.PaymentMethodUtils;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.encrypt.Des3Utils;
import net.misara.merchant.common.encrypt.ShuffleKey;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.controller.organisation.requestbody.RequestAddWalletBody;
import net.misara.merchant.controller.organisation.requestbody.RequestUpdateWalletBody;
import net.misara.merchant.controller.organisation.responsebody.ReponseWalletListBody;
import net.misara.merchant.controller.organisation.responsebody.ResponseAddWalletBody;
import net.misara.merchant.controller.organisation.responsebody.ResponseUpdateWalletBody;
import net.misara.merchant.model.NotifySetting;
import net.misara.merchant.model.OrgOnBoard;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.service.ConfigService;
import net.misara.merchant.service.IEmailModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.IWalletPayEaseModule;
import net.misara.merchant.service.WalletStatusJob;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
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
 * Each mapping below is relative to /org/wallets. Outcomes travel as a ResCode inside the body,
 * and many failures still use HTTP 200, so clients must read the code as well as the status.
 */
@RestController
@RequestMapping("/org/wallets")
public class WalletController {

    private static final Logger logger = LoggerFactory.getLogger(WalletController.class);

    @Autowired
    IOrganisationModule organisationModule;

    @Autowired
    IPermissionModule permissionModule;

    @Autowired
    INoSqlServiceModule noSqlServiceModule;

    @Autowired
    IWalletPayEaseModule walletPayEaseModule;

    @Autowired
    ITransactionOrderModule transactionOrderModule;

    @Autowired
    ConfigService configService;

    @Autowired
    private IUserDataModule userDataModule;

    /**
     * Receives deferred status changes. updateWalletInternal asks it to disable a wallet that
     * still has pending orders, or to enable one that is pending.
     */
    @Autowired
    private WalletStatusJob walletStatusJob;

    @Value("${job.disable.wallet.url}")
    private String jobDisableWalletUrl;

    @Autowired
    private IEmailModule mailModule;

    /**
     * Used only by getMerchantAPIKey, to decrypt the stored merchant secret key.
     */
    @Autowired
    private Des3Utils des3Utils;


    /**
     * Checks run in a fixed order before anything is written: body validation (200,
     * FAIL_CHECK_DATA), then the WALLET_OPERATE permission (403), then the onboarding state (403).
     * Only after all three pass does addWalletInternal create the wallet.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<?> addWallet(@RequestBody RequestAddWalletBody params) {
        final LoginContext context = LoginContextHolder.getContext();
        final ResponseAddWalletBody responseBody = new ResponseAddWalletBody();
        try {
            if (!params.checkData()) {
                responseBody.setCode(ResCode.FAIL_CHECK_DATA);
                return new ResponseEntity<ResponseAddWalletBody>(responseBody, HttpStatus.OK);
            }
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.WALLET_OPERATE)) {
                responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<ResponseAddWalletBody>(responseBody, HttpStatus.FORBIDDEN);
            }

            OrgOnBoard orgOnBoard = organisationModule.getOnBoardData(context.getOrganisationId());
            // A missing onboarding record is treated the same as an organisation whose onboarding
            // step is not FULL_PASS.
            if(orgOnBoard == null || orgOnBoard.getStep() != OrgOnBoard.OnBoardStatus.FULL_PASS.getCode()) {
                responseBody.setCode(ResCode.ORGANISATION_VERIFY_STATUS_ERROR);
                return new ResponseEntity<ResponseAddWalletBody>(responseBody, HttpStatus.FORBIDDEN);
            }

            responseBody.setCode(addWalletInternal(params, context));
            return new ResponseEntity<ResponseAddWalletBody>(responseBody, HttpStatus.OK);
        } catch (Exception ex) {
            // Only the message is logged. The client gets UNKNOW with the same message and HTTP
            // 200.
            logger.error(ex.getMessage());
            responseBody.setCode(ResCode.UNKNOW, ex.getMessage());
            return new ResponseEntity<ResponseAddWalletBody>(responseBody, HttpStatus.OK);
        }
    }

    /**
     * Changes only the wallet name. A blank name is rejected before any lookup, and the permission
     * is checked against this specific account code.
     */
    @RequestMapping(value = "/name/{code}", method = RequestMethod.PUT)
    public ResponseEntity<?> updateWalletName(@PathVariable("code") String accountCode,
                                              @RequestBody RequestUpdateWalletBody params) {
        final LoginContext context = LoginContextHolder.getContext();
        final ResponseUpdateWalletBody responseBody = new ResponseUpdateWalletBody();
        if (StringUtils.isBlank(params.getAccountName())) {
            responseBody.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
        }
        try {
            if (!permissionModule.hasWalletPermission(context.getUserId(), accountCode,
                    PermissionCode.WALLET_OPERATE)) {
                responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
            }
            OrgUser user = userDataModule.getOrgUser(context.getUserId());
            if (user == null) {
                responseBody.setCode(ResCode.TOKEN_ERROR);
                return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.UNAUTHORIZED);
            }
            // The role id is mapped to a PermissionLevel. A role that maps to no level yields null
            // and is reported as FAIL_NO_PERMISSION.
            PermissionLevel perLevel = PermissionLevel.getEnum(user.getRoleId());
            if (perLevel == null) {
                responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
            }

            // Passing the wallet's own code with walletCreating false lets a wallet keep its
            // current name. Renaming "Shop" to "Shop" finds the same wallet and returns SUCCESS,
            // while a name held by another wallet in the organisation returns
            // WALLET_ACCOUNT_NAME_EXIST.
            ResCode resCode = checkWalletName(params.getAccountName(), accountCode,
                    context.getOrganisationId(), false);
            if (resCode != ResCode.SUCCESS) {
                responseBody.setCode(resCode);
                return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
            }

            OrgWallet wallet = null;
            // Admins load the wallet by code alone. Other roles load it together with their user
            // id, and a miss is reported as FAIL_NO_PERMISSION rather than WALLET_NOT_EXIST.
            if (perLevel == PermissionLevel.ADMIN) {
                wallet = organisationModule.getUserWallet(accountCode);
                if (wallet == null) {
                    responseBody.setCode(ResCode.WALLET_NOT_EXIST);
                    return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
                }
            } else {
                wallet = organisationModule.getOrgWallet(accountCode, context.getUserId());
                if (wallet == null) {
                    responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
                    return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
                }
            }

            final String now = UTCTime.getUTCTime();
            // A fresh object is built, so only the name, code and modify date are set on what
            // updateOrgWallet receives.
            OrgWallet orgWallet = new OrgWallet();
            orgWallet.setAccountName(params.getAccountName());
            // The code comes from the loaded wallet rather than straight from the path.
            orgWallet.setAccountCode(wallet.getAccountCode());
            orgWallet.setModifyDate(now);

            responseBody.setCode(organisationModule.updateOrgWallet(orgWallet)
                    ? ResCode.SUCCESS : ResCode.WALLET_UPDATE_FAIL);
            return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            responseBody.setCode(ResCode.UNKNOW, ex.getMessage());
            return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
        }
    }


    /**
     * Handles both a full wallet edit and a status-only toggle. It uses the same permission and
     * role gate as the rename endpoint, but validates the body with checkData first.
     */
    @RequestMapping(value = "/{code}", method = RequestMethod.PUT)
    public ResponseEntity<?> updateWallet(@PathVariable("code") String accountCode,
                                          @RequestBody RequestUpdateWalletBody params) {
        final LoginContext context = LoginContextHolder.getContext();
        final ResponseUpdateWalletBody responseBody = new ResponseUpdateWalletBody();
        try {
            if (!params.checkData()) {
                responseBody.setCode(ResCode.FAIL_CHECK_DATA);
                return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
            }

            if (!permissionModule.hasWalletPermission(context.getUserId(), accountCode,
                    PermissionCode.WALLET_OPERATE)) {
                responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
            }
            OrgUser user = userDataModule.getOrgUser(context.getUserId());
            if (user == null) {
                responseBody.setCode(ResCode.TOKEN_ERROR);
                return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.UNAUTHORIZED);
            }
            PermissionLevel perLevel = PermissionLevel.getEnum(user.getRoleId());
            if (perLevel == null) {
                responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
            }

            responseBody.setCode(updateWalletInternal(accountCode, params, perLevel, context));
            return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            responseBody.setCode(ResCode.UNKNOW, ex.getMessage());
            return new ResponseEntity<ResponseUpdateWalletBody>(responseBody, HttpStatus.OK);
        }
    }

    /**
     * Requires WALLET_VIEW. Unlike addWallet, a missing permission here is answered with HTTP 200,
     * not 403.
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<?> getWallets() {
        final LoginContext context = LoginContextHolder.getContext();

        final ReponseWalletListBody responseBody = new ReponseWalletListBody();
        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.WALLET_VIEW)) {
                responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<ReponseWalletListBody>(responseBody, HttpStatus.OK);
            }
            OrgUser user = userDataModule.getOrgUser(context.getUserId());
            if (user == null) {
                responseBody.setCode(ResCode.TOKEN_ERROR);
                return new ResponseEntity<ReponseWalletListBody>(responseBody, HttpStatus.UNAUTHORIZED);
            }
            PermissionLevel perLevel = PermissionLevel.getEnum(user.getRoleId());
            if (perLevel == null) {
                responseBody.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity<ReponseWalletListBody>(responseBody, HttpStatus.OK);
            }

            // The list may be empty, and that still counts as SUCCESS.
            responseBody.setWalletList(getWalletsInternal(perLevel, context));
            responseBody.setCode(ResCode.SUCCESS);
            return new ResponseEntity<ReponseWalletListBody>(responseBody, HttpStatus.OK);
        } catch (Exception ex) {
            // This handler logs the stack trace array as text, whereas the other handlers log only
            // the exception message.
            logger.error(Arrays.toString(ex.getStackTrace()));
            responseBody.setCode(ResCode.UNKNOW, ex.getMessage());
            return new ResponseEntity<ReponseWalletListBody>(responseBody, HttpStatus.OK);
        }
    }

    /**
     * Returns null when the user is not found, is not activated, or is disabled. Otherwise the
     * stored secret key is Base64-decoded, decrypted with des3Utils, and the salt is removed using
     * the user's salt.
     */
    public String getMerchantAPIKey(String userId) {
        OrgUser merchant = userDataModule.getOrgUser(userId);
        if (merchant == null) {
            logger.error(LogBuilder.buildLogInfo("getMerchantAPIKey", "AuthController", "get org user error", "OrgUser merchant=" + userId));
            return null;
        }
        if (!merchant.isActivate() || merchant.isDisabled()) {
            return null;
        }
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] originByte = des3Utils.decryptMode(decoder.decode(merchant.getSecretKey()));
        // new String(byte[]) decodes with the platform default charset.
        String originStr = new String(originByte);
        return ShuffleKey.delSalt(originStr, merchant.getSalt());
    }

    /**
     * Runs in this order: name check, payment-set building, wallet insert, optional PayEase
     * binding, user binding, then notification emails. The wallet is already stored when the later
     * steps run, so a PayEase or binding failure code comes back after the record exists.
     */
    private ResCode addWalletInternal(RequestAddWalletBody request, LoginContext context) throws Exception {
        ResCode resCode = checkWalletName(request.getAccountName(), null, context.getOrganisationId(), true);
        if (resCode != ResCode.SUCCESS) {
            return resCode;
        }

        Set<PaymentType> paymentMethodSet = PaymentMethodUtils
                .getPaymentMethodSet(request.getWechat(),
                        request.getAlipay(), request.getJdpay(),
                        request.getOnlineBank(), request.getFlo2cash());
        
        OrgWallet orgWallet = new OrgWallet();
        orgWallet.setOrganisationId(context.getOrganisationId());
        orgWallet.setAccountName(request.getAccountName());
        orgWallet.setAccountLogo(request.getAccountLogo());
        // A non-numeric currency makes parseInt throw NumberFormatException, which addWallet
        // catches and reports as UNKNOW.
        orgWallet.setCurrency(Integer.parseInt(request.getCurrency()));
        orgWallet.setSubMchId(request.getSubMchId());
        orgWallet.setDisabled(WalletStatusEnum.ENABLED.getCode());
        // new BigDecimal(0).setScale(2) gives 0.00, so each new wallet starts with a zero balance
        // at two decimals.
        orgWallet.setAmount(new BigDecimal(0).setScale(2));
        // The account code is generated before the insert, and the same code is used for the
        // PayEase and user bindings below.
        orgWallet.setAccountCode(noSqlServiceModule.createWalletID());
        orgWallet.setWebsiteUrl(request.getWebsiteUrl());
        orgWallet.setPaymentMethod(PaymentMethodUtils.buildPaymentMethod(paymentMethodSet));

        final String now = UTCTime.getUTCTime();
        orgWallet.setCreateDate(now);
        orgWallet.setModifyDate(now);

        if (!organisationModule.addOrgWallet(orgWallet)) {
            return ResCode.WALLET_CREATE_FAIL;
        }

        // The && short-circuits, so bindWalletToPayease is called only when PAYEASE is among the
        // chosen payment methods.
        if (needPayeaseNo(paymentMethodSet)
                && !bindWalletToPayease(orgWallet.getAccountCode(), request.getPayeaseType())) {
            return ResCode.WALLET_PAYEASE_FAIL;
        }

        resCode = bindWalletToUser(orgWallet.getAccountCode(), context.getUserId(), context.getOrganisationId());
        if (resCode != ResCode.SUCCESS) {
            return resCode;
        }
        // The creator receives the creation email only when their notification setting exists and
        // has merchantDetailChange on.
        OrgUser orgUser = userDataModule.getOrgUser(context.getUserId());
        if (orgUser != null) {
            NotifySetting setting = userDataModule.getNotify(context.getUserId());
            if (setting != null && setting.isMerchantDetailChange()) {
                mailModule.sendCreateWalletEmail(orgUser.getEmail(), orgWallet.getAccountName());
            }
        }
        // When the organisation's admin is a different user from the creator, the admin receives
        // the same email under their own notification setting. When the creator is the admin, only
        // one email goes out.
        String userAdminCode = organisationModule.getOrgAdminIDById(orgUser.getOrganisationId());
        if (!userAdminCode.equals(context.getUserId())) {
            OrgUser orgAdminUser = userDataModule.getOrgUser(userAdminCode);

            if (orgAdminUser != null) {
                NotifySetting setting = userDataModule.getNotify(userAdminCode);
                if (setting != null && setting.isMerchantDetailChange()) {
                    mailModule.sendCreateWalletEmail(orgAdminUser.getEmail(), orgWallet.getAccountName());
                }
            }
        }
        return ResCode.SUCCESS;
    }

    /**
     * Works in one of two modes. In status-only mode (a disabled flag and a blank name) only the
     * status changes. Otherwise the name, logo, payment methods, website URL and optional PayEase
     * binding are updated.
     */
    private ResCode updateWalletInternal(String accountCode, RequestUpdateWalletBody request,
                                         PermissionLevel perLevel, LoginContext context) {
        OrgWallet wallet = null;
        if (perLevel == PermissionLevel.ADMIN) {
            wallet = organisationModule.getUserWallet(accountCode);
            if (wallet == null) {
                return ResCode.WALLET_NOT_EXIST;
            }
        } else {
            wallet = organisationModule.getOrgWallet(accountCode, context.getUserId());
            if (wallet == null) {
                return ResCode.FAIL_NO_PERMISSION;
            }
        }

        // a request with a disabled flag and no account name only changes the wallet status
        boolean updateDisabled = request.getDisabled() != null &&  StringUtils.isBlank(request.getAccountName());
        // The name check is skipped in status-only mode, because that request carries no name to
        // validate.
        if (!updateDisabled) {
            ResCode resCode = checkWalletName(request.getAccountName(), accountCode,
                    context.getOrganisationId(), false);
            if (resCode != ResCode.SUCCESS) {
                return resCode;
            }
        }


        Set<PaymentType> paymentMethodSet = PaymentMethodUtils
                .getPaymentMethodSet(request.getWechat(),
                        request.getAlipay(), request.getJdpay(),
                        request.getOnlineBank(), request.getFlo2cash());

        // update websiteUrl if wallet supports wechat or alipay
        if (!updateDisabled && StringUtils.isNotBlank(request.getWebsiteUrl())
                && needWebsiteUrl(paymentMethodSet)) {
            // A blank URL leaves the stored URL as it is, so clients may omit it on edits.
            wallet.setWebsiteUrl(request.getWebsiteUrl());
        }

        // update wallet status
        if (updateDisabled) {
            // The Boolean flag is unboxed: true targets DISABLED and false targets ENABLED. This
            // line runs only when the flag is non-null.
            WalletStatusEnum walletTargetStatus = request.getDisabled() == true ? WalletStatusEnum.DISABLED : WalletStatusEnum.ENABLED;
            // Disable requests follow these transitions. ENABLED with pending orders becomes
            // PENDING and the job is asked to disable the wallet later. ENABLED with no pending
            // orders becomes DISABLED. A wallet already PENDING stays PENDING. DISABLED stays
            // DISABLED.
            if (walletTargetStatus.equals(WalletStatusEnum.DISABLED)) {
                if (WalletStatusEnum.ENABLED.equalWith(wallet.getDisabled())) { // enabled -> disabled
                    if (hasPendingTransactionOrders(accountCode)) {
                        // disable wallet job
                        walletTargetStatus = WalletStatusEnum.PENDING; // will be wallet disabled later
                        walletStatusJob.disableWallet(accountCode);
                    }
                } else if (WalletStatusEnum.PENDING.equalWith(wallet.getDisabled())) { // pending -> disabled
                    walletTargetStatus = WalletStatusEnum.PENDING; // will remain pending until disabled
                }
            } else {
                // When an enable request arrives for a PENDING wallet, the job is notified before
                // the status is written as ENABLED.
                if (WalletStatusEnum.PENDING.equalWith(wallet.getDisabled())) {
                    walletStatusJob.enableWallet(accountCode);
                }
            }

            // The status is written through the caller's user id. A failure maps to
            // WALLET_DISABLE_FAIL or WALLET_ENABLE_FAIL by the requested direction, even when the
            // target was PENDING.
            if (!organisationModule.updateUserWallet(context.getUserId(), accountCode, walletTargetStatus.getCode())) {
                return request.getDisabled() == true ? ResCode.WALLET_DISABLE_FAIL : ResCode.WALLET_ENABLE_FAIL;
            }

            // The loaded wallet is given the same status, so the updateOrgWallet call below writes
            // a value that matches.
            wallet.setDisabled(walletTargetStatus.getCode());
        }

        if (!updateDisabled) {
            wallet.setAccountName(request.getAccountName());
            wallet.setAccountLogo(request.getAccountLogo());
            wallet.setPaymentMethod(PaymentMethodUtils.buildPaymentMethod(paymentMethodSet));
        }
        // The path code is set back on the wallet before it is saved.
        wallet.setAccountCode(accountCode);
        wallet.setModifyDate(UTCTime.getUTCTime());

        if (!organisationModule.updateOrgWallet(wallet)) {
            // Any request that carries a disabled flag reports an enable or disable failure, even
            // in full-edit mode where a name was also given.
            if (request.getDisabled() != null) {
                return request.getDisabled() == true ? ResCode.WALLET_DISABLE_FAIL : ResCode.WALLET_ENABLE_FAIL ;
            }
            return ResCode.WALLET_UPDATE_FAIL;
        }

        // The PayEase relation is rebound only in full-edit mode, with a non-blank payeaseType and
        // PAYEASE among the methods. This happens after the wallet is saved, so a failure here
        // leaves the other edits stored.
        if (!updateDisabled && StringUtils.isNotBlank(request.getPayeaseType()) && needPayeaseNo(paymentMethodSet)
                && !bindWalletToPayease(accountCode, request.getPayeaseType())) {
            return ResCode.WALLET_PAYEASE_FAIL;
        }

        return ResCode.SUCCESS;
    }

    
    /**
     * A blank name returns WALLET_NEED_ACCOUNT_NAME. While creating, any wallet in the
     * organisation with that name is a clash. While updating, a clash exists only when the wallet
     * found has a different account code from the one being edited.
     */
    private ResCode checkWalletName(String walletName, String accoutCode, Integer organisationId, boolean walletCreating) {
        if (StringUtils.isBlank(walletName)) {
            return ResCode.WALLET_NEED_ACCOUNT_NAME;
        }
        OrgWallet wallet = organisationModule.getUserWalletByName(walletName, organisationId);
        if (wallet != null) {
            if (walletCreating) {
                return ResCode.WALLET_ACCOUNT_NAME_EXIST;
            } else {
                if (!wallet.getAccountCode().equals(accoutCode)) {
                    return ResCode.WALLET_ACCOUNT_NAME_EXIST;
                }
            }
        }
        return ResCode.SUCCESS;
    }
    
    /**
     * A wallet counts as having pending orders when the module returns a non-empty list. A null
     * list counts as none.
     */
    private boolean hasPendingTransactionOrders(String accountCode) {
        List<TransactionOrder> pendingOrders = transactionOrderModule.getPendingOrderByWallet(accountCode);
        return CollectionUtils.isNotEmpty(pendingOrders);
    }

    /**
     * Admins get every wallet in the organisation. Other roles get the wallets bound to their user
     * id, each loaded by code, and codes that no longer resolve to a wallet are skipped. No
     * matches yields an empty list, never null.
     */
    private List<WalletVO> getWalletsInternal(PermissionLevel perLevel, LoginContext context) {
        List<WalletVO> walletVOList = new ArrayList<WalletVO>();
        if (perLevel == PermissionLevel.ADMIN) {
            List<OrgWallet> walletList = organisationModule.getOrgWalletList(context.getOrganisationId());
            if (CollectionUtils.isNotEmpty(walletList)) {
                for (OrgWallet wallet : walletList) {
                    walletVOList.add(assembleWalletVO(wallet));
                }
            }
        } else {
            List<String> accountCodeList = organisationModule.getUserWalletList(context.getUserId());
            if (CollectionUtils.isNotEmpty(accountCodeList)) {
                for (String accountCode : accountCodeList) {
                    OrgWallet wallet = organisationModule.getUserWallet(accountCode);
                    if (wallet != null) {
                        walletVOList.add(assembleWalletVO(wallet));
                    }
                }
            }
        }
        return walletVOList;
    }

    /**
     * Copies the stored wallet into a view object, parses its payment gateway, and attaches its
     * PayEase number. It then adjusts the status, currency and amounts for display.
     */
    private WalletVO assembleWalletVO(OrgWallet wallet) {
        WalletVO walletVO = new WalletVO();
        BeanUtils.copyProperties(wallet, walletVO);
        
        walletVO.parsePaymentGateway();

        walletVO.setPayeaseType(walletPayEaseModule.getPayeaseNoByAccountCode(wallet.getAccountCode()));

        if (walletVO.getDisabled() != null) {
            // PENDING is shown to clients as DISABLED, so the interim state is not visible in
            // listings.
            if (WalletStatusEnum.PENDING.equalWith(walletVO.getDisabled())) {
                walletVO.setDisabled(WalletStatusEnum.DISABLED.getCode());
            }
        }

        Integer currency = walletVO.getCurrency();
        // The currency string is looked up before the CNY override below. A CNY wallet therefore
        // shows the CNY string next to the organisation's primary currency id.
        walletVO.setCurrencyString(configService.getCurrencyById(currency));
        if (CurrencyType.CNY.getId().equals(currency)) {
            Organisation organisation = organisationModule.getOrg(walletVO.getOrganisationId());
            if (organisation != null) {
                currency = organisation.getPrimaryCurrencyId();
                walletVO.setCurrency(currency);
            }
        }

        // Null amounts count as zero. For example, amount 10.00 with unavailable 2.50 gives
        // available 10.00, progress 2.50 and balance 12.50.
        walletVO.setProgressAmt(Option.of(wallet.getUnavailableAmount()).getOrElse(new BigDecimal(0)));
        walletVO.setAvailableAmt(Option.of(wallet.getAmount()).getOrElse(new BigDecimal(0)));
        walletVO.setBalanceAmt(Option.of(wallet.getAmount()).getOrElse(new BigDecimal(0))
                .add(Option.of(wallet.getUnavailableAmount()).getOrElse(new BigDecimal(0))));
        return walletVO;
    }

    /**
     * The organisation must have an admin, or ORG_ADMIN_NOT_EXIST is returned before any binding.
     * The caller is bound first, then the admin when they are a different user. An admin creating
     * a wallet is therefore bound only once.
     */
    private ResCode bindWalletToUser(String accountCode, String userCode, Integer orgId) {
        String adminCode = organisationModule.getOrgAdminIdByOrgId(orgId);
        if (StringUtils.isBlank(adminCode)) {
            return ResCode.ORG_ADMIN_NOT_EXIST;
        }
        if (!organisationModule.bindWalletToUser(accountCode, userCode)) {
            return ResCode.WALLET_BIND_USER_FAIL;
        }
        if (!userCode.equals(adminCode)
                && !organisationModule.bindWalletToUser(accountCode, adminCode)) {
            return ResCode.WALLET_BIND_USER_FAIL;
        }
        return ResCode.SUCCESS;
    }

    /**
     * Returns the module's success flag; the callers turn false into WALLET_PAYEASE_FAIL.
     */
    private boolean bindWalletToPayease(String accountCode, String payeaseType) {
        return walletPayEaseModule.updateWalletPayEaseRelation(accountCode, payeaseType);
    }

    /**
     * True when WeChat or Alipay is selected. Only in that case does a full edit overwrite the
     * website URL.
     */
    private boolean needWebsiteUrl(Set<PaymentType> paymentMethodSet) {
        return paymentMethodSet.contains(PaymentType.WECHAT)
                || paymentMethodSet.contains(PaymentType.ALIPAY);
    }

    /**
     * True only when PAYEASE is among the selected payment methods.
     */
    private boolean needPayeaseNo(Set<PaymentType> paymentMethodSet) {
        return paymentMethodSet.contains(PaymentType.PAYEASE);
    }
    
    /**
     * Constructs the controller directly, outside Spring, and calls addWallet with an empty
     * request body.
     */
    public static void main(String[] args) {
    	WalletController controller = new WalletController();
    	RequestAddWalletBody addWalletBody = new RequestAddWalletBody();
    	controller.addWallet(addWalletBody);
	}

}
