/*
 * Accepts a POST of invoice parameters at /v2/neo-invoice, checks them and answers with a
 * result-code map. The body is first reduced to the listed field names with non-blank values. The
 * user_id from that map selects a merchant API key, and the key verifies a signature computed over
 * every kept field except signature itself. Only after the signature passes are wallet_id, amount
 * and period_time checked. Each failed check throws, and the catch blocks turn the exception into
 * an error code with an info message, still sent with HTTP 200.
 */
package net.misara.merchant.controller.payment;

import com.beust.jcommander.ParameterException;

import io.jsonwebtoken.SignatureException;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Map;

import net.misara.common.domain.ResCode;
import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.controller.payment.util.TransactionNosql;
import net.misara.merchant.repository.FxRateMapper;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgDaigouMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.FxRateService;
import net.misara.merchant.service.IAccountModule;
import net.misara.merchant.service.IGateWayDataModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.IWalletPayEaseModule;
import net.misara.merchant.service.PricingService;
import net.misara.merchant.service.risk.RuleManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class NeoInvoiceAPIController {

  private static final Logger log = LoggerFactory.getLogger(NeoInvoiceAPIController.class);

  @Autowired IUserDataModule userDataModule;

  @Autowired ITransactionOrderModule transactionOrderModule;

  @Autowired IAccountModule accountModule;

  @Autowired IOrganisationModule organisationModule;

  @Autowired IGateWayDataModule gateWayDataModule;

  @Autowired INoSqlServiceModule noSqlServiceModule;

  @Autowired IWalletPayEaseModule walletPayEaseModule;

  @Autowired TransactionNosql transactionNosql;

  @Autowired IPermissionModule permissionModule;

  @Autowired PricingService pricingService;

  @Autowired FxRateMapper fxRateMapper;

  @Autowired InvoiceMapper invoiceMapper;

  @Autowired OrgDaigouMapper orgDaigouMapper;

  @Autowired private FxRateService fxRateService;

  @Autowired private RuleManager ruleManager;

  @Autowired private OrgWalletMapper orgWalletMapper;

  @Autowired private TransactionOrderMapper transactionOrderMapper;

  @Value("${system.env}")
  private String SYSTEM_ENV;

  @Value("${invoice.frontend.url}")
  private String FRONTEND_URL;

  /**
   * Whitelist of request keys; any other key is dropped before signing, so a client must compute
   * its signature over only these names. The match is exact and case-sensitive, so a key such as
   * User_Id is discarded.
   */
  private static List<String> validRequestFields =
      List.of(
          "user_id",
          "wallet_id",
          "amount",
          "product_name",
          "period_time",
          "max_open_count",
          "app",
          "customer_order_id",
          "customer_reference",
          "merchant_reference",
          "return_url",
          "notify_url",
          "backPage_url",
          "payment_method",
          "qrcode",
          "signature",
          "ip",
          "version",
          "host_type");

  /** Create invoice with the parameters. */
  @RequestMapping(value = "/v2/neo-invoice", method = RequestMethod.POST)
  public ResponseEntity<?> createInvoice(@RequestBody Map<String, String> request) {
    // Only SignatureException, ParameterException and NumberFormatException are mapped to result
    // codes below; any other runtime exception leaves the method unhandled.
    try {
      // keep only known, non-blank request fields
      HashMap<String, String> invoiceRequest =
          HashMap.ofAll(request)
              .filter(it -> validRequestFields.contains(it._1))
              .filter(it -> StringUtils.isNotBlank(it._2));

      /*
       * Step 1.
       *
       * Obtain the user's merchant API key.
       * Raise an exception if the user id or the key is missing.
       */
      String userId =
          invoiceRequest
              .get("user_id")
              .getOrElseThrow(
                  () -> {
                    // A missing user_id is reported before any key lookup or signature check,
                    // because the key that verifies the signature is found through it.
                    throw new ParameterException("You need user_id in your request body.");
                  });

      // A null result from getMerchantAPIKey becomes an empty Option and raises a
      // ParameterException with the same message for any user_id that yields no key.
      String merKey =
          Option.of(userDataModule.getMerchantAPIKey(userId))
              .getOrElseThrow(
                  () -> {
                    throw new ParameterException("Please check your user_id.");
                  });

      /*
       * Step 2.
       *
       * Validate the signature
       */
      invoiceRequest
          .get("signature")
          .filter(
              it ->
                  MisaraSign.sign(
                          invoiceRequest.filterKeys(key -> !key.equals("signature")).toJavaMap(),
                          merKey)
                      .equalsIgnoreCase(it))
          .getOrElseThrow(
              () -> {
                // Fails when signature is absent or blank, since blanks were filtered out, and
                // when it does not match. The comparison ignores letter case. The signed map is
                // the filtered request minus signature: a body with amount=10, memo=x and ip="" is
                // signed as amount=10 plus the other kept non-blank fields.
                throw new SignatureException("Please check your signature.");
              });

      /*
       * Step 3.
       *
       * Validate fields required for invoice request.
       */

      // payment target information
      String walletId =
          invoiceRequest
              .get("wallet_id")
              .getOrElseThrow(
                  () -> {
                    // wallet_id and amount are required only after the signature passes, so a
                    // request that lacks them and also has a bad signature gets a signature error.
                    throw new ParameterException("You need wallet_id in your request body.");
                  });

      String amount =
          invoiceRequest
              .get("amount")
              .getOrElseThrow(
                  () -> {
                    // amount stays the raw string; nothing here checks that it parses as a number.
                    throw new ParameterException("You need amount in your request body.");
                  });

      // period_time is read from the unfiltered request, so a blank value such as "" still reaches
      // parseInt and throws NumberFormatException, which is answered as a period_time error. A
      // missing key yields -1, and "30" yields 30.
      Integer periodTime =
          Option.of(request.get("period_time"))
              .map(Integer::parseInt)
              .getOrElse(-1);

      return ResponseEntity.ok(
          ResCode.generateMap(ResCode.SUCCESS)
              .put("invoice_id", "")
              .put("order_id", "")
              .put("qrcode_pic", "")
              .put("invoice_url", "")
              .put("nonce", "")
              .put("host_url", "")
              .put("signature", "")
              .toJavaMap());

    } catch (SignatureException ex) {
      // Error replies keep HTTP 200 and carry the failure in the result code plus an info string
      // taken from the exception message.
      return ResponseEntity.ok(
          ResCode.generateMap(ResCode.SIGNATURE_ERROR).put("info", ex.getMessage()).toJavaMap());
    } catch (ParameterException ex) {
      return ResponseEntity.ok(
          ResCode.generateMap(ResCode.ORDER_PARAM_ERROR).put("info", ex.getMessage()).toJavaMap());
    } catch (NumberFormatException ex) {
      // The only integer parsing in the try block is of period_time, so the message names that
      // field directly.
      return ResponseEntity.ok(
          ResCode.generateMap(ResCode.ORDER_PARAM_ERROR)
              .put("info", "Please check your period_time.")
              .toJavaMap());
    }
  }
}
