/*
 * Creates payment invoices and refunds existing ones for merchant users. Each method runs a chain
 * of checks that stop at the first failure, setting a ResCode on the response. Both methods check
 * the request's own data, then rebuild a signature from its fields and the merchant's API key;
 * that comparison is skipped when innerCall is true. createInvoice checks the user, permissions
 * and wallet, saves the invoice and adds its amount to the organisation's running totals.
 * refundInvoice finds the invoice and its TransactionOrder and passes the full amount to
 * PaymentService.refund.
 */
package net.misara.merchant.service;

import com.google.gson.Gson;

import io.vavr.control.Option;

import java.util.Map;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InvoiceStatusEnum;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.PermissionEnum;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.WalletStatusEnum;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.repository.Configuration;
import net.misara.common.repository.ConfigurationMapper;
import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.common.utils.QRCode.QrCodeGenHelper;
import net.misara.merchant.common.utils.QRCode.QrCodeRequest;
import net.misara.merchant.common.utils.UTCTime;
import net.misara.merchant.controller.payment.invoice.Request.CRequestCreateInvoice;
import net.misara.merchant.controller.payment.invoice.Request.CRequestRefundInvoice;
import net.misara.merchant.controller.payment.invoice.Response.CResponseCreateInvoice;
import net.misara.merchant.controller.payment.invoice.Response.CResponseRefundInvoice;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgWalletMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InvoiceService {

  private static final Logger log = LoggerFactory.getLogger(InvoiceService.class);

  /**
   * Base address of the invoice page. The new invoice id is appended by plain concatenation, so
   * the configured value must already end with any separator the link needs.
   */
  @Value("${invoice.frontend.url}")
  private String FRONTEND_URL;

  private final ConfigurationMapper configurationMapper;
  private final ITransactionOrderModule transactionOrderModule;
  private final InvoiceMapper invoiceMapper;
  private final OrgWalletMapper orgWalletMapper;
  private final IPermissionModule permissionModule;
  private final IOrganisationModule organisationModule;
  private final IUserDataModule userDataModule;
  private final PaymentService paymentService;
  private final INoSqlServiceModule noSqlServiceModule;

  public InvoiceService(ConfigurationMapper configurationMapper, ITransactionOrderModule transactionOrderModule, InvoiceMapper invoiceMapper,
                        OrgWalletMapper orgWalletMapper, IPermissionModule permissionModule, IOrganisationModule organisationModule,
                        IUserDataModule userDataModule, PaymentService paymentService, INoSqlServiceModule noSqlServiceModule) {
    this.configurationMapper = configurationMapper;
    this.transactionOrderModule = transactionOrderModule;
    this.invoiceMapper = invoiceMapper;
    this.orgWalletMapper = orgWalletMapper;
    this.permissionModule = permissionModule;
    this.organisationModule = organisationModule;
    this.userDataModule = userDataModule;
    this.paymentService = paymentService;
    this.noSqlServiceModule = noSqlServiceModule;
  }


  @Transactional
  public CResponseRefundInvoice refundInvoice(CRequestRefundInvoice request, Boolean innerCall) {
    CResponseRefundInvoice responseBody = new CResponseRefundInvoice();
    if (!request.checkData()) {
      responseBody.setCode(ResCode.REFUND_PARAMETER_ERROR);
      return responseBody;
    }

    // The signature is recomputed from the request fields left after MisaraSign.paraFilter, keyed
    // with the user's merchant API key, and compared case-insensitively. Inner calls skip only the
    // comparison; the key lookup and signing still run.
    String merKey = userDataModule.getMerchantAPIKey(request.getUser_id());
    Map<String, String> allFields = MisaraSign.getAllFields(request);
    Map<String, String> fields = MisaraSign.paraFilter(allFields);
    String sign = MisaraSign.sign(fields, merKey);
    if (!sign.equalsIgnoreCase(request.signature) && !innerCall) {
      log.error("sign  " + request.signature);
      responseBody.setCode(ResCode.SIGNATURE_ERROR);
      return responseBody;
    }

    // invoice_id takes priority. customer_order_id is used only when no invoice id is given, and
    // is looked up together with the user id; with neither, the not-exist code is returned.
    Invoice invoice = null;
    if (request.getInvoice_id() != null) {
      invoice = invoiceMapper.findOne(request.getInvoice_id());
    } else if (request.getCustomer_order_id() != null) {
      invoice = invoiceMapper.findOneEx(request.getCustomer_order_id(), request.getUser_id());
    }

    if (invoice == null) {
      responseBody.setCode(ResCode.REFUND_ORIGINAL_ORDER_NOT_EXIST);
      return responseBody;
    }

    String userId = request.getUser_id();
    String orderId = invoice.getOrderId();
    OrgUser user = userDataModule.getOrgUser(userId);
    // The caller must belong to the organisation that owns the invoice, or the refund is refused
    // even with a valid signature.
    if (user == null || invoice.getOrgId().intValue() != user.getOrganisationId()) {
      log.error("RefundController getOrgUser failed, userId: {}, orderId: {}", userId, orderId);
      responseBody.setCode(ResCode.REFUND_ORIGINAL_CAN_NOT_BE_USED);
      return responseBody;
    }

    // The refund targets the payment order found through the invoice's order id; an invoice
    // without one cannot be refunded.
    TransactionOrder transactionOrder = transactionOrderModule.getOrderByInvoiceId(orderId);
    if (transactionOrder == null) {
      log.error("RefundController getOrgUser failed, userId: {}, orderId: {}", userId, orderId);
      responseBody.setCode(ResCode.REFUND_ORIGINAL_CAN_NOT_BE_USED);
      return responseBody;
    }

    // Always refunds the whole invoice amount; no partial amount is read from the request.
    PaymentService.RefundResponse refundResponse = paymentService.refund(PaymentService.RefundRequest.builder().orderId(transactionOrder.getOrderId()).refundAmount(invoice.getAmount()).reference(request.getReference()).userId(request.getUser_id()).build());
    // A null result is reported as FAIL; otherwise the payment service's code is mapped back to a
    // ResCode.
    if (refundResponse != null) {
      responseBody.setCode(ResCode.getEnum(refundResponse.code));
    } else {
      responseBody.setCode(ResCode.FAIL);
    }
    return responseBody;
  }

  @Transactional
  public CResponseCreateInvoice createInvoice(CRequestCreateInvoice request, Boolean innerCall) {
    CResponseCreateInvoice response = new CResponseCreateInvoice();
    Gson gson = new Gson();
    String requestJson = gson.toJson(request);
    log.info(requestJson);

    if (!request.checkData()) {
      response.setCode(ResCode.FAIL_CHECK_DATA);
      return response;
    }

    String merKey = userDataModule.getMerchantAPIKey(request.getUser_id());
    Map<String, String> allFields = MisaraSign.getAllFields(request);
    Map<String, String> fields = MisaraSign.paraFilter(allFields);
    String sign = MisaraSign.sign(fields, merKey);
    if (!sign.equalsIgnoreCase(request.signature) && !innerCall) {
      log.error("sign  " + request.signature);
      response.setCode(ResCode.SIGNATURE_ERROR);
      return response;
    }

    // The OrgUser found here supplies the organisation id used later by the duplicate check, the
    // new invoice and the money totals.
    OrgUser orgUser = organisationModule.getOrgUserByCode(request.getUser_id());
    if (orgUser == null) {
      log.error("no user id  " + request.getUser_id());
      response.setCode(ResCode.FAIL_NO_PERMISSION);
      return response;
    }
    if (!permissionModule.hasPermission(request.getUser_id(), PermissionCode.INVOICE_OPERATE)) {
      response.setCode(ResCode.FAIL_NO_PERMISSION);
      return response;
    }

    // fixData runs only after the signature check, so the signature covers the fields as sent,
    // while the wallet lookup and invoice fields below see whatever fixData adjusts.
    request.fixData();

    // The wallet must match both the wallet id and the requesting user; no match is reported as a
    // permission failure.
    OrgWallet wallet = orgWalletMapper.getOrgWallet(request.getWallet_id(), request.getUser_id());
    if (wallet == null) {
      log.error("no wallet id");
      response.setCode(ResCode.FAIL_NO_PERMISSION);
      return response;
    }

    // check whether wallet is offline
    if (!innerCall && !(wallet.getChannelType().toLowerCase().contains("offline"))) {
      // For outside calls on a wallet whose channel type does not contain offline in any letter
      // case, the account code is compared with the CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM setting.
      // Codes at or above it are refused; a missing setting or value lets the wallet pass.
      if (Option.of(configurationMapper.getConfigByKey("CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM"))
              .map(Configuration::getSvalue)
              .map(it -> wallet.getAccountCode().compareTo((it)) >= 0)
              .getOrElse(false)) {
        log.error("wallet is not offline");
        response.setCode(ResCode.WALLET_HAS_NOT_THIS_PERMISSION);
        return response;
      }
    }

    // check whether wallet is enabled
    if (wallet.getDisabled() != null && !WalletStatusEnum.ENABLED.getCode().equals(wallet.getDisabled())) {
      log.error("wallet disabled");
      response.setCode(ResCode.WALLET_NOT_ENABLED);
      return response;
    }

    //check whether wallet amount limitation is ok
    if (Option.of(wallet.getAmountLimitation())
            .map(it -> (it.compareTo(request.amount)) < 0)
            .getOrElse(false)) {
      response.setCode(ResCode.WALLET_OVER_AMOUNT_LIMIT);
      return response;
    }


    // Customer order ids must be unique within an organisation; a null or empty id skips the
    // check.
    if (request.getCustomer_order_id() != null && request.getCustomer_order_id().length() > 0) {
      Invoice tmpInvoice = invoiceMapper.findOneByOrgIDAndCusID(request.getCustomer_order_id(), orgUser.getOrganisationId());
      if (tmpInvoice != null) {
        log.error("the same customer id " + request.getCustomer_order_id()
                + " under one org " + orgUser.getOrganisationId());
        response.setCode(ResCode.ORDER_WITH_THE_SAME_CUSTOMERID);
        return response;
      }
    }

    // This second permission check reports its failure as an amount-limit code rather than as a
    // missing permission.
    if (!permissionModule.hasPermissionEx(orgUser, PermissionEnum.CreateInvoice)) {
      response.setCode(ResCode.PERMISSION_AMOUNT_LIMITED);
      return response;
    }

    Invoice invoice = new Invoice();
    invoice.setUserName(orgUser.getName());
    invoice.setUserId(orgUser.getCode());
    invoice.setOrgId(orgUser.getOrganisationId());

    invoice.setWalletCode(request.getWallet_id());
    invoice.setWalletName(wallet.getAccountName());
    // An explicit pay currency must be a known CurrencyType, and its id is stored; without one the
    // invoice takes the wallet's currency.
    if(request.pay_currency != null) {
      CurrencyType currencyType = CurrencyType.getEnum(request.pay_currency);
      if (currencyType == null) {
        log.error("validateBankAccountParams parameter is error. currency is null");
        response.setCode(ResCode.CURRENCY_NOT_EXIST);
        return response;
      }
      invoice.setCurrency(currencyType.getId());
    } else {
      invoice.setCurrency(wallet.getCurrency());
    }
    invoice.setAmount(request.getAmount());
    invoice.setCustomerName("");
    invoice.setDescription("");
    if (request.getProduct_name() != null) {
      invoice.setDescription(request.getProduct_name());
    }
    invoice.setContactEmail("");
    invoice.setContactPhone("");
    invoice.setReference("");
    if (request.getCustomer_reference() != null) {
      invoice.setReference(request.getCustomer_reference());
    }
    invoice.setCustomerId(request.getCustomer_order_id());
    invoice.setAttachmentsJson("");
    invoice.setApp(request.getApp());
    invoice.setReturnUrl(request.getReturn_url());
    invoice.setNotifyUrl(request.getNotify_url());
    invoice.setOpenCount(0);
    invoice.setMaxCount(9999);
    invoice.setInvoiceType(0);
    if (request.getPeriod_time() != null) {
      invoice.setPeriodTime(request.getPeriod_time().toString());
    }
    // The 9999 set above is always replaced. A positive max_open_count is used as given; null,
    // zero or a negative value becomes 1000.
    if (request.getMax_open_count() != null && request.getMax_open_count() > 0) {
      invoice.setMaxCount(request.getMax_open_count());
    } else {
      invoice.setMaxCount(1000);
    }

    // Creation and modification dates share one UTC timestamp. The invoice starts as SENT and not
    // cancelled.
    String time = UTCTime.getUTCTime();
    invoice.setCreateDate(time);
    invoice.setModifyDate(time);
    invoice.setStatus(InvoiceStatusEnum.SENT.getCode());
    invoice.setCancelStatus(0);
    // The id is drawn per organisation before saving, so the same value is stored, returned and
    // put into the page URL.
    String newId = noSqlServiceModule.getInvoiceID(orgUser.getOrganisationId());
    invoice.setOrderId(newId);
    invoice.setApp(request.getApp());
    log.info("to save " + newId);
    // If the save reports no rows, the totals, URL and SUCCESS code are all skipped, and the
    // response returns with no code set here.
    int index = invoiceMapper.save(invoice);
    if (index > 0) {
      // accumulate the organisation's daily and total sent money
      synchronized (noSqlServiceModule) {
      Long userDailyMoney = noSqlServiceModule.getDailySendMoney(orgUser.getOrganisationId());
      Long userTotalMoney = noSqlServiceModule.getTotalSendMoney(orgUser.getOrganisationId());
      userDailyMoney += invoice.getAmount().longValue();
      userTotalMoney += invoice.getAmount().longValue();
      noSqlServiceModule.setDailySendMoney(orgUser.getOrganisationId(), userDailyMoney);
      noSqlServiceModule.setTotalSendMoney(orgUser.getOrganisationId(), userTotalMoney);
      }
      response.setInvoice_id(newId);
      response.setInvoice_url(FRONTEND_URL + newId);
      // A QR code failure is only logged. The invoice is already saved, and the response still
      // reports SUCCESS, without a picture.
      if (request.getQrcode()) {
        QrCodeRequest qrCodeRequest = new QrCodeRequest();
        qrCodeRequest.setContent(response.getInvoice_url());
        try {
          response.setQrcode_pic("data:image/png;base64," + QrCodeGenHelper.build(qrCodeRequest).asString());
        } catch (Exception e) {
          log.error("http send post throw exception : ", e);
        }
      }
      response.setCode(ResCode.SUCCESS);
    }

    return response;
  }

}
