/*
 * Serves pre-coupon goods to an app through three GET endpoints: a catalogue of all pre-coupon
 * goods, the detail of one good together with the store that accepts it, and a paged list of the
 * logged-in user's purchased pre-coupons. The catalogue and the detail both join a VirtualGoods
 * row to its PreCouponDO row through the goods' detailId. The detail then looks up the store by
 * treating the coupon's acceptedMerchants value as a wallet id. The purchase list reads orders and
 * decodes each order's stored JSON snapshot. Every endpoint answers HTTP 200 and reports the
 * outcome through the ResCode in the body, turning any exception into FAIL.
 */
package net.misara.merchant.controller.goods;

import com.alibaba.fastjson.JSON;

import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.domain.PreCouponSnapShot;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.VirtualGoodsEnum;
import net.misara.common.domain.VirtualGoodsOrderStatus;
import net.misara.common.model.PreCouponDO;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.PageResult;
import net.misara.merchant.controller.app.coupon.common.response.StoreVO;
import net.misara.merchant.controller.goods.request.GoodsQueryRequest;
import net.misara.merchant.controller.goods.response.GetPreCouponByIdRsp;
import net.misara.merchant.controller.goods.response.PreCouponListResponse;
import net.misara.merchant.controller.goods.response.PreCouponQueryResponse;
import net.misara.merchant.controller.goods.response.SimplePreCouponVO;
import net.misara.merchant.model.Business;
import net.misara.merchant.model.BusinessImage;
import net.misara.merchant.model.VirtualGoods;
import net.misara.merchant.model.VirtualGoodsOrder;
import net.misara.merchant.repository.AppPromoMapper;
import net.misara.merchant.repository.BusinessMapper;
import net.misara.merchant.repository.PreCouponMapper;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AppPreCouponController
{
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Used only by the detail endpoint, to read the promo item for a good and whether a user has
     * liked it.
     */
    @Autowired
    private AppPromoMapper appPromoMapper;

    @Autowired
    private VirtualGoodsMapper virtualGoodsMapper;

    @Autowired
    private VirtualGoodsOrderMapper virtualGoodsOrderMapper;

    @Autowired
    private PreCouponMapper preCouponMapper;

    @Autowired
    private BusinessMapper businessMapper;

    @RequestMapping(value = "/org/app/goods/pre_coupon", method = RequestMethod.GET)
    public ResponseEntity<?> listPreCoupon()
    {
        PreCouponListResponse preCouponListResponse = new PreCouponListResponse();
        try
        {
            // Only goods in the PRE_COUPON category are listed, but every coupon detail row is
            // loaded so the two lists can be matched in memory.
            List<VirtualGoods> virtualGoodsList = this.virtualGoodsMapper.findByCategory(VirtualGoodsEnum.PRE_COUPON.getCode());
            List<PreCouponDO> preCouponDOList = this.preCouponMapper.selectAll();
            // Goods whose detailId matches no coupon row are left out of the result rather than
            // failing the request.
            preCouponListResponse.setList(this.buildSimplePreCouponVO(virtualGoodsList, preCouponDOList));

            preCouponListResponse.setCode(ResCode.SUCCESS);
            return new ResponseEntity<>(preCouponListResponse, HttpStatus.OK);
        }
        catch (Exception ex)
        {
            this.logger.error(ex.getMessage(), ex);
            // A failure still returns HTTP 200, with FAIL as the code and no list set.
            preCouponListResponse.setCode(ResCode.FAIL);
            return new ResponseEntity<>(preCouponListResponse, HttpStatus.OK);
        }
    }

    @RequestMapping(value = "/org/app/goods/pre_coupon/{id}", method = RequestMethod.GET)
    public ResponseEntity<?> getPreCouponById(@PathVariable("id") Integer id, HttpServletRequest httpServletRequest)
    {
        GetPreCouponByIdRsp response = new GetPreCouponByIdRsp();
        try
        {
            // The path id is the virtual goods id, not the coupon id; the coupon is reached
            // through the goods' detailId.
            VirtualGoods virtualGoods = this.virtualGoodsMapper.findOne(id);
            if (virtualGoods == null)
            {
                response.setCode(ResCode.APP_PRECOUPON_NOT_EXIST);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            PreCouponDO preCouponDO = this.preCouponMapper.selectById(virtualGoods.getDetailId());
            if (preCouponDO == null)
            {
                response.setCode(ResCode.APP_PRECOUPON_NOT_EXIST);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            // A single business is resolved by using acceptedMerchants as a wallet id, and the
            // same value is returned to the client as walletId.
            Business business = this.businessMapper.getBusinessByWalletId(preCouponDO.getAcceptedMerchants());
            if (business == null)
            {
                response.setCode(ResCode.APP_PRECOUPON_STORE_NOT_EXIST);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            // The promo fields are filled only when a promo item of type 2 exists for this good;
            // otherwise liked, likes, promoItemId and tips stay unset, so the fallback to the
            // coupon's own tips also applies only inside this block.
            Option.of(this.appPromoMapper.getPromoItemByItemIdAndType(virtualGoods.getId(), 2)).forEach(promoItem -> {
                // liked is null when the request has no X-USER-ID header, true when a like record
                // exists for that user and promo item, and false otherwise.
                response.setLiked(Option.of(httpServletRequest.getHeader("X-USER-ID")).map(it -> !Option.of(this.appPromoMapper.getPromoItemLikeByUserIdAndPromoItemId(it, promoItem.getId())).isEmpty()).getOrNull());
                response.setLikes(promoItem.getLikes());
                response.setPromoItemId(promoItem.getId());
                // Non-blank promo tips take precedence over the coupon's tips.
                response.setTips(StringUtils.isNotBlank(promoItem.getTips()) ? promoItem.getTips() :  preCouponDO.getPreCouponTips());
            });

            response.setId(id);
            response.setPic(preCouponDO.getImage());
            response.setLogo(preCouponDO.getLogo());
            response.setTitle(preCouponDO.getTitle());
            response.setType(preCouponDO.getType());
            response.setDiscount(preCouponDO.getDiscount());
            response.setDiscountRate(preCouponDO.getDiscountRate());
            response.setMaxDiscount(preCouponDO.getMaxDiscount());
            // expireSoon is never computed here; it is always false.
            response.setExpireSoon(false);
            // Both start and end times are cut to the text before their first space by getDate.
            response.setStartTime(this.getDate(preCouponDO.getValidFrom()));
            response.setEndTime(this.getDate(preCouponDO.getValidTo()));
            response.setCondition(preCouponDO.getCondition());
            response.setInfo(preCouponDO.getDescription());
            response.setWalletId(preCouponDO.getAcceptedMerchants());
            response.setPreferentialInfo(preCouponDO.getPreferentialInfo());
            response.setPrice(virtualGoods.getPrice());
            response.setCurrency(virtualGoods.getCurrency());

            StoreVO storeVO = new StoreVO();
            response.setStore(storeVO);
            storeVO.setTitle(business.getBusinessName());
            storeVO.setAddress(business.getAddress());
            storeVO.setPhone(business.getPhone());
            storeVO.setTags(business.getTags());
            // The time is "open-close" when both are present, for example "09:00" and "18:00" give
            // "09:00-18:00". It is the one present value when only one is set, and it stays unset
            // when both are blank.
            if (StringUtils.isNotBlank(business.getOpenTime()) && StringUtils.isNotBlank(business.getCloseTime()))
            {
                storeVO.setTime(business.getOpenTime() + "-" + business.getCloseTime());
            }
            else if (StringUtils.isNotBlank(business.getOpenTime()) && StringUtils.isBlank(business.getCloseTime()))
            {
                storeVO.setTime(business.getOpenTime());
            }
            else if (StringUtils.isBlank(business.getOpenTime()) && StringUtils.isNotBlank(business.getCloseTime()))
            {
                storeVO.setTime(business.getCloseTime());
            }
            storeVO.setPayment(business.getPaymentMethods());
            storeVO.setDescription(business.getDescription());

            // The batch image lookup is reused with a one-element id list.
            List<BusinessImage> businessImageList = this.businessMapper.getBusinessImagesByBusinessIds(Collections.singletonList(business.getId()));
            storeVO.setPics(this.convertBusinessImagesToPics(businessImageList));

            storeVO.setOpeningHours(this.businessMapper.getBusinessOpeningHoursByBusinessId(business.getId()));

            response.setCode(ResCode.SUCCESS);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        catch (Exception ex)
        {
            // The requested id is logged on its own line before the stack trace so the failing
            // good can be identified.
            this.logger.error("Getting Id of " + id);
            this.logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
    }

    @RequestMapping(value = "/org/app/goods/pre_coupon/query", method = RequestMethod.GET)
    public ResponseEntity<?> query(GoodsQueryRequest condition)
    {
        PreCouponQueryResponse response = new PreCouponQueryResponse();
        try
        {
            // prepare is called before the page size, page number and offset are read, so the
            // values copied into the page come from the prepared request.
            condition.prepare();
            response.setPage(new PageResult<>());
            response.getPage().setPageSize(condition.getPageSize());
            response.getPage().setCurrentPageNo(condition.getPageNo());

            String userId = LoginContextHolder.getContext().getUserId();
            // The total counts SUCCESS and USED pre-coupon orders for the logged-in user.
            int totalNum = this.virtualGoodsOrderMapper.countAllPerUser(userId, io.vavr.collection.List.of(VirtualGoodsOrderStatus.SUCCESS.getCode(), VirtualGoodsOrderStatus.USED.getCode()).toJavaList(), VirtualGoodsEnum.PRE_COUPON.getCode(), null, null);
            // The total comes from the user's SUCCESS and USED orders and is set before the page
            // itself is built.
            response.getPage().setTotalNum(totalNum);
            // With no orders, the page query is skipped and an empty result is returned.
            if (totalNum == 0)
            {
                response.getPage().setResult(Collections.EMPTY_LIST);
            }
            else
            {
                List<PreCouponQueryResponse.PreCoupon> list = new ArrayList<>();
                // The page window comes from calcOffset and the page size of the prepared request.
                List<VirtualGoodsOrder> virtualGoodsOrderList = this.virtualGoodsOrderMapper.selectByConditions(userId, VirtualGoodsEnum.PRE_COUPON.getCode(), null, null, null, condition.calcOffset(), condition.getPageSize());
                for (VirtualGoodsOrder virtualGoodsOrder : virtualGoodsOrderList)
                {
                    PreCouponQueryResponse.PreCoupon preCoupon = new PreCouponQueryResponse.PreCoupon();
                    // Title, picture and validity come from the JSON snapshot kept on the order,
                    // not from the current coupon row, so later edits to the coupon do not change
                    // a purchased coupon.
                    PreCouponSnapShot preCouponSnapShot = JSON.parseObject(virtualGoodsOrder.getSnapshot(), PreCouponSnapShot.class);
                    preCoupon.setTitle(preCouponSnapShot.getTitle());
                    preCoupon.setPic(preCouponSnapShot.getPic());
                    // The order's transaction id serves as both the coupon code shown to the user
                    // and its transaction id.
                    preCoupon.setCode(virtualGoodsOrder.getTxnId());
                    preCoupon.setStartTime(preCouponSnapShot.getStartTime());
                    preCoupon.setEndTime(preCouponSnapShot.getEndTime());
                    preCoupon.setTransactionId(virtualGoodsOrder.getTxnId());
                    // used is true only when the order status equals the USED code; a SUCCESS
                    // order reads as unused.
                    preCoupon.setUsed(virtualGoodsOrder.getStatus().equals(VirtualGoodsOrderStatus.USED.getCode()));
                    list.add(preCoupon);
                }
                response.getPage().setResult(list);
            }

            response.setCode(ResCode.SUCCESS);
        }
        catch (Exception ex)
        {
            this.logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.FAIL);
        }
        // The single return after the try/catch means both success and failure answer HTTP 200,
        // and the caller must check the code.
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Indexes the coupon rows by id and walks the goods in their given order, emitting one entry
     * per good whose detailId is found. An empty or null goods list, or no coupon rows, gives an
     * empty list.
     */
    private List<SimplePreCouponVO> buildSimplePreCouponVO(List<VirtualGoods> virtualGoodsList, List<PreCouponDO> preCouponDOList)
    {
        List<SimplePreCouponVO> simplePreCouponVOList = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(virtualGoodsList))
        {
            // Collectors.toMap throws IllegalStateException if two coupon rows share an id, which
            // listPreCoupon turns into a FAIL response.
            Map<String, PreCouponDO> map = preCouponDOList.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
            if (MapUtils.isNotEmpty(map))
            {
                for (VirtualGoods virtualGoods : virtualGoodsList)
                {
                    // Lookup is by equality of detailId with the String map key, so a detailId
                    // held as another type would never match.
                    PreCouponDO preCouponDO = map.get(virtualGoods.getDetailId());
                    if (preCouponDO != null)
                    {
                        SimplePreCouponVO simplePreCouponVO = new SimplePreCouponVO();
                        // The entry carries the goods id, not the coupon id, so the client can
                        // pass it to the detail endpoint.
                        simplePreCouponVO.setId(virtualGoods.getId());
                        simplePreCouponVO.setTitle(preCouponDO.getTitle());
                        simplePreCouponVO.setPic(preCouponDO.getImage());
                        simplePreCouponVO.setPreferentialInfo(preCouponDO.getPreferentialInfo());
                        simplePreCouponVOList.add(simplePreCouponVO);
                    }
                }
            }
        }
        return simplePreCouponVOList;
    }

    /**
     * Produces one picture entry per image, in the order the images were returned, with the image
     * URL as the picture.
     */
    private List<StoreVO.BusinessPic> convertBusinessImagesToPics(List<BusinessImage> businessImageList)
    {
        List<StoreVO.BusinessPic> list = new ArrayList<>();
        for (BusinessImage bi : businessImageList)
        {
            StoreVO.BusinessPic bp = new StoreVO.BusinessPic();
            bp.setPic(bi.getUrl());
            bp.setTitle(bi.getTitle());
            bp.setDescription(bi.getDescription());
            list.add(bp);
        }
        return list;
    }

    // Keeps only the date part of a "date time" string
    private String getDate(String time)
    {
        // A null time is passed through as null.
        if (time == null)
        {
            return time;
        }
        String items[] = time.split(" ");
        // The text before the first space is kept: "A B" gives "A" and a string without spaces is
        // returned whole. A string made only of spaces splits into an empty array and yields null,
        // and a leading space yields an empty string.
        return items != null && items.length > 0 ? items[0] : null;
    }
}
