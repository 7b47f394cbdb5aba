/*
 * Serves POST /payment/query/alipay. It takes the orders the mapper reports as pending within a
 * time window and queries each one through the query service. For every order found successful and
 * finished, it passes a signed Alipay notification to the notify service. A single flag stored
 * under QueryAlipay keeps runs from overlapping, and only the call that took the flag clears it in
 * the finally block. The response lists each queried order's map with its private key masked.
 */
package net.misara.merchant.controller.payment;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;

import net.misara.common.domain.PaymentType;
import net.misara.merchant.controller.payment.notify.impl.alipay.AliPayResponsePayData;
import net.misara.merchant.controller.payment.pay.impl.alipay.AlipaySign;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.INoSqlModule;
import net.misara.merchant.service.INotifyService;
import net.misara.merchant.service.QueryService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/payment/query")
public class QueryController {

  private INotifyService notifyService;
  private TransactionOrderMapper transactionOrderMapper;
  private INoSqlModule noSqlModule;
  private QueryService queryService;

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  QueryController(
      INotifyService notifyService,
      INoSqlModule noSqlModule,
      QueryService queryService,
      ObjectMapper objectMapper,
      TransactionOrderMapper transactionOrderMapper) {
    // Only notifyService is checked, and a null there fails construction with
    // IllegalArgumentException; the other collaborators are stored unchecked.
    Assert.notNull(notifyService, "notifyService must not be null!");
    this.queryService = queryService;
    this.noSqlModule = noSqlModule;
    this.notifyService = notifyService;
    this.transactionOrderMapper = transactionOrderMapper;
  }

  @PostMapping("/alipay")
  public ResponseEntity<?> queryAlipay(@RequestBody Map<String, String> requestParam) {
    /* Query success notification when called, it will return "querying" if invoked while querying process is executing.
    The flag is read and set to locked in one step.
    Case 1. when flag not exist in redis, execute querying process.
    Case 2. when flag is locked, return querying.
    Case 3. when flag is unlocked, execute querying process.
     */
    Boolean querying =
        Option.of(noSqlModule.getAndSet("QueryAlipay", "locked"))
            .map(it -> it.equalsIgnoreCase("locked"))
            .getOrElse(false);

    try {
      if (querying) {
        return ResponseEntity.ok(HashMap.of("info", "querying").toJavaMap());
      } else {
        HashMap<String, String> paramMap = HashMap.ofAll(requestParam);
        // offsets in seconds back from now: by default the last 900 seconds, from now (begin) back
        // to 900 seconds ago (end)
        ZonedDateTime now = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC"));
        // Example at 12:00:00 UTC with begin_seconds=60 and end_seconds=600: beginTime is 11:59:00
        // and endTime is 11:50:00. With no parameters the pair is now and 15 minutes ago. A
        // non-numeric value throws NumberFormatException, which the catch answers with HTTP 500.
        String beginTime =
            now.minusSeconds(paramMap.get("begin_seconds").map(Long::parseLong).getOrElse(0L))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String endTime =
            now.minusSeconds(paramMap.get("end_seconds").map(Long::parseLong).getOrElse(900L))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // At most this many orders are fetched per call: 100 unless limit is given.
        Long limit = paramMap.get("limit").map(Long::parseLong).getOrElse(100L);

        // A vavr List is eager, so every order is queried, and notified where finished, before the
        // response is built. An exception partway through leaves the earlier notifications already
        // sent while the caller gets HTTP 500.
        return ResponseEntity.ok(
            List.ofAll(
                    transactionOrderMapper.getPendingOrders(beginTime, endTime, "alipay", limit))
                .map(it -> queryService.queryAlipay(it))
                // notify successful orders
                .map(
                    orderMap -> {
                      // vavr maps are immutable, so remove yields a copy without private_key for
                      // this log line only, and orderMap still holds the key used for signing
                      // below.
                      logger.info(
                          "Query alipay order: "
                              + orderMap.remove("private_key").toJavaMap().toString());

                      // is_success must be stored as a Boolean; any other type makes the cast
                      // throw ClassCastException, which ends the whole request in the catch block.
                      Boolean isSuccess =
                          orderMap
                              .get("is_success")
                              .map(it -> (Boolean) it)
                              .getOrElse(Boolean.FALSE);
                      // trade_status is matched by its string form against exactly TRADE_FINISHED
                      // and TRADE_CLOSED; any other value, or a missing key, means no notification
                      // for that order.
                      boolean isFinished =
                          orderMap
                              .get("trade_status")
                              .map(
                                  it ->
                                      List.of("TRADE_FINISHED", "TRADE_CLOSED")
                                          .contains(it.toString()))
                              .getOrElse(Boolean.FALSE);

                      if (isSuccess && isFinished) {
                        AliPayResponsePayData notifyData = new AliPayResponsePayData();

                        // Each setter runs only when its key is present; an absent key leaves that
                        // field unset in notifyData.
                        orderMap.get("notify_type").forEach(it -> notifyData.setNotify_type(it.toString()));
                        orderMap.get("total_fee").forEach(it -> notifyData.setTotal_fee(it.toString()));
                        orderMap.get("trade_status").forEach(it -> notifyData.setTrade_status(it.toString()));
                        orderMap.get("trade_no").forEach(it -> notifyData.setTrade_no(it.toString()));
                        orderMap.get("out_trade_no").forEach(it -> notifyData.setOut_trade_no(it.toString()));
                        orderMap.get("currency").forEach(it -> notifyData.setCurrency(it.toString()));
                        orderMap.get("notify_id").forEach(it -> notifyData.setNotify_id(it.toString()));
                        orderMap.get("notify_time").forEach(it -> notifyData.setNotify_time(it.toString()));

                        // The signature covers every order entry except is_success, private_key
                        // and gateway, with values turned into strings and blank ones dropped, and
                        // it is keyed with the order's own private_key.
                        notifyData.setSign(
                            AlipaySign.generateSign(
                                orderMap
                                    .filter(it -> !it._1.equals("is_success"))
                                    .filter(it -> !it._1.equals("private_key"))
                                    .filter(it -> !it._1.equals("gateway"))
                                    .mapValues(Object::toString)
                                    .filter(it -> StringUtils.isNotBlank(it._2))
                                    .toJavaMap(),
                                orderMap.get("private_key").map(Object::toString).getOrElse("")));
                        notifyData.setSign_type("MD5");

                        logger.info("Notify Data: " + notifyData.toString());
                        notifyService.processPayNotify(PaymentType.ALIPAY, notifyData, null);
                      }

                      // The private key value is replaced with fixed text in the returned map so
                      // it is not sent back to the caller.
                      return orderMap.put("private_key", "It is Credential").toJavaMap();
                    })
                .toJavaList());
      }
    } catch (Exception ex) {

      // Only the stack frames are logged, not the exception message or type.
      logger.error(Arrays.toString(ex.getStackTrace()));
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
          .body(HashMap.of("info", "error").toJavaMap());

    } finally {
      // Only the call that found the flag absent or unlocked clears it, so a caller turned away
      // with querying never releases a run still in progress; the reset also runs after an
      // exception.
      if (!querying) {
        noSqlModule.setValue("QueryAlipay", "unlocked");
      }
    }
  }
}
