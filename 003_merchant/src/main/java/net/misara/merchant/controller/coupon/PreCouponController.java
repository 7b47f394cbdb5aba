/*
 * Serves a paged list of pre-coupons for the logged-in user's organisation. It takes the
 * organisation id from the login context, finds that organisation's wallet ids, then counts and
 * pages pre-coupon rows across those wallets. Each row is copied into a view object and given sold
 * and used counts from virtual goods orders. Every path answers HTTP 200, and the outcome is
 * carried in the response code.
 */
package net.misara.merchant.controller.coupon;

import java.util.ArrayList;
import java.util.List;

import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PreCouponVO;
import net.misara.common.domain.ResCode;
import net.misara.common.model.PreCouponDO;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.PageResult;
import net.misara.merchant.controller.coupon.response.ListPreCouponResponse;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.PreCouponMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PreCouponController {

    @Autowired
    private PreCouponMapper preCouponMapper;

    @Autowired
    private VirtualGoodsOrderMapper virtualGoodsOrderMapper;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    @GetMapping("/org/pre_coupon/list")
    public ResponseEntity<?> listPreCoupon(@RequestParam(value = "pageNo", required = false) Integer pageNo,
                                       @RequestParam(value = "pageSize", required = false) Integer pageSize) {

        LoginContext loginContext = LoginContextHolder.getContext();

        loginContext.getUserId();
        Integer orgId = loginContext.getOrganisationId();

        // A missing, zero or negative page number falls back to the first page.
        if (pageNo == null || pageNo <= 0) {
            pageNo = 1;
        }
        // A missing or non-positive page size, or one above 20, becomes 20, so a request with
        // pageSize=50 gets 20 rows.
        if (pageSize == null || pageSize <= 0 || pageSize > 20) {
            pageSize = 20;
        }

        ListPreCouponResponse listPreCouponResponse = new ListPreCouponResponse();
        // The page object is created up front, so even the early wallet-missing return carries a
        // non-null page.
        listPreCouponResponse.setPage(new PageResult<>());

        // 根据org_id找wallet，再根据wallet_id列表查询pre coupon
        List<String> walletIdList = orgWalletMapper.getOrgWalletIdListByOrgId(orgId);
        // An organisation with no wallet ends here with WALLET_NOT_EXIST and an empty page, before
        // any coupon query runs.
        if (CollectionUtils.isEmpty(walletIdList)) {
            listPreCouponResponse.setCode(ResCode.WALLET_NOT_EXIST);
            return new ResponseEntity<>(listPreCouponResponse, HttpStatus.OK);
        }

        // The count is taken first, so the page query is skipped entirely when nothing matches.
        int total = preCouponMapper.count(walletIdList);
        if (total > 0) {
            // The offset is (pageNo - 1) * pageSize, so page 3 with size 20 starts at row 40. A
            // page past the end returns no rows: the result stays unset while totalNum still
            // reports the full count.
            List<PreCouponDO> preCouponDOList = preCouponMapper.selectByPage(walletIdList, (pageNo - 1) * pageSize, pageSize);
            if (CollectionUtils.isNotEmpty(preCouponDOList)) {
                List<PreCouponVO> list = new ArrayList<>();
                for (PreCouponDO preCouponDO : preCouponDOList) {
                    PreCouponVO preCouponVO = new PreCouponVO();
                    // Properties with matching names are copied across; the two counts below are
                    // then set from order data.
                    BeanUtils.copyProperties(preCouponDO, preCouponVO);
                    // Each coupon costs two more count queries keyed by its item id, so a full
                    // page of 20 runs 40 extra queries.
                    preCouponVO.setTakenNum(virtualGoodsOrderMapper.countAllSold(preCouponDO.getItemId()));
                    preCouponVO.setRedeemedNum(virtualGoodsOrderMapper.countAllUsed(preCouponDO.getItemId()));
                    list.add(preCouponVO);
                }
                listPreCouponResponse.getPage().setResult(list);
            }
            listPreCouponResponse.getPage().setTotalNum(total);
        } else {
            listPreCouponResponse.getPage().setTotalNum(0);
        }
        listPreCouponResponse.getPage().setCurrentPageNo(pageNo);
        listPreCouponResponse.getPage().setPageSize(pageSize);
        listPreCouponResponse.setCode(ResCode.SUCCESS);

        return new ResponseEntity<>(listPreCouponResponse, HttpStatus.OK);
    }

}
