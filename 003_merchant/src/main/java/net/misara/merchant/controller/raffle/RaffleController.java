/*
 * Exposes merchant endpoints to process a raffle red packet, list prize items that the caller's
 * wallets can redeem, and activate and then redeem a single prize item. Every handler reads the
 * caller from LoginContextHolder. The three prize handlers share one gate: WALLET_OPERATE
 * permission, an existing OrgUser, a known PermissionLevel, then a wallet set that is all
 * organisation wallets for ADMIN and the user's own wallets otherwise. Access to a prize is
 * decided by matching those wallet account codes against the prize's redemption wallets read
 * through AppRaffleMapper. Activation must come first: redeem refuses items without an activation
 * date, and activate refuses items that already have one.
 */
package net.misara.merchant.controller.raffle;

import com.google.gson.Gson;

import io.vavr.collection.List;

import java.util.ArrayList;
import java.util.Arrays;

import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.PermissionLevel;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.ResultBean;
import net.misara.common.model.AppPrizeDO;
import net.misara.common.model.AppPrizeItemDO;
import net.misara.common.model.AppPrizeRedemptionWalletDO;
import net.misara.common.model.AppRaffleDO;
import net.misara.common.model.OrgWallet;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.raffle.request.ProcessRedPacketRequest;
import net.misara.merchant.controller.raffle.response.MerchantRaffleCommonResponse;
import net.misara.merchant.controller.raffle.response.MerchantRedemptionPrizeResponse;
import net.misara.merchant.controller.raffle.response.MerchantRedemptionPrizesResponse;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.repository.AppRaffleMapper;
import net.misara.merchant.service.AppPaymentService;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.IUserDataModule;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Keeps no per-request state in fields; each handler builds its own Gson and response object, so
 * the only shared members are the final collaborators set by the constructor.
 */
@RestController
public class RaffleController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RaffleController.class);

    /**
     * All raffle, prize, prize item and prize-to-wallet reads in this class go through this
     * mapper, as does the one update method used by activate and redeem.
     */
    private final AppRaffleMapper appRaffleMapper;
    private final AppPaymentService appPaymentService;
    /**
     * Supplies the caller's wallets in two ways: the full organisation list for admins, or account
     * codes plus a per-code wallet lookup for other roles.
     */
    private final IOrganisationModule organisationModule;
    private final IUserDataModule userDataModule;
    private final IPermissionModule permissionModule;

    /**
     * A single constructor taking every collaborator, so Spring can inject them all and the fields
     * can stay final.
     */
    public RaffleController(AppRaffleMapper appRaffleMapper,
                            AppPaymentService appPaymentService,
                            IOrganisationModule organisationModule,
                            IUserDataModule userDataModule,
                            IPermissionModule permissionModule) {
        this.appRaffleMapper = appRaffleMapper;
        this.appPaymentService = appPaymentService;
        this.organisationModule = organisationModule;
        this.userDataModule = userDataModule;
        this.permissionModule = permissionModule;
    }

    /**
     * Checks only that both ids are present and positive, then passes them with the caller's login
     * context to AppPaymentService. A true result becomes "succeeded" and anything else "failed",
     * always with HTTP 200.
     */
    @PostMapping("/org/app/raffle/red_packet/process")
    public ResponseEntity processRedPacket(@RequestBody(required = false) ProcessRedPacketRequest request) {
        try {
            Gson gson = new Gson();
            LoginContext loginContext = LoginContextHolder.getContext();
            // The request is logged before the null check; Gson serialises a null request as the
            // text "null", so this line does not fail on an empty body.
            LOGGER.info("Process Request: request = " + gson.toJson(request));

            if (request == null) {
                LOGGER.info("Process RedPacket: request is null");
                return ResponseEntity.ok(new ResultBean(null, ResCode.APP_AUTH_PARAMETERS_MISSING));
            }
            // Zero and negative ids are rejected with the same code as a missing id, because none
            // of them can name a real raffle or prize item.
            if (request.getRaffleId() == null || request.getRaffleId() <= 0) {
                LOGGER.info("Process RedPacket: raffle id is not valid");
                return ResponseEntity.ok(new ResultBean(null, ResCode.APP_AUTH_PARAMETERS_MISSING));
            }
            if (request.getPrizeItemId() == null || request.getPrizeItemId() <= 0) {
                LOGGER.info("Process RedPacket: prize item id is not valid");
                return ResponseEntity.ok(new ResultBean(null, ResCode.APP_AUTH_PARAMETERS_MISSING));
            }

            boolean result = appPaymentService.processRedPacket(loginContext, request.getRaffleId(), request.getPrizeItemId());
            return ResponseEntity.ok(new ResultBean(result ? "succeeded" : "failed"));
        } catch (Exception e) {
            // Only the stack frames are logged, one per line; the exception's own message is not
            // part of the log text.
            LOGGER.error("Process RedPacket: " + String.join("\n",
                    List.ofAll(Arrays.asList(e.getStackTrace()))
                            .map(StackTraceElement::toString).toJavaList()));
            return ResponseEntity.ok(new ResultBean("failed"));
        }
    }

    /**
     * Builds the list in stages: caller wallets, then their redemption links, then distinct prize
     * ids, then the prizes, their raffles and their issued items, and finally one flat row per
     * item. The optional pin and status values are passed unchanged to the item query.
     */
    @GetMapping("/org/raffle/prizes")
    public ResponseEntity getMerchantRedemptionPrizes(@RequestParam(required = false) String pin,
                                                      @RequestParam(required = false) String status) {
        try {
            Gson gson = new Gson();
            LoginContext loginContext = LoginContextHolder.getContext();

            MerchantRedemptionPrizesResponse response = new MerchantRedemptionPrizesResponse();

            // Permission is checked before the user lookup, so a caller without WALLET_OPERATE
            // gets 403 even if no OrgUser record exists for them.
            if (!permissionModule.hasPermission(loginContext.getUserId(), PermissionCode.WALLET_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity(response, HttpStatus.FORBIDDEN);
            }

            OrgUser user = userDataModule.getOrgUser(loginContext.getUserId());

            // A login context whose user id has no OrgUser is reported as a token error with HTTP
            // 401.
            if (user == null) {
                response.setCode(ResCode.TOKEN_ERROR);
                return new ResponseEntity(response, HttpStatus.UNAUTHORIZED);
            }

            // A role id with no matching PermissionLevel is treated as having no permission.
            PermissionLevel perLevel = PermissionLevel.getEnum(user.getRoleId());
            if (perLevel == null) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity(response, HttpStatus.FORBIDDEN);
            }

            java.util.List<OrgWallet> walletList = new ArrayList<>();
            // For non-admins each account code is looked up separately and codes that return null
            // are dropped; for example codes A and B where B has no wallet give a list holding
            // only A.
            if (perLevel == PermissionLevel.ADMIN) {
                walletList.addAll(organisationModule.getOrgWalletList(loginContext.getOrganisationId()));
            } else {
                java.util.List<String> accountCodeList = organisationModule.getUserWalletList(loginContext.getUserId());
                for (String accountCode : accountCodeList) {
                    OrgWallet wallet = organisationModule.getUserWallet(accountCode);
                    if (wallet != null) {
                        walletList.add(wallet);
                    }
                }
            }

            LOGGER.info("OrgRafflePrizes: role = " + perLevel.getFlag() + ", wallet list = " + gson.toJson(walletList));

            // Wallet account codes are the ids that the redemption-wallet table is queried by.
            java.util.List<String> walletIds = List.ofAll(walletList).map(OrgWallet::getAccountCode).toJavaList();
            if (CollectionUtils.isNotEmpty(walletIds)) {
                java.util.List<AppPrizeRedemptionWalletDO> allRedemptionWallets = new ArrayList<>();
                // One query runs per wallet and the results are concatenated, so a prize linked to
                // two of the caller's wallets appears twice here until the distinct step below.
                for (String walletId : walletIds) {
                    java.util.List<AppPrizeRedemptionWalletDO> redemptionWallets = appRaffleMapper.getPrizeRedemptionWalletsByWalletId(walletId);
                    if (CollectionUtils.isNotEmpty(redemptionWallets)) {
                        allRedemptionWallets.addAll(redemptionWallets);
                    }
                }
                LOGGER.info("OrgRafflePrizes: role = " + perLevel.getFlag() + ", redemption wallet list = " + gson.toJson(allRedemptionWallets));

                // Example: wallet W1 links prizes 5 and 7 and wallet W2 links prize 7, which gives
                // prize ids [5, 7].
                java.util.List<Integer> prizeIds = List.ofAll(allRedemptionWallets).map(AppPrizeRedemptionWalletDO::getPrizeId).distinct().toJavaList();
                if (CollectionUtils.isNotEmpty(prizeIds)) {
                    java.util.List<AppPrizeDO> prizes = appRaffleMapper.getPrizesByIds(prizeIds);
                    LOGGER.info("OrgRafflePrizes: role = " + perLevel.getFlag() + ", redemption prize list = " + gson.toJson(prizes));

                    // Raffle ids come from the fetched prizes, deduplicated, so several prizes of
                    // one raffle cause one lookup of that raffle.
                    java.util.List<AppRaffleDO> raffles = appRaffleMapper.
                            getRafflesByIds(List.ofAll(prizes).map(AppPrizeDO::getRaffleId).distinct().toJavaList());
                    LOGGER.info("OrgRafflePrizes: role = " + perLevel.getFlag() + ", redemption raffle list = " + gson.toJson(raffles));

                    // Passes pin, status and the current UTC time string to the query; how they
                    // narrow the issued items is decided by the mapper.
                    java.util.List<AppPrizeItemDO> prizeItems = appRaffleMapper.getIssuedPrizeItemsByPrizeIds(prizeIds, pin, status, UTCTime.getUTCTime());
                    LOGGER.info("OrgRafflePrizes: role = " + perLevel.getFlag() + ", redemption prizeItems list = " + gson.toJson(prizeItems));
                    if (CollectionUtils.isNotEmpty(prizeItems)) {
                        java.util.List<MerchantRedemptionPrizeResponse> items = new ArrayList<>();
                        // Each item is joined in memory with its prize and raffle by scanning the
                        // fetched lists, so the work grows with items times prizes. getOrNull
                        // yields null when no element matches.
                        for (AppPrizeItemDO prizeItem : prizeItems) {
                            AppPrizeDO prize = List.ofAll(prizes).filter(it -> it.getId() == prizeItem.getPrizeId()).getOrNull();
                            AppRaffleDO raffle = List.ofAll(raffles).filter(it -> it.getId() == prize.getRaffleId()).getOrNull();
                            // Each row merges the item's own fields (pin, transaction, user and
                            // its dates) with the prize details and the raffle's title.
                            MerchantRedemptionPrizeResponse item = new MerchantRedemptionPrizeResponse();
                            item.setId(prizeItem.getId());
                            item.setType(prize.getType());
                            item.setPin(prizeItem.getPin());
                            item.setTransactionId(prizeItem.getTransactionId());
                            item.setUserId(prizeItem.getUserId());
                            item.setIssueDate(prizeItem.getIssueDate());
                            item.setActivationDate(prizeItem.getActivationDate());
                            item.setRedeemDate(prizeItem.getRedeemDate());
                            item.setRaffle(raffle.getTitle());
                            item.setTitle(prize.getTitle());
                            item.setImageUrl(prize.getImageUrl());
                            item.setValue(prize.getValue());
                            item.setSponsor(prize.getSponsor());
                            item.setConditions(prize.getConditions());
                            item.setStartDate(prize.getStartDate());
                            item.setEndDate(prize.getEndDate());
                            items.add(item);
                        }
                        response.setPrizes(items);
                        response.setCode(ResCode.SUCCESS);
                        return ResponseEntity.ok(response);
                    }
                }
            }

            // Reached when the caller has no wallets, no redemption links or no matching items;
            // that outcome is reported as success with an empty list, not as an error.
            response.setPrizes(new ArrayList<>());
            response.setCode(ResCode.SUCCESS);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("OrgRafflePrizes: " + String.join("\n",
                    List.ofAll(Arrays.asList(e.getStackTrace()))
                            .map(StackTraceElement::toString).toJavaList()));
            // Any exception in the pipeline is returned as a FAIL code with HTTP 200 and no prize
            // list.
            MerchantRedemptionPrizesResponse response = new MerchantRedemptionPrizesResponse();
            response.setCode(ResCode.FAIL);
            return ResponseEntity.ok(response);
        }
    }

    /**
     * Validates the id before any permission work, applies the shared wallet gate, then requires
     * the item to exist, not yet be activated and be redeemable at one of the caller's wallets
     * before stamping it.
     */
    @PutMapping("/org/raffle/prize/{id}/activate")
    public ResponseEntity activatePrizeItem(@PathVariable(required = false) Integer id) {
        try {
            Gson gson = new Gson();
            LoginContext loginContext = LoginContextHolder.getContext();

            MerchantRaffleCommonResponse response = new MerchantRaffleCommonResponse();

            // A missing or non-positive path id is reported as a data check failure with HTTP 200,
            // before permission is looked at.
            if (id == null || id <= 0) {
                response.setCode(ResCode.FAIL_CHECK_DATA);
                return ResponseEntity.ok(response);
            }

            if (!permissionModule.hasPermission(loginContext.getUserId(), PermissionCode.WALLET_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity(response, HttpStatus.FORBIDDEN);
            }

            OrgUser user = userDataModule.getOrgUser(loginContext.getUserId());

            if (user == null) {
                response.setCode(ResCode.TOKEN_ERROR);
                return new ResponseEntity(response, HttpStatus.UNAUTHORIZED);
            }

            PermissionLevel perLevel = PermissionLevel.getEnum(user.getRoleId());
            if (perLevel == null) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity(response, HttpStatus.FORBIDDEN);
            }

            java.util.List<OrgWallet> walletList = new ArrayList<>();
            if (perLevel == PermissionLevel.ADMIN) {
                walletList.addAll(organisationModule.getOrgWalletList(loginContext.getOrganisationId()));
            } else {
                java.util.List<String> accountCodeList = organisationModule.getUserWalletList(loginContext.getUserId());
                for (String accountCode : accountCodeList) {
                    OrgWallet wallet = organisationModule.getUserWallet(accountCode);
                    if (wallet != null) {
                        walletList.add(wallet);
                    }
                }
            }

            // The item is loaded only after the caller's wallets are resolved; an unknown id gives
            // FAIL_CHECK_DATA.
            AppPrizeItemDO prizeItem = appRaffleMapper.getPrizeItemById(id);
            if (prizeItem == null) {
                response.setCode(ResCode.FAIL_CHECK_DATA);
                return ResponseEntity.ok(response);
            }

            // Any non-blank activation date counts as activated, which stops an item being
            // activated a second time.
            if (StringUtils.isNotBlank(prizeItem.getActivationDate())) {
                response.setCode(ResCode.APP_RAFFLE_PRIZE_ITEM_ACTIVATED_ALREADY);
                return ResponseEntity.ok(response);
            }

            // Update is allowed only when at least one caller wallet code is among the prize's
            // redemption wallet ids. Example: caller [A, B] and prize links [B, C] share B, so it
            // is allowed. A caller with no wallets keeps false and gets FAIL_NO_PERMISSION with
            // HTTP 200, not 403.
            boolean hasPermissionToUpdate = false;
            java.util.List<String> walletIds = List.ofAll(walletList).map(OrgWallet::getAccountCode).toJavaList();
            if (CollectionUtils.isNotEmpty(walletIds)) {
                java.util.List<AppPrizeRedemptionWalletDO> redemptionWallets = appRaffleMapper.getPrizeRedemptionWalletsByPrizeId(prizeItem.getPrizeId());
                java.util.List<String> redemptionWalletIds = List.ofAll(redemptionWallets).map(AppPrizeRedemptionWalletDO::getWalletId).toJavaList();
                LOGGER.info("Activate PrizeItem: User wallet ids = " + gson.toJson(walletIds));
                LOGGER.info("Activate PrizeItem: Redemption wallet ids = " + gson.toJson(redemptionWalletIds));
                // Builds the intersection in the caller's wallet order; only whether it is empty
                // matters.
                java.util.List<String> commonWalletIds = List.ofAll(walletIds).filter(it -> List.ofAll(redemptionWalletIds).contains(it)).toJavaList();
                if (CollectionUtils.isNotEmpty(commonWalletIds)) {
                    hasPermissionToUpdate = true;
                }
            }

            if (hasPermissionToUpdate) {
                // One timestamp is read once and passed in the fifth and seventh argument
                // positions, so both values hold the same instant; redeem passes its timestamp in
                // the sixth and seventh positions instead.
                String utcStr = UTCTime.getUTCTime();
                int result = appRaffleMapper.updatePrizeItem(prizeItem.getId(), null, null, null, utcStr, null, utcStr);
                // The mapper's returned count is taken as the number of rows changed; zero is
                // reported as FAIL.
                if (result > 0) {
                    response.setCode(ResCode.SUCCESS);
                    return ResponseEntity.ok(response);
                } else {
                    response.setCode(ResCode.FAIL);
                    return ResponseEntity.ok(response);
                }
            } else {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return ResponseEntity.ok(response);
            }
        } catch (Exception e) {
            LOGGER.error("Activate PrizeItem: " + String.join("\n",
                    List.ofAll(Arrays.asList(e.getStackTrace()))
                            .map(StackTraceElement::toString).toJavaList()));
            // Exceptions become a FAIL code with HTTP 200, the same shape as the listing handler's
            // failure.
            MerchantRedemptionPrizesResponse response = new MerchantRedemptionPrizesResponse();
            response.setCode(ResCode.FAIL);
            return ResponseEntity.ok(response);
        }
    }

    /**
     * Follows the same steps as activation but needs the reverse item state: an activation date
     * must be present and the redeem date must be blank.
     */
    @PutMapping("/org/raffle/prize/{id}/redeem")
    public ResponseEntity redeemPrizeItem(@PathVariable(required = false) Integer id) {
        try {
            Gson gson = new Gson();
            LoginContext loginContext = LoginContextHolder.getContext();

            MerchantRaffleCommonResponse response = new MerchantRaffleCommonResponse();

            if (id == null || id <= 0) {
                response.setCode(ResCode.FAIL_CHECK_DATA);
                return ResponseEntity.ok(response);
            }

            if (!permissionModule.hasPermission(loginContext.getUserId(), PermissionCode.WALLET_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity(response, HttpStatus.FORBIDDEN);
            }

            OrgUser user = userDataModule.getOrgUser(loginContext.getUserId());
            if (user == null) {
                response.setCode(ResCode.TOKEN_ERROR);
                return new ResponseEntity(response, HttpStatus.UNAUTHORIZED);
            }

            PermissionLevel perLevel = PermissionLevel.getEnum(user.getRoleId());
            if (perLevel == null) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return new ResponseEntity(response, HttpStatus.FORBIDDEN);
            }

            java.util.List<OrgWallet> walletList = new ArrayList<>();
            if (perLevel == PermissionLevel.ADMIN) {
                walletList.addAll(organisationModule.getOrgWalletList(loginContext.getOrganisationId()));
            } else {
                java.util.List<String> accountCodeList = organisationModule.getUserWalletList(loginContext.getUserId());
                for (String accountCode : accountCodeList) {
                    OrgWallet wallet = organisationModule.getUserWallet(accountCode);
                    if (wallet != null) {
                        walletList.add(wallet);
                    }
                }
            }

            AppPrizeItemDO prizeItem = appRaffleMapper.getPrizeItemById(id);
            if (prizeItem == null) {
                response.setCode(ResCode.FAIL_CHECK_DATA);
                return ResponseEntity.ok(response);
            }

            // An item with no activation date cannot be redeemed yet; this is what enforces
            // activate-then-redeem order.
            if (StringUtils.isBlank(prizeItem.getActivationDate())) {
                response.setCode(ResCode.APP_RAFFLE_PRIZE_ITEM_NOT_ACTIVATED_ALREADY);
                return ResponseEntity.ok(response);
            }

            // A non-blank redeem date means the item was already redeemed, so each item is
            // redeemed at most once through this handler.
            if (StringUtils.isNotBlank(prizeItem.getRedeemDate())) {
                response.setCode(ResCode.APP_RAFFLE_PRIZE_ITEM_REDEEMED_ALREADY);
                return ResponseEntity.ok(response);
            }

            // Same wallet intersection as activation: the caller must share at least one wallet
            // code with the prize's redemption wallets.
            boolean hasPermissionToUpdate = false;
            java.util.List<String> walletIds = List.ofAll(walletList).map(OrgWallet::getAccountCode).toJavaList();
            if (CollectionUtils.isNotEmpty(walletIds)) {
                java.util.List<AppPrizeRedemptionWalletDO> redemptionWallets = appRaffleMapper.getPrizeRedemptionWalletsByPrizeId(prizeItem.getPrizeId());
                java.util.List<String> redemptionWalletIds = List.ofAll(redemptionWallets).map(AppPrizeRedemptionWalletDO::getWalletId).toJavaList();
                LOGGER.info("Redeem PrizeItem: User wallet ids = " + gson.toJson(walletIds));
                LOGGER.info("Redeem PrizeItem: Redemption wallet ids = " + gson.toJson(redemptionWalletIds));
                java.util.List<String> commonWalletIds = List.ofAll(walletIds).filter(it -> List.ofAll(redemptionWalletIds).contains(it)).toJavaList();
                if (CollectionUtils.isNotEmpty(commonWalletIds)) {
                    hasPermissionToUpdate = true;
                }
            }

            if (hasPermissionToUpdate) {
                String utcStr = UTCTime.getUTCTime();
                // Uses the same timestamp for both positions passed, the redeem position and the
                // final one shared with activation.
                int result = appRaffleMapper.updatePrizeItem(prizeItem.getId(), null, null, null, null, utcStr, utcStr);
                if (result > 0) {
                    response.setCode(ResCode.SUCCESS);
                    return ResponseEntity.ok(response);
                } else {
                    response.setCode(ResCode.FAIL);
                    return ResponseEntity.ok(response);
                }
            } else {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
                return ResponseEntity.ok(response);
            }
        } catch (Exception e) {
            // Logs the stack frames under a redeem label so failures here can be told apart from
            // activation failures in the log.
            LOGGER.error("Redeem PrizeItem: " + String.join("\n",
                    List.ofAll(Arrays.asList(e.getStackTrace()))
                            .map(StackTraceElement::toString).toJavaList()));
            MerchantRedemptionPrizesResponse response = new MerchantRedemptionPrizesResponse();
            response.setCode(ResCode.FAIL);
            return ResponseEntity.ok(response);
        }
    }

}
