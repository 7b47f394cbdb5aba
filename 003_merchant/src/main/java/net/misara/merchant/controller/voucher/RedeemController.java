/*
 * Signed HTTP endpoints that freeze, redeem and draw back gift-card vouchers for a wallet and a
 * merchant reference. Each handler first calls getData, which parses the request, looks up the
 * merchant key for user_id and checks an HMAC-SHA256 signature. Freeze keeps two NoSQL entries
 * with the same 30-minute expiry: a comma list of frozen codes per wallet/reference, and an owner
 * entry per code. Redeem requires confirm_codes to match exactly the frozen codes that are still
 * unredeemed, clears both kinds of entry, then calls the mapper's redeem for each code. Failures
 * are thrown as NullPointerException carrying a ResCode flag, and each handler's catch maps that
 * flag back to a code, so every path answers with HTTP 200.
 */
package net.misara.merchant.controller.voucher;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.SortedSet;
import io.vavr.control.Option;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.domain.ResCode;
import net.misara.common.model.VirtualGoodVoucherDO;
import net.misara.common.encrypt.Sha256;
import net.misara.merchant.model.VirtualGoods;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.service.INoSqlModule;
import net.misara.merchant.service.IUserDataModule;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RedeemController {

    private static final Logger log = LoggerFactory.getLogger(RedeemController.class);

    /**
     * The mapper reads and updates vouchers and goods, the user module supplies each merchant's
     * API key, and the NoSQL module holds the temporary freeze entries.
     */
    private final VirtualGoodsMapper virtualGoodsMapper;
    private final IUserDataModule userDataModule;
    private final INoSqlModule noSqlModule;

    @Autowired
    public RedeemController(VirtualGoodsMapper virtualGoodsMapper, IUserDataModule userDataModule, INoSqlModule noSqlModule) {
        this.virtualGoodsMapper = virtualGoodsMapper;
        this.userDataModule = userDataModule;
        this.noSqlModule = noSqlModule;
    }

    /**
     * Key for the comma list of codes frozen under one wallet and merchant reference; redeem
     * rebuilds the same key to find them.
     */
    private String generateFreezingKey(String walletId, String merchantReference) {
        return "GIFT_CARD_FREEZING_" + walletId + "_" + merchantReference;
    }

    /**
     * Per-code key whose value is "walletId,merchantReference", so a code held by one pair is
     * refused to any other pair.
     */
    private String generateFrozenCardKey(String code) {
        return "GIFT_CARD_FROZEN_" + code;
    }

    /**
     * Returns the request parameters as a string map after verifying the signature. A missing
     * user_id or a wrong signature throws with the matching ResCode flag. The request reader is
     * consumed here, so call this only once per request.
     */
    private HashMap<String, String> getData(HttpServletRequest request) throws Exception {
        String dataBody = IOUtils.toString(request.getReader());

        // POST bodies must be a flat JSON object of string values; for other methods the first
        // value of each parameter is used.
        HashMap<String, String> requestMap = request.getMethod().equalsIgnoreCase("POST")
                ? HashMap.ofAll(new Gson().fromJson(dataBody, new TypeToken<Map<String, String>>() {}.getType()))
                : HashMap.ofAll(request.getParameterMap()).mapValues(it -> it[0]);

        // user_id selects the merchant whose key signs the request, and it is itself part of the
        // signed message.
        String userId = requestMap.get("user_id").getOrElseThrow(() -> {
            throw new NullPointerException(ResCode.APP_AUTH_PARAMETERS_MISSING.getFlag());
        });
        // The merchant key serves both as the HMAC key and as the suffix of the signed message.
        String merKey = userDataModule.getMerchantAPIKey(userId);

        // All parameters except the signature, sorted by key as key=value pairs joined by '&', followed by the merchant key
        String signMessage = requestMap.remove("signature")
                .toList().sortBy(it -> it._1)
                .map(it -> it._1 + "=" + it._2)
                .reduce((prev, next) -> prev + "&" + next)
                + merKey;

        // remove returned a new map, so requestMap still holds the signature that is checked here,
        // case-insensitively. For {user_id=7, amount=5, signature=x}, the message is
        // "amount=5&user_id=7" followed by the key. Because user_id is always present, the list is
        // never empty and reduce cannot fail.
        requestMap.get("signature").filter(it -> it.equalsIgnoreCase(Sha256.hmacDigest(signMessage, merKey, "HmacSHA256"))).getOrElseThrow(() -> {
            RedeemController.log.error("gift card request signature is wrong!");
            throw new NullPointerException(ResCode.SIGNATURE_ERROR.getFlag());
        });

        // Logging happens only after verification, so only correctly signed requests reach the
        // log.
        log.info("gift card request: " + requestMap.toJavaMap().toString());
        return requestMap;
    }

    /**
     * Freezes one unredeemed code, or releases it when freeze_type is unfreeze, and returns the
     * face value of its virtual good.
     */
    @PostMapping("/v2/gift-card/freeze")
    ResponseEntity<?> freezeGiftCard(HttpServletRequest request) {
        try {
            log.info("Freezing gift card....");
            HashMap<String, String> requestMap = getData(request);

            String walletId = requestMap.get("wallet_id").getOrElseThrow(() -> {
                throw new NullPointerException(ResCode.APP_AUTH_PARAMETERS_MISSING.getFlag());
            });
            String barcode = requestMap.get("gift_card_code").getOrElseThrow(() -> {
                throw new NullPointerException(ResCode.APP_AUTH_PARAMETERS_MISSING.getFlag());
            });
            String merchantReference = requestMap.get("merchant_reference").getOrElseThrow(() -> {
                throw new NullPointerException(ResCode.APP_AUTH_PARAMETERS_MISSING.getFlag());
            });
            // A reference that already has vouchers recorded against it for this wallet is refused
            // as already used.
            if (!virtualGoodsMapper.getVouchersByWalletAndReference(walletId, merchantReference).isEmpty()) {
                throw new NullPointerException(ResCode.APP_REDEEM_CODE_ALREADY_EXIST.getFlag());
            }

            // The code must belong to this wallet and have a blank redeem code; otherwise the
            // response reports the card as not existing.
            VirtualGoodVoucherDO voucher = Option
                    .of(virtualGoodsMapper.getVoucherByWalletAndCode(walletId, barcode))
                    .filter(it -> StringUtils.isBlank(it.getRedeemCode()))
                    .getOrElseThrow(() -> {
                        throw new NullPointerException(ResCode.APP_GIFT_CARD_NOT_EXIST.getFlag());
                    });

            // Only the first linked virtual good is used, and it supplies the face value.
            VirtualGoods virtualGoods = List
                    .ofAll(virtualGoodsMapper.getVirtualGoodsByVoucherId(voucher.getId()))
                    .peekOption().getOrElseThrow(() -> {
                        throw new NullPointerException(ResCode.APP_MALL_GOODS_NOT_EXIST.getFlag());
                    });


            String freezeKey = generateFreezingKey(walletId, merchantReference);
            // A missing entry becomes [""], which the blank filter removes. The sorted set drops
            // duplicates, so freezing the same code twice changes nothing.
            SortedSet<String> frozenCodes = List
                    .ofAll(Arrays.asList(Option.of(noSqlModule.getValue(freezeKey)).getOrElse("").split(",")))
                    .filter(StringUtils::isNotBlank)
                    .toSortedSet();

            String frozenKey = generateFrozenCardKey(barcode);
            String frozenOwner = noSqlModule.getValue(frozenKey);
            // A code held by a different wallet/reference pair is reported with the same not-exist
            // flag as a missing card. The owner entry is then overwritten or deleted only by its
            // own pair.
            if (StringUtils.isNotBlank(frozenOwner) && !frozenOwner.equals(walletId + "," + merchantReference)) {
                throw new NullPointerException(ResCode.APP_GIFT_CARD_NOT_EXIST.getFlag());
            }
            // Any freeze_type other than "unfreeze" (case-insensitive), including an absent one,
            // freezes the code.
            if (requestMap.get("freeze_type").map(it -> it.equalsIgnoreCase("unfreeze")).getOrElse(false)) {
                frozenCodes = frozenCodes.remove(barcode);
                noSqlModule.delKey(frozenKey);
            } else {
                frozenCodes = frozenCodes.add(barcode);
                noSqlModule.setValue(frozenKey, walletId + "," + merchantReference);
                // Each freeze restarts this code's expiry, and the write below restarts the list's
                // expiry, so the two entries expire together.
                noSqlModule.expireKey(frozenKey, 60 * 30);
            }

            // An empty list is stored as an empty string, which later parses back to no codes.
            noSqlModule.setValue(freezeKey, String.join(",", frozenCodes));
            noSqlModule.expireKey(freezeKey, 60 * 30);

            // The face value is returned on unfreeze as well as on freeze.
            return ResponseEntity.ok(
                    ResCode.generateMap(ResCode.SUCCESS)
                            .put("face_value", virtualGoods.getValue())
                            .toJavaMap()
            );
        } catch (Exception ex) {
            log.error(ex.getMessage());
            // The exception message is looked up as a ResCode flag; if getEnum yields null, Option
            // falls back to FAIL.
            ResCode code = Option.of(ResCode.getEnum(ex.getMessage())).getOrElse(ResCode.FAIL);
            return ResponseEntity.ok(ResCode.generateMap(code).toJavaMap());
        }
    }

    /**
     * Redeems every code frozen under the wallet and reference, but only when the caller confirms
     * exactly that set. Returns the total face value and the number of codes the mapper updated.
     */
    @PostMapping("/v2/gift-card/redeem")
    ResponseEntity<?> redeemGiftCard(HttpServletRequest request) {
        try {
            log.info("Redeeming gift card....");
            HashMap<String, String> requestMap = getData(request);

            String walletId = requestMap.get("wallet_id").getOrElseThrow(() -> {
                throw new NullPointerException(ResCode.APP_AUTH_PARAMETERS_MISSING.getFlag());
            });
            String merchantReference = requestMap.get("merchant_reference").getOrElseThrow(() -> {
                throw new NullPointerException(ResCode.APP_AUTH_PARAMETERS_MISSING.getFlag());
            });
            // Codes are trimmed, blanks dropped, deduplicated and sorted; for example " B, A,,A"
            // becomes [A, B].
            List<String> confirmCodes = requestMap.get("confirm_codes")
                    .map(it -> it.split(",")).map(Arrays::asList).map(List::ofAll)
                    .map(it -> it.map(String::trim)).map(it -> it.filter(StringUtils::isNotBlank))
                    .map(List::distinct).map(List::sorted)
                    .getOrElseThrow(() -> {
                        throw new NullPointerException(ResCode.APP_AUTH_PARAMETERS_MISSING.getFlag());
                    });

            String freezeKey = generateFreezingKey(walletId, merchantReference);
            // Frozen codes are checked again against the database: codes no longer found, or
            // already given a redeem code, are dropped. The rest are sorted so they compare
            // element by element with confirmCodes.
            List<String> redeemingCodes = List
                    .ofAll(Arrays.asList(Option.of(noSqlModule.getValue(freezeKey)).getOrElse("").split(",")))
                    .filter(StringUtils::isNotBlank)
                    .map(it -> virtualGoodsMapper.getVoucherByWalletAndCode(walletId, it))
                    .filter(Objects::nonNull)
                    .filter(it -> StringUtils.isBlank(it.getRedeemCode()))
                    .map(VirtualGoodVoucherDO::getBarcode)
                    .distinct().sorted();

            // Nothing frozen, whether expired or never frozen, returns the not-frozen code
            // directly instead of throwing.
            if (redeemingCodes.isEmpty()) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_GIFT_CARD_NOT_FROZEN).toJavaMap());
            }

            // Both lists are sorted and distinct, so equal length plus pairwise equality means
            // equal sets: [A,B] against [A,B] passes, while [A] against [A,B] fails on length.
            if ( redeemingCodes.length() != confirmCodes.length() ||
                    redeemingCodes.zip(confirmCodes).filter(it -> !it._1.equals(it._2)).length() != 0)  {
                throw new NullPointerException(ResCode.APP_GIFT_CARD_NOT_COINCIDE.getFlag());
            }

            // Holds are cleared before the database updates, so codes whose update changes no row
            // are released too.
            redeemingCodes.map(this::generateFrozenCardKey).forEach(noSqlModule::delKey);
            noSqlModule.delKey(freezeKey);

            // Only codes whose update reports at least one affected row count. The vavr List is
            // eager, so each redeem call runs exactly once, here.
            List<String> redeemedCodes = redeemingCodes
                    .filter(code -> virtualGoodsMapper.redeemGiftCard(walletId, code, merchantReference) > 0);

            return ResponseEntity.ok(
                    ResCode.generateMap(ResCode.SUCCESS)
                            .put("total_amount",
                                    redeemedCodes
                                    .map(code -> virtualGoodsMapper.getVoucherByWalletAndCode(walletId, code))
                                    .map(voucher -> List.ofAll(virtualGoodsMapper.getVirtualGoodsByVoucherId(voucher.getId())))
                                    .map(List::peekOption)
                                    .map(it -> it.map(VirtualGoods::getValue).getOrElse(BigDecimal.ZERO))
                                    .fold(BigDecimal.ZERO, BigDecimal::add)
                                    .setScale(2, RoundingMode.HALF_UP)
                            ).put("count",
                                    redeemedCodes.length()
                            ).toJavaMap()
            );
        } catch (Exception ex) {
            log.error(ex.getMessage());
            // Same flag-to-ResCode mapping as in freeze, falling back to FAIL.
            ResCode code = Option.of(ResCode.getEnum(ex.getMessage())).getOrElse(ResCode.FAIL);
            return ResponseEntity.ok(ResCode.generateMap(code).toJavaMap());
        }
    }

    /**
     * Draws back every voucher recorded under the wallet and merchant reference, returning their
     * summed face value and the count reported by the mapper.
     */
    @PostMapping("/v2/gift-card/drawback")
    ResponseEntity<?> drawbackGiftCard(HttpServletRequest request) {
        try {
            log.info("Drawing back gift card....");
            HashMap<String, String> requestMap = getData(request);

            String merchantReference = requestMap.get("merchant_reference").getOrElseThrow(() -> {
                throw new NullPointerException(ResCode.APP_AUTH_PARAMETERS_MISSING.getFlag());
            });
            String walletId = requestMap.get("wallet_id").getOrElseThrow(() -> {
                throw new NullPointerException(ResCode.APP_AUTH_PARAMETERS_MISSING.getFlag());
            });

            // The put arguments are evaluated in order, so the total is summed from vouchers found
            // before drawbackGiftCard runs. The count is whatever that mapper call returns.
            return ResponseEntity.ok(
                    ResCode.generateMap(ResCode.SUCCESS).put("total_amount",
                            List
                            .ofAll(virtualGoodsMapper.getVouchersByWalletAndReference(walletId, merchantReference))
                            .map(it -> List.ofAll(virtualGoodsMapper.getVirtualGoodsByVoucherId(it.getId())))
                            .map(List::peekOption)
                            .map(it -> it.map(VirtualGoods::getValue).getOrElse(BigDecimal.ZERO))
                            .fold(BigDecimal.ZERO, BigDecimal::add)
                            .setScale(2, RoundingMode.HALF_UP)
                    ).put("count", virtualGoodsMapper.drawbackGiftCard(walletId, merchantReference))
                    .toJavaMap()
            );
        } catch (Exception ex) {
            log.error(ex.getMessage());
            // Same flag-to-ResCode mapping as the other handlers, falling back to FAIL.
            ResCode code = Option.of(ResCode.getEnum(ex.getMessage())).getOrElse(ResCode.FAIL);
            return ResponseEntity.ok(ResCode.generateMap(code).toJavaMap());
        }
    }
}
