/*
 * Serves a merchant's paged voucher list. The single GET handler normalises the optional filters
 * and paging, then resolves the logged-in organisation's wallets. It loads the virtual goods in
 * the requested categories held by those wallets, then counts and fetches the matching vouchers
 * through VirtualGoodsMapper. Each voucher is copied into a response object, joined to its virtual
 * good from the list already loaded, and given a status from its redemption and expiry dates
 * checked against one UTC timestamp taken per request. A merchant without a wallet, and any
 * exception, produce an HTTP 200 body carrying a failure code rather than an error status.
 */
package net.misara.merchant.controller.voucher;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PagingResultBean;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.VirtualGoodVoucherStatus;
import net.misara.common.domain.VirtualGoodsEnum;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.VirtualGoodVoucherDO;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.UTCTime;
import net.misara.common.util.PageResult;
import net.misara.merchant.model.VirtualGoods;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.service.INoSqlModule;
import net.misara.merchant.service.IUserDataModule;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class VoucherController {

    private static final Logger log = LoggerFactory.getLogger(VoucherController.class);

    private final VirtualGoodsMapper virtualGoodsMapper;
    private final OrgWalletMapper orgWalletMapper;
    private final IUserDataModule userDataModule;
    private final INoSqlModule noSqlModule;

    public VoucherController(VirtualGoodsMapper virtualGoodsMapper,
                             OrgWalletMapper orgWalletMapper,
                             IUserDataModule userDataModule,
                             INoSqlModule noSqlModule) {
        this.virtualGoodsMapper = virtualGoodsMapper;
        this.orgWalletMapper = orgWalletMapper;
        this.userDataModule = userDataModule;
        this.noSqlModule = noSqlModule;
    }

    /**
     * Every filter is optional and lenient: omitted or unrecognised values are dropped or replaced
     * with defaults instead of being rejected.
     */
    @GetMapping("/org/vouchers")
    public ResponseEntity<?> getMerchantVouchersList(@RequestParam(value = "category", required = false) String category,
                                                     @RequestParam(value = "barcode", required = false) String barcode,
                                                     @RequestParam(value = "status", required = false) String status,
                                                     @RequestParam(value = "pageNo", required = false) Integer pageNo,
                                                     @RequestParam(value = "pageSize", required = false) Integer pageSize) {
        // Read before the try block so the catch handler can log the user id; that handler still
        // checks for null.
        LoginContext loginContext = LoginContextHolder.getContext();
        try {
            List<Integer> categories = new ArrayList<>();
            try {
                // A null category makes split throw, and one non-numeric token makes
                // Integer.valueOf throw, so the whole list is discarded: " 3, ,5" gives [3, 5],
                // but "3,x" gives no categories at all.
                List<Integer> list = io.vavr.collection.List.ofAll(Arrays.asList(category.split(",")))
                        .filter(StringUtils::isNotBlank)
                        .map(String::trim)
                        .map(Integer::valueOf)
                        .toJavaList();
                categories.addAll(list);
            } catch (Exception e) {
                // missing or malformed categories fall back to the defaults below
            }

            // Empty and absent barcodes reach the mapper the same way, as null.
            if (StringUtils.isBlank(barcode)) {
                barcode = null;
            }
            // Only these three words are kept, in any letter case and passed on unchanged, so
            // "VALID" stays "VALID"; anything else is treated as no status filter.
            if (!"valid".equalsIgnoreCase(status) && !"used".equalsIgnoreCase(status) && !"expired".equalsIgnoreCase(status)) {
                status = null;
            }

            // With no usable categories, the query covers pre-coupons and goods.
            if (CollectionUtils.isEmpty(categories)) {
                categories.add(VirtualGoodsEnum.PRE_COUPON.getCode());
                categories.add(VirtualGoodsEnum.GOOD.getCode());
            }

            if (pageNo == null || pageNo <= 0) {
                pageNo = 1;
            }
            if (pageSize == null || pageSize <= 0) {
                pageSize = 100;
            }
            // Zero-based row offset for the page query: pageNo 3 with pageSize 20 gives 40, so
            // rows 41 to 60 are returned.
            int offset = (pageNo - 1) * pageSize;

            List<OrgWallet> orgWallets = orgWalletMapper.getOrgWalletByOrgId(loginContext.getOrganisationId());
            List<String> orgWalletIds = io.vavr.collection.List.ofAll(orgWallets)
                    .map(OrgWallet::getAccountCode)
                    .toJavaList();
            // A merchant with no wallet gets an empty page with WALLET_NOT_EXIST before any goods
            // or voucher query runs.
            if (CollectionUtils.isEmpty(orgWalletIds)) {
                log.error("MerchantVouchers: category = " + category + ", barcode = " + barcode + ", status = " + status + ", pageNo = " + pageNo + ", pageSize = " + pageSize + ", user id = " + loginContext.getUserId() + ", merchant does not have a wallet");
                return ResponseEntity.ok(new PagingResultBean(
                        new ArrayList<>(),
                        0, 0, 0, ResCode.WALLET_NOT_EXIST));
            }

            // Pre-filled as an empty page, so the paths that find no goods or no vouchers still
            // return the requested pageNo and pageSize with totalNum 0.
            MerchantVouchersResponse response = MerchantVouchersResponse.builder()
                    .vouchers(new PageResult<>()).build();
            response.getVouchers().setTotalNum(0);
            response.getVouchers().setPageSize(pageSize);
            response.getVouchers().setCurrentPageNo(pageNo);
            response.getVouchers().setResult(new ArrayList<>());

            // One timestamp is shared by the count, the page query and the per-voucher expiry
            // check, so all three judge expiry at the same instant.
            String utcNowStr = UTCTime.getUTCTime();

            List<VirtualGoods> merchantVgs = virtualGoodsMapper.getVirtualGoodsByCategoriesAndWalletIds(categories, orgWalletIds);
            if (CollectionUtils.isNotEmpty(merchantVgs)) {
                List<Integer> vgIds = io.vavr.collection.List.ofAll(merchantVgs)
                        .map(VirtualGoods::getId)
                        .toJavaList();
                if (CollectionUtils.isNotEmpty(vgIds)) {
                    // The count runs first, and the page query is skipped when it is zero.
                    int ordersCount = virtualGoodsMapper.countVirtualGoodVouchersByVirtualGoodIds(vgIds, barcode, status, utcNowStr);
                    if (ordersCount > 0) {
                        List<VirtualGoodVoucherDO> vouchers = virtualGoodsMapper.getVirtualGoodVouchersByVirtualGoodIds(vgIds, barcode, status, utcNowStr, offset, pageSize);
                        List<MerchantVoucherResponse> vouchersResponse = new ArrayList<>();
                        for (VirtualGoodVoucherDO voucher : vouchers) {
                            MerchantVoucherResponse voucherResponse = new MerchantVoucherResponse();
                            BeanUtils.copyProperties(voucher, voucherResponse);
                            // Linear scan of the loaded goods for each voucher; getOrNull yields
                            // the first good with that id, or null, in which case the voucher is
                            // returned without a virtual good.
                            VirtualGoods vg = io.vavr.collection.List.ofAll(merchantVgs)
                                    .filter(it -> it.getId().intValue() == voucher.getVirtualGoodId())
                                    .getOrNull();
                            if (vg != null) {
                                voucherResponse.setVirtualGood(vg);
                            }
                            // A redemption date makes the voucher USED, whatever its expiry.
                            // Otherwise it is EXPIRED only when both dates parse and now is after
                            // validTo; an unparseable or missing validTo leaves it UNUSED.
                            if (StringUtils.isNotBlank(voucher.getRedemptionDate())) {
                                voucherResponse.setStatus(VirtualGoodVoucherStatus.USED.getCode());
                            } else {
                                ZonedDateTime validTo = UTCTime.utcStringToZonedDateTime(voucher.getValidTo());
                                ZonedDateTime utcNow = UTCTime.utcStringToZonedDateTime(utcNowStr);
                                if (validTo != null && utcNow != null && utcNow.isAfter(validTo)) {
                                    voucherResponse.setStatus(VirtualGoodVoucherStatus.EXPIRED.getCode());
                                } else {
                                    voucherResponse.setStatus(VirtualGoodVoucherStatus.UNUSED.getCode());
                                }
                            }
                            vouchersResponse.add(voucherResponse);
                        }

                        // totNum is the full match count from the count query, not the number of
                        // vouchers on this page.
                        response.getVouchers().setTotalNum(ordersCount);
                        response.getVouchers().setPageSize(pageSize);
                        response.getVouchers().setCurrentPageNo(pageNo);
                        response.getVouchers().setResult(vouchersResponse);
                    }
                }
            }

            return ResponseEntity.ok(response);
        } catch (Exception ex) {
            // The stack trace is joined line by line into the single log message; the request then
            // gets an empty page with FAIL.
            log.error("MerchantVouchers: category = " + category + ", barcode = " + barcode + ", status = " + status + ", pageNo = " + pageNo + ", pageSize = " + pageSize + ", user id = " + (loginContext != null ? loginContext.getUserId() : "") + ", message = " + ex.getMessage() + ", ex = " + String.join("\n", io.vavr.collection.List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
            return ResponseEntity.ok(new PagingResultBean(
                    new ArrayList<>(),
                    0, 0, 0, ResCode.FAIL));
        }
    }
}
