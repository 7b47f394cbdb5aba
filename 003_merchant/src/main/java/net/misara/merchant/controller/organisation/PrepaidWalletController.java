/*
 * Serves two GET endpoints over a user's prepaid wallets, both taking the user id from
 * LoginContextHolder and querying PrepaidWalletMapper. One pages through wallet transaction
 * details filtered by wallet code, type and date range, limited to wallets the user owns; the
 * other lists the wallets with a summed credit total. Each record is turned into a map by the
 * injected ObjectMapper with its date fields replaced by epoch milliseconds, and any exception
 * becomes a 400 response carrying the FAIL code.
 */
package net.misara.merchant.controller.organisation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vavr.collection.HashMap;
import io.vavr.control.Option;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jodd.util.StringUtil;

import net.misara.common.domain.LoginContext;
import net.misara.common.domain.ResCode;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.model.PrepaidWallet;
import net.misara.merchant.repository.PrepaidWalletMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/org")
public class PrepaidWalletController {

    private static final Logger logger = LoggerFactory.getLogger(PrepaidWalletController.class);

    private final PrepaidWalletMapper prepaidWalletMapper;
    private final ObjectMapper objectMapper;

    @Autowired
    public PrepaidWalletController(final PrepaidWalletMapper prepaidWalletMapper, final ObjectMapper objectMapper) {
        this.prepaidWalletMapper = prepaidWalletMapper;
        this.objectMapper = objectMapper;
    }

    @GetMapping(value = "/prepaid-wallets/details")
    ResponseEntity<?> getWalletDetails(final HttpServletRequest request) {
        try {
            // Wrapping the parameters in a vavr HashMap makes each lookup an Option, so absent
            // parameters fall back to the defaults below.
            final HashMap<String, String[]> paramMap = HashMap.ofAll(request.getParameterMap());
            // Missing paging parameters default to size 10 and page 1; a non-numeric value throws
            // NumberFormatException, which the catch turns into a 400.
            final Integer pageSize = paramMap.get("pageSize").map(it -> Integer.parseInt(it[0])).getOrElse(10);
            final Integer pageNumber = paramMap.get("pageNumber").map(it -> Integer.parseInt(it[0])).getOrElse(1);
            // Bare dates are widened to whole days: a startDate value d becomes "d 00:00:00" and
            // an endDate value becomes "d 23:59:59"; absent dates stay null.
            final String startDate = paramMap.get("startDate").map(it -> it[0]).map(it -> it + " 00:00:00").getOrNull();
            final String endDate = paramMap.get("endDate").map(it -> it[0]).map(it -> it + " 23:59:59").getOrNull();
            // A missing login context throws here, and the catch reports it as a 400 FAIL, not as
            // a 401.
            final String userId = Option.of(LoginContextHolder.getContext()).map(LoginContext::getUserId).getOrElseThrow(() -> {
                throw new NullPointerException("Not Login");
            });
            // The user's own wallet codes; if there are none the call throws, so a user without
            // wallets gets a 400 instead of an empty page.
            final List<String> allCashWalledIdList = io.vavr.collection.List.ofAll(prepaidWalletMapper.getPrepaidWalletList(userId)).map(PrepaidWallet::getCode).toJavaList();
            if (allCashWalledIdList.isEmpty()) {
                throw new NullPointerException("No prepaid wallets are found for user: " + userId);
            }
            // All values of a repeated prepaidWalletCode parameter are taken, defaulting to every
            // owned code; both queries filter them against the owned list, so codes of wallets the
            // user does not own are dropped.
            final List<String> prepaidWalletCodeList = paramMap.get("prepaidWalletCode").map(Arrays::asList).getOrElse(allCashWalledIdList);
            final List<String> type = paramMap.get("type").map(Arrays::asList).getOrElse(io.vavr.collection.List.of(
                    "CreditTopUp", "CreditAdjust", "CreditWithDraw", "StaticPay", "Refunds"
            ).toJavaList());
            final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            // Count and page use the same filters, and the offset is pageSize*(pageNumber-1), so
            // size 10 and page 3 skip 20 rows. Each row's createDate and modifyDate strings are
            // parsed with the pattern above, read as UTC and sent as epoch milliseconds; a string
            // not matching the pattern throws and yields a 400.
            return ResponseEntity.ok(ResCode.generateMap(ResCode.SUCCESS)
                    .put("pageSize", pageSize)
                    .put("pageNumber", pageNumber)
                    .put("total", prepaidWalletMapper.countPrepaidWalletDetailList(
                            io.vavr.collection.List.ofAll(prepaidWalletCodeList).filter(allCashWalledIdList::contains).toJavaList(), type, startDate, endDate
                    ))
                    .put("list", io.vavr.collection.List.ofAll(prepaidWalletMapper.getPrepaidWalletDetailList(
                            io.vavr.collection.List.ofAll(prepaidWalletCodeList).filter(allCashWalledIdList::contains).toJavaList(), type, startDate, endDate, pageSize, pageSize * (pageNumber - 1)
                    )).map(it -> HashMap.ofAll(objectMapper.convertValue(it, new TypeReference<Map<String, Object>>() {
                    })).put("createDate", LocalDateTime.parse(it.getCreateDate(), dateTimeFormatter).atZone(ZoneId.of("UTC")).toEpochSecond() * 1000L).put("modifyDate", LocalDateTime.parse(it.getModifyDate(), dateTimeFormatter).atZone(ZoneId.of("UTC")).toEpochSecond() * 1000L).toJavaMap()).toJavaList())
                    .toJavaMap());

        } catch (Exception e) {
            // The message and the stack trace are logged, but the client only receives the generic
            // FAIL code.
            logger.error(e.getMessage());
            logger.error(Arrays.toString(e.getStackTrace()));
            return ResponseEntity.badRequest().body(ResCode.generateMap(ResCode.FAIL).toJavaMap());
        }
    }

    @GetMapping(value = "/prepaid-wallets")
    ResponseEntity<?> getWallets(final HttpServletRequest request) {
        try {
            final HashMap<String, String[]> paramMap = HashMap.ofAll(request.getParameterMap());
            final String userId = Option.of(LoginContextHolder.getContext()).map(LoginContext::getUserId).getOrElseThrow(() -> {
                throw new NullPointerException("Not Login");
            });

            // Unlike the details endpoint, an empty wallet list is not an error: the total folds
            // to 0.00 and the list is empty.
            final List<PrepaidWallet> prepaidWalletList = prepaidWalletMapper.getPrepaidWalletList(userId);

            // Credit amounts are summed from zero and rounded half-up to two places, so 1.005 plus
            // 2 gives "3.01", sent as a string. Dates here are Date objects sent as epoch
            // milliseconds, and agreementUrl is stripped of brackets and double quotes and split
            // on commas with blanks dropped, so ["a","b"] becomes a and b.
            return ResponseEntity.ok(ResCode.generateMap(ResCode.SUCCESS)
                    .put("totalCreditAmount",
                            io.vavr.collection.List.ofAll(prepaidWalletList)
                                    .map(PrepaidWallet::getCreditAmount)
                                    .fold(BigDecimal.ZERO, BigDecimal::add)
                                    .setScale(2, RoundingMode.HALF_UP).toString())
                    .put("list", io.vavr.collection.List.ofAll(prepaidWalletList)
                            .map(it -> HashMap.ofAll(objectMapper.convertValue(it, new TypeReference<Map<String, Object>>() {
                            })).put("createDate", it.getCreateDate().getTime())
                                    .put("modifyDate", it.getModifyDate().getTime())
                                    .put("approveDate", it.getApproveDate().getTime())
                                    .put("agreementUrl", io.vavr.collection.List.ofAll(Arrays.asList(it.getAgreementUrl().replace("[", "").replace("]", "").replace("\"", "").split(",")))
                                            .filter(StringUtil::isNotBlank).toJavaList()).toJavaMap()).toJavaList())
                    .toJavaMap());

        } catch (Exception e) {
            // Only the stack trace is logged here, not the message; any failure, such as a null
            // amount, date or agreementUrl, gives a 400 FAIL.
            logger.error(Arrays.toString(e.getStackTrace()));
            return ResponseEntity.badRequest().body(ResCode.generateMap(ResCode.FAIL).toJavaMap());
        }
    }

}
