/*
 * Serves the in-app goods endpoints for the logged-in user, whose id each handler reads from
 * LoginContextHolder. Listing groups every goods row by company, the query endpoint pages that
 * user's digital-code orders, and the detail endpoint returns one order's status and parsed PIN
 * credentials. Buying runs a fixed chain of checks: request data, quantity, goods existence, the
 * pre-coupon repeat rule, inventory, and the per-user period limit. Only when all of them pass
 * does it insert a CREATED order, whose snapshot genSnapShot builds from the goods or its
 * pre-coupon. Apart from the pre-coupon refusal, every outcome, caught exceptions included,
 * returns HTTP 200 with a ResCode in the body.
 */
package net.misara.merchant.controller.goods;

import com.alibaba.fastjson.JSON;

import io.vavr.control.Option;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import jodd.util.StringUtil;

import net.misara.common.domain.AppPromoItemType;
import net.misara.common.domain.GoodsLimitationEnum;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PreCouponSnapShot;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.VirtualGoodsEnum;
import net.misara.common.domain.VirtualGoodsOrderStatus;
import net.misara.common.model.AppPromoItemDO;
import net.misara.common.model.PreCouponDO;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.UTCTime;
import net.misara.common.util.PageResult;
import net.misara.merchant.controller.goods.request.GoodsBuyRequest;
import net.misara.merchant.controller.goods.request.GoodsQueryRequest;
import net.misara.merchant.controller.goods.response.DigitalCodeListResponse;
import net.misara.merchant.controller.goods.response.DigitalCodeQueryResponse;
import net.misara.merchant.controller.goods.response.GoodsBuyResponse;
import net.misara.merchant.controller.goods.response.GoodsQueryResponse;
import net.misara.merchant.controller.goods.scheme.PinCredentials;
import net.misara.merchant.model.VirtualGoods;
import net.misara.merchant.model.VirtualGoodsOrder;
import net.misara.merchant.repository.PreCouponMapper;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;
import net.misara.merchant.service.INoSqlServiceModule;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AppGoodsController {

    private static final Logger logger = LoggerFactory.getLogger(AppGoodsController.class);

    /**
     * Source of goods rows, looked up by id or loaded as the full list.
     */
    @Autowired
    private VirtualGoodsMapper virtualGoodsMapper;

    /**
     * Reads and writes the users' goods orders, including the counts that the inventory and limit
     * checks compare against.
     */
    @Autowired
    private VirtualGoodsOrderMapper virtualGoodsOrderMapper;

    /**
     * Supplies pre-coupon rows and their promo items for the repeat-count check and the snapshot.
     */
    @Autowired
    private PreCouponMapper preCouponMapper;

    /**
     * Generates the id of each new goods order.
     */
    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    /**
     * Loads every goods row that getAllEpayGoods returns and groups the rows by company; any
     * failure is logged and answered with FAIL, still as HTTP 200.
     */
    @RequestMapping(value = "/org/app/goods", method = RequestMethod.GET)
    public ResponseEntity<?> listDigitalCode() {

        DigitalCodeListResponse digitalCodeListResponse = new DigitalCodeListResponse();
        try {
            List<VirtualGoods> vgList = virtualGoodsMapper.getAllEpayGoods();
            digitalCodeListResponse.setCode(ResCode.SUCCESS);
            digitalCodeListResponse.setProducts(buildDigitalCode(vgList));

            return new ResponseEntity<>(digitalCodeListResponse, HttpStatus.OK);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);

            digitalCodeListResponse.setCode(ResCode.FAIL);
            return new ResponseEntity<>(digitalCodeListResponse, HttpStatus.OK);
        }
    }

    /**
     * Pages the caller's digital-code orders: the count and page metadata come first, and the rows
     * are fetched only when that count is above zero.
     */
    @RequestMapping(value = "/org/app/goods/query", method = RequestMethod.GET)
    public ResponseEntity<?> query(GoodsQueryRequest condition) {
        GoodsQueryResponse response = new GoodsQueryResponse();
        try {

            // prepare() runs before the page size and number are read, so the page metadata and
            // calcOffset() see whatever values it leaves.
            condition.prepare();
            response.setPage(new PageResult<>());
            response.getPage().setPageSize(condition.getPageSize());
            response.getPage().setCurrentPageNo(condition.getPageNo());

            String userId = LoginContextHolder.getContext().getUserId();
            // The total counts only this user's digital-code orders in SUCCESS status.
            int totalNum = virtualGoodsOrderMapper.countAllPerUser(userId,
                    io.vavr.collection.List.of(VirtualGoodsOrderStatus.SUCCESS.getCode()).toJavaList(),
                    VirtualGoodsEnum.DIGITAL_CODE.getCode(), null, null);
            response.getPage().setTotalNum(totalNum);

            // When nothing matches, the row query is skipped and the page holds an empty list.
            if (totalNum == 0) {
                response.getPage().setResult(Collections.emptyList());
            } else {
                response.getPage().setResult(virtualGoodsOrderMapper.selectByConditions(userId,
                        VirtualGoodsEnum.DIGITAL_CODE.getCode(), null, null, null, condition.calcOffset(),
                        condition.getPageSize()));
            }

            response.setCode(ResCode.SUCCESS);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.FAIL);
        }

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Looks up one order by its id and the caller's user id together, so another user's order id
     * finds nothing; in that case this method sets no code on the response.
     */
    @RequestMapping(value = "/org/app/goods/digital_code/query/{id}", method = RequestMethod.GET)
    public ResponseEntity<?> digitalCodeQuery(@PathVariable("id") String orderId) {
        DigitalCodeQueryResponse response = new DigitalCodeQueryResponse();
        try {
            LoginContext context = LoginContextHolder.getContext();
            Optional<VirtualGoodsOrder> optVirtualGoodsOrder = Optional.ofNullable(virtualGoodsOrderMapper
                    .selectOne(orderId, context.getUserId()));
            optVirtualGoodsOrder.ifPresent(o -> {
                // The order's info holds the PIN credentials as JSON. A null info yields null
                // credentials, while JSON that fails to parse throws and is answered with FAIL.
                response.setPinCredentials(Optional.ofNullable(o.getInfo())
                        .map(i -> JSON.parseObject(i, PinCredentials.class)).orElse(null));
                response.setStatus(VirtualGoodsOrderStatus.getEnum(o.getStatus()));
                response.setCode(ResCode.SUCCESS);
            });

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.FAIL);
        }

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @RequestMapping("/org/app/goods/cancel/{virtualGoodsOrderId}")
    public ResponseEntity cancel(@PathVariable String virtualGoodsOrderId) {
        return ResponseEntity.ok(ResCode.generateMap(ResCode.SUCCESS).toJavaMap());
    }
    /**
     * Validates a purchase step by step and stops at the first failed check; the order is inserted
     * only after every check passes.
     */
    @RequestMapping(value = "/org/app/goods/buy", method = RequestMethod.POST)
    public ResponseEntity<?> buy(@RequestBody GoodsBuyRequest request) {
        GoodsBuyResponse virtualGoodsBuyResponse = new GoodsBuyResponse();
        String userId = LoginContextHolder.getContext().getUserId();
        try {
            // A failed checkData() ends with FAIL_CHECK_DATA before any database lookup.
            if (!request.checkData()) {
                virtualGoodsBuyResponse.setCode(ResCode.FAIL_CHECK_DATA);
                return new ResponseEntity<>(virtualGoodsBuyResponse, HttpStatus.OK);
            }


            Integer goodsId = request.getId();
            // A missing quantity means one unit; zero or negative quantities are rejected with
            // FAIL_CHECK_DATA.
            Integer quantity = Option.of(request.getQuantity()).getOrElse(1);
            if (quantity < 1) {
                virtualGoodsBuyResponse.setCode(ResCode.FAIL_CHECK_DATA);
                return new ResponseEntity<>(virtualGoodsBuyResponse, HttpStatus.OK);
            }
            VirtualGoods virtualGoods = virtualGoodsMapper.findOne(goodsId);

            // An unknown goods id is logged and answered with APP_MALL_GOODS_NOT_EXIST.
            if (virtualGoods == null) {
                logger.error("goods not exist, id: " + goodsId);
                virtualGoodsBuyResponse.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
                return new ResponseEntity<>(virtualGoodsBuyResponse, HttpStatus.OK);
            }
            // Buying more than one unit of a pre-coupon is refused when its coupon row has a
            // repeat count above 1; a missing coupon row or repeat count lets the request through.
            // This is the one refusal sent as HTTP 400 with a bare ResCode map instead of a
            // GoodsBuyResponse.
            if (virtualGoods.getCategory().equals(AppPromoItemType.PRE_COUPON.getCode()) && quantity > 1) {
                if (Option.of(preCouponMapper.selectById(virtualGoods.getDetailId()))
                        .flatMap(c -> Option.of(c.getRepeatCount()))
                        .map(it -> it > 1)
                        .getOrElse(false)) {
                    return ResponseEntity.badRequest().body(ResCode.generateMap(ResCode.APP_PRECOUPON_MULTI_CARD_ONLY_ONE).toJavaMap());
                }
            }

            LoginContext context = LoginContextHolder.getContext();
            // an inventory amount of -1 is never checked against orders
            if (virtualGoods.getInventoryAmount() != null && virtualGoods.getInventoryAmount() != -1 &&
                    virtualGoods.getInventoryAmount() < quantity + Option.of(virtualGoodsOrderMapper.countAllBought(virtualGoods.getId(),
                            virtualGoods.getCategory(), io.vavr.collection.List.of(VirtualGoodsOrderStatus.SUCCESS.getCode(),
                                    VirtualGoodsOrderStatus.CREATED.getCode(),
                                    VirtualGoodsOrderStatus.ARCHIVED_USED.getCode(),
                                    VirtualGoodsOrderStatus.ARCHIVED_EXPIRED.getCode(),
                                    VirtualGoodsOrderStatus.USING.getCode(),
                                    VirtualGoodsOrderStatus.TICKET_CONFIRMING.getCode(),
                                    VirtualGoodsOrderStatus.TICKET_CONFIRMED.getCode(), VirtualGoodsOrderStatus.USED.getCode())
                                    .toJavaList())).getOrElse(0)) {
                // Reached when a set inventory is smaller than this quantity plus the units
                // counted in created, live or finished orders, with a null count taken as 0. For
                // example, inventory 10 with 8 already counted rejects quantity 3 (10 < 11) but
                // accepts quantity 2.
                logger.info("Do not have so many inventory");
                virtualGoodsBuyResponse.setCode(ResCode.APP_MALL_OVER_LIMIT);
                return new ResponseEntity<>(virtualGoodsBuyResponse, HttpStatus.OK);
            }

            // Per-user limits apply only when a limitation type is set. The window start comes
            // from the type and limitationValue, and any other type leaves the start at the
            // current moment.
            if (virtualGoods.getLimitationType() != null) {
                ZonedDateTime now = ZonedDateTime.now();
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                ZonedDateTime beginTime = now;
                if (virtualGoods.getLimitationType().equals(GoodsLimitationEnum.DAILY.getId())) {
                    // DAILY reaches back limitationValue days from now; for example, value 7
                    // counts purchases from the last seven days.
                    beginTime = ZonedDateTime.now().minusDays(virtualGoods.getLimitationValue());
                } else if (virtualGoods.getLimitationType().equals(GoodsLimitationEnum.NATURAL_MONTHLY.getId())) {
                    // NATURAL_MONTHLY starts at midnight on day limitationValue of this month if
                    // today is past that day, and otherwise on that day of last month. With value
                    // 5, the 20th gives the 5th of this month, while the 3rd or the 5th itself
                    // gives the 5th of last month. A day the target month lacks, such as 31 in a
                    // 30-day month, makes withDayOfMonth throw, which ends in FAIL.
                    beginTime = (now.getDayOfMonth() > virtualGoods.getLimitationValue() ? now : now.minusMonths(1))
                            .withDayOfMonth(virtualGoods.getLimitationValue()).withHour(0).withMinute(0).withSecond(0);
                }
                logger.info("limitation begin from:" + beginTime.toString());

                // Counts the user's orders of this goods since the window start, which is
                // formatted in the server's default zone. Unlike the inventory count, this list
                // leaves out CREATED orders, and a null count is taken as 0. The purchase is
                // refused once the count reaches limitationAmount; for example, a limit of 3
                // allows a buy at a count of 2 and refuses it at 3.
                if (Option.of(virtualGoodsOrderMapper.countAllBoughtPerUser(userId,
                        io.vavr.collection.List.of(VirtualGoodsOrderStatus.TICKET_CONFIRMING.getCode(),
                                VirtualGoodsOrderStatus.TICKET_CONFIRMED.getCode(),
                                VirtualGoodsOrderStatus.ARCHIVED_USED.getCode(),
                                VirtualGoodsOrderStatus.ARCHIVED_EXPIRED.getCode(),
                                VirtualGoodsOrderStatus.USING.getCode(),
                                VirtualGoodsOrderStatus.SUCCESS.getCode(),
                                VirtualGoodsOrderStatus.USED.getCode()).toJavaList(),
                        virtualGoods.getCategory(), virtualGoods.getId(), beginTime.format(dtf)))
                        .getOrElse(0)
                        >= virtualGoods.getLimitationAmount()) {
                    logger.info("order to many goods from User: " + userId);
                    virtualGoodsBuyResponse.setCode(ResCode.APP_MALL_OVER_LIMIT);
                    return new ResponseEntity<>(virtualGoodsBuyResponse, HttpStatus.OK);
                }
            }

            // With all checks passed, the new order starts as CREATED with the requested quantity
            // and a JSON snapshot of the goods taken at this moment.
            VirtualGoodsOrder virtualGoodsOrder = new VirtualGoodsOrder();
            // The id is generated before the insert and is the value returned to the caller.
            String orderId = noSqlServiceModule.genVirtualGoodsOrderId();
            virtualGoodsOrder.setId(orderId);
            virtualGoodsOrder.setItemId(goodsId);
            virtualGoodsOrder.setCategory(virtualGoods.getCategory());
            virtualGoodsOrder.setQuantity(quantity);
            virtualGoodsOrder.setUserId(context.getUserId());
            virtualGoodsOrder.setStatus(VirtualGoodsOrderStatus.CREATED.getCode());
            virtualGoodsOrder.setSnapshot(genSnapShot(virtualGoods));

            // The create and modify dates share one UTC time string, so a fresh order shows both
            // as equal.
            String time = UTCTime.getUTCTime();
            virtualGoodsOrder.setCreateDate(time);
            virtualGoodsOrder.setModifyDate(time);

            virtualGoodsOrderMapper.insert(virtualGoodsOrder);

            virtualGoodsBuyResponse.setOrder(orderId);
            virtualGoodsBuyResponse.setCode(ResCode.SUCCESS);

            return new ResponseEntity<>(virtualGoodsBuyResponse, HttpStatus.OK);
        } catch (Exception ex) {
            // Any exception in the checks, the snapshot or the insert is logged and answered as
            // FAIL with HTTP 200.
            logger.error(ex.getMessage(), ex);
            virtualGoodsBuyResponse.setCode(ResCode.FAIL);
            return new ResponseEntity<>(virtualGoodsBuyResponse, HttpStatus.OK);
        }
    }

    /**
     * Groups goods by company, keeping each company's goods in input order. A null or empty list
     * gives an empty map, and a null company becomes a null key in the HashMap.
     */
    private Map<String, List<VirtualGoods>> buildDigitalCode(List<VirtualGoods> list) {
        Map<String, List<VirtualGoods>> map = new HashMap<String, List<VirtualGoods>>();

        if (CollectionUtils.isNotEmpty(list)) {
            for (VirtualGoods vg : list) {
                String company = vg.getCompany();
                List<VirtualGoods> l = map.get(company);

                if (l == null) {
                    l = new ArrayList<VirtualGoods>();
                    map.put(company, l);
                }

                l.add(vg);
            }
        }

        return map;
    }

    /**
     * Builds the JSON stored as an order's snapshot: digital codes serialize the whole goods row,
     * pre-coupons get a PreCouponSnapShot, and any other category gets null.
     */
    private String genSnapShot(VirtualGoods virtualGoods) {
        int category = virtualGoods.getCategory();

        if (category == VirtualGoodsEnum.DIGITAL_CODE.getCode()) {
            return JSON.toJSONString(virtualGoods);
        } else if (category == VirtualGoodsEnum.PRE_COUPON.getCode()) {
            // The coupon row is required here; if selectById returns null, the next line throws
            // and buy answers FAIL.
            PreCouponDO preCouponDO = preCouponMapper.selectById(virtualGoods.getDetailId());
            PreCouponSnapShot preCouponSnapShot = new PreCouponSnapShot();

            preCouponSnapShot.setTitle(preCouponDO.getTitle());
            preCouponSnapShot.setConditions(preCouponDO.getCondition());
            preCouponSnapShot.setDescription(preCouponDO.getDescription());
            preCouponSnapShot.setPrice(virtualGoods.getPrice());
            preCouponSnapShot.setCost(virtualGoods.getCost());
            preCouponSnapShot.setCurrency(virtualGoods.getCurrency());

            // The picture is the first non-blank entry of the promo item's images string, after
            // brackets and quotes are stripped and the rest is split on commas; for example,
            // ["a.png","b.png"] gives a.png. No promo row, no images or no non-blank entry gives
            // an empty string.
            preCouponSnapShot.setPic(Option.of(
                            preCouponMapper.selectPromoByItemId(preCouponDO.getItemId())
                    )
                    .flatMap(p -> Option.of(p.getImages()))
                    .flatMap(it -> io.vavr.collection.List
                            .ofAll(Arrays.asList(it.replace("[", "")
                                    .replace("]", "").replace("\"", "").split(",")))
                            .filter(StringUtil::isNotBlank).peekOption())
                    .getOrElse(""));
            preCouponSnapShot.setStartTime(preCouponDO.getValidFrom());

            // When validDays is set and not negative, the end time is that many days after now in
            // UTC, so 30 gives thirty days from the purchase; otherwise the coupon's fixed validTo
            // is kept.
            String validTime = preCouponDO.getValidDays() != null && preCouponDO.getValidDays() >=0
                    ? ZonedDateTime.now()
                    .withZoneSameInstant(ZoneId.of("UTC"))
                    .plusDays(preCouponDO.getValidDays())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    : preCouponDO.getValidTo();

            preCouponSnapShot.setEndTime(validTime);
            preCouponSnapShot.setTimeZone(preCouponDO.getTimeZone());
            return JSON.toJSONString(preCouponSnapShot);
        }

        return null;
    }

}
