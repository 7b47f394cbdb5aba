/*
 * Receives payment callbacks and browser returns from several payment providers under /notify and
 * hands each one to the notify service, tagged with its PaymentType. The asynchronous handlers
 * return the service's string result directly as the response body. When a provider needs extra
 * data, such as a header signature, it goes in an ext map. The sync handlers return a RedirectView
 * built by the service. The prepaid endpoint decodes a JSON event payload into a TransactionOrder
 * for the prepaid wallet service. A static main method runs outside Spring and exercises string
 * splitting and an HTTP form post.
 */
package net.misara.merchant.controller.payment;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.misara.common.controller.payment.notify.impl.payease.PayeaseForeignExchangeData;
import net.misara.common.domain.PaymentType;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.EventRegisterUtil;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.controller.payment.notify.impl.alipay.AliPayResponsePayData;
import net.misara.merchant.controller.payment.notify.impl.alipay.AliPaySyncResponsePayData;
import net.misara.merchant.controller.payment.notify.impl.payease.PayeaseResponsePayData;
import net.misara.merchant.controller.payment.notify.impl.payease.PayeaseSyncResponsePayData;
import net.misara.merchant.controller.payment.notify.impl.unionpay.UnionpayResponsePayData;
import net.misara.merchant.controller.payment.notify.impl.unionpay.UnionpaySyncResponsePayData;
import net.misara.merchant.model.DDResponse;
import net.misara.merchant.service.CfgFxService;
import net.misara.merchant.service.INoSqlModule;
import net.misara.merchant.service.INotifyService;
import net.misara.merchant.service.PrepaidWalletService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.view.RedirectView;

@RestController
@RequestMapping("/notify")
public class NotifyController {

  @Autowired private PrepaidWalletService prepaidWalletService;
  @Autowired private INoSqlModule noSqlModule;
  @Autowired private CfgFxService cfgFxService;
  @Autowired private INotifyService notifyService;

  @Value("${pay.notify.signcheck}")
  private Boolean notifyCheckSign;

  @Value("${inner.account}")
  private String account;

  @Value("${inner.password}")
  private String password;

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * The event's data field carries a JSON-serialized TransactionOrder; Gson maps its properties by
   * field name and ignores JSON keys with no matching field.
   */
  @PostMapping("/prepaid")
  ResponseEntity<?> postPushEvent(@RequestBody EventRegisterUtil.EventData eventBody)
      throws IOException {
    String jsonString = eventBody.getData();
    Gson gson = new Gson();
    TransactionOrder order = gson.fromJson(jsonString, TransactionOrder.class);

    return prepaidWalletService.parseTransaction(order);
  }

  @RequestMapping(value = "/bnz", method = RequestMethod.POST)
  public String BNZNewNotify(DDResponse params) {
    logger.info("bnzNotify data : [{}]", params);
    return notifyService.processPayNotify(PaymentType.DD, params, null);
  }

  @RequestMapping(
      value = "/poli",
      method = RequestMethod.POST,
      consumes = "application/x-www-form-urlencoded")
  public String poliNotify(@RequestParam("Token") String token) {
    logger.info("poliNotify data : [{}]", token);
    // The token is appended to the PoliPayToken list before processing, so it is stored even if
    // processing then throws.
    noSqlModule.rPush("PoliPayToken", token);
    return notifyService.processPayNotify(PaymentType.POLIPAY, token, null);
  }

  @RequestMapping(value = "/wechat", method = RequestMethod.POST)
  public String wechatNotify(@RequestBody String params) {
    logger.info("wechatNotify data : [{}]", params);
    return notifyService.processPayNotify(PaymentType.WECHAT, params, null);
  }

  @RequestMapping(
      value = "/payease",
      method = {RequestMethod.GET, RequestMethod.POST})
  public String payeaseNotify(PayeaseResponsePayData params) {
    return notifyService.processPayNotify(PaymentType.PAYEASE, params, null);
  }

  @RequestMapping(
      value = "/alipay",
      method = RequestMethod.POST,
      consumes = "application/x-www-form-urlencoded",
      produces = {MediaType.APPLICATION_ATOM_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
  public String alipayNotify(AliPayResponsePayData params) {
    // Only form-encoded bodies are accepted; the produces list sets which media types the string
    // reply may be labelled with to match the Accept header.
    logger.info("alipayNotify data : [{}]", params.toString());
    return notifyService.processPayNotify(PaymentType.ALIPAY, params, null);
  }

  @RequestMapping(value = "/flo2cash", method = RequestMethod.POST)
  public String flo2cashNotify(HttpServletRequest httpServletRequest, @RequestBody String params) {
    // The provider signature comes in the x-flo2cash-notsig header. When the header is absent,
    // getHeader returns null and ext carries a null sign, so the body is forwarded with no
    // signature.
    String sign = httpServletRequest.getHeader("x-flo2cash-notsig");

    logger.info("flo2cashNotify sign: [{}], data : [{}]", sign, params);
    Map<String, Object> ext = new HashMap<>();
    ext.put("sign", sign);
    return notifyService.processPayNotify(PaymentType.FLO2CASH, params, ext);
  }

  @RequestMapping(value = "/quickpass", method = RequestMethod.POST)
  public ResponseEntity<?> quickPassNotify(HttpServletRequest httpServletRequest) {
    // Acknowledges every call with HTTP 200 and an empty body, without reading the request or
    // calling the service.
    return ResponseEntity.ok("");
  }

  @RequestMapping(
      value = "/unionpay",
      method = RequestMethod.POST,
      consumes = MediaType.TEXT_PLAIN_VALUE)
  public String unionpayNotify(
      HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse,
      @RequestBody String body) {

    logger.info("unionpayNotify content-type: " + httpServletRequest.getContentType());
    logger.info("unionpayNotify, body: {}", body);

    // When convert returns null, the service is not called, and the reply is HTTP 400 with the
    // body error.
    UnionpayResponsePayData params = notifyService.convert(body);
    if (params != null) {
      return notifyService.processPayNotify(PaymentType.UNIONPAY, params, null);
    }
    httpServletResponse.setStatus(400);
    return "error";
  }

  /**
   * These sync returns arrive in the user's browser, so the handlers answer with a RedirectView
   * from the service rather than a text acknowledgement.
   */
  @RequestMapping(value = "/sync/alipay", method = RequestMethod.GET)
  public RedirectView alipaySyncNotify(AliPaySyncResponsePayData params) {
    return notifyService.processPaySyncNotify(PaymentType.ALIPAY, params);
  }

  @RequestMapping(
      value = "/sync/payease",
      method = {RequestMethod.GET, RequestMethod.POST})
  public RedirectView payeaseFrontNotify(PayeaseSyncResponsePayData params) {
    return notifyService.processPaySyncNotify(PaymentType.PAYEASE, params);
  }

  @RequestMapping(
      value = "/sync/unionpay",
      method = {RequestMethod.GET, RequestMethod.POST})
  public RedirectView unionpayFrontNotify(UnionpaySyncResponsePayData params) {
    logger.info("unionpayFrontNotify, params:{}", params);
    return notifyService.processPaySyncNotify(PaymentType.UNIONPAY, params);
  }

  @RequestMapping(
      value = "/foreignexchange/payease",
      method = {RequestMethod.POST, RequestMethod.GET})
  public String ForeignExchangePayeaseNotify(PayeaseForeignExchangeData params) {
    if (params == null) {
      logger.error(
          LogBuilder.buildLogInfo(
              "handleForForeignExchange",
              "PayeaseNotify",
              "received exchange notify error!",
              "response body is null"));
      return "error";
    }

    logger.info("handleForForeignExchage : [{}]", params.toString());

    // The reply is error both for a null parameter object and when
    // handlePayeaseForeignExchangeRequest returns false, and sent only when it returns true.
    return notifyService.handlePayeaseForeignExchangeRequest(params) ? "sent" : "error";
  }

  @RequestMapping(
      value = "/misara_notify_test",
      method = {RequestMethod.GET})
  public String myTest() {
    // Each GET on this path calls createOrder with the fixed arguments 1 and 2, so every request
    // repeats whatever createOrder does.
    cfgFxService.createOrder("1", "2");
    return "return";
  }

  /**
   * Standalone entry point that never touches the injected beans; it runs string and HTTP
   * experiments and prints only on a non-200 status or an exception.
   */
  public static void main(String[] args) {

    java.util.Hashtable<String, Boolean> testHash = new Hashtable<String, Boolean>();
    testHash.put("1", false);
    testHash.put("2", false);
    testHash.put("3", false);
    testHash.put("4", false);

    for (Map.Entry<String, Boolean> entry : testHash.entrySet()) {
      String orderID = entry.getKey();
      Boolean value = entry.getValue();

      // setValue on an entrySet entry writes through to the Hashtable, so after the loop all four
      // keys map to true.
      entry.setValue(true);
    }

    String sss =
        new String(
            "3,123456,\"02-0108-0417211-03\",-0.20,092500000096,001,\"DISHONOUR-02\",\"\",\"092500000096\",\"11111\",\"24/10/18\",\"02-1212\",\"DD\",\"0000\",\"01-0787-0286064-40\"");
    // A plain comma split ignores the quote characters, so quoted values keep their surrounding
    // quotes as part of each element.
    String[] temp = sss.split(",");

    String sss1 = new String("2,111158044901900,00,2,Sam Doe,111300000002,,,,Acme,,,");
    // The -1 limit keeps trailing empty fields, unlike the split above: "a,,," yields [a, "", "",
    // ""] with -1 but only [a] without it.
    String[] temp1 = sss1.split(",", -1);

    String test1 = new String("S2018111200000027");
    String test2 = new String("111200000027");

    // test2 occurs in test1 starting at index 5, so test is 5; indexOf would give -1 if it were
    // absent.
    int test = test1.indexOf(test2);
    // RestTemplate writes a MultiValueMap body as an application/x-www-form-urlencoded form when
    // no content type is set.
    MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
    params.add("Version", "1234");
    params.add("MerId", "1234");
    params.add("MerOrderNo", "1234");
    params.add("TranDate", "20180613");
    params.add("TranTime", "101010");
    params.add("OrderAmt", "00000003");
    params.add("TranType", "0001");
    params.add("ProductType", "0001");
    params.add("BusiType", "0001");
    params.add("OrderStatus", "0000");
    params.add("Signature", "1111");

    try {
      HttpHeaders headers = new HttpHeaders();
      headers.set(
          "User-Agent",
          "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");

      HttpEntity<?> httpEntity = new HttpEntity<Object>(params, headers);
      RestTemplate restTemplate = new RestTemplate();
      ResponseEntity<String> response =
          restTemplate.exchange(
              "https://api.payments.example/notify/unionpay",
              HttpMethod.POST,
              httpEntity,
              String.class);
      // RestTemplate's default error handler throws on 4xx and 5xx replies, so those end in the
      // catch block; this check prints only other non-200 codes, such as redirects.
      if (HttpStatus.OK != response.getStatusCode()) {
        System.out.println(response.getStatusCode());
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
    }
  }
}
