package net.misara.merchant.controller.payment.app;

import com.google.gson.Gson;
import io.vavr.collection.List;
import io.vavr.control.Option;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;
import net.misara.common.domain.APPFuncType;
import net.misara.common.domain.AppDeliveryMethod;
import net.misara.common.domain.MisaraEventType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PermissionEnum;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.VirtualGoodsEnum;
import net.misara.common.domain.VirtualGoodsOrderStatus;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.repository.Configuration;
import net.misara.common.repository.ConfigurationMapper;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.controller.organisation.responsebody.ResponseContactsBody;
import net.misara.merchant.controller.payment.app.request.AppGoodsTransferRequest;
import net.misara.merchant.controller.payment.app.response.VirtualGoodItemAndQuantity;
import net.misara.merchant.controller.payment.app.response.WalletToWalletResponse;
import net.misara.merchant.controller.payment.app.response.WalletToWalletWithOrderResponse;
import net.misara.merchant.controller.ticket.response.TicketsSnapshot;
import net.misara.merchant.model.Customer;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.VirtualGoods;
import net.misara.merchant.model.VirtualGoodsOrder;
import net.misara.merchant.repository.CustomerMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;
import net.misara.merchant.service.AppVoucherService;
import net.misara.merchant.service.AsyncService;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.impl.EventRegisterModule;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AppPaymentController {

  private static final Logger log = LoggerFactory.getLogger(AppPaymentController.class);

  @Autowired
  private IOrganisationModule organisationModule;

  @Autowired
  private ConfigurationMapper configurationMapper;

  @Autowired
  private IUserDataModule userDataModule;

  @Autowired
  private TransactionOrderMapper transactionOrderMapper;

  @Autowired
  private OrgWalletMapper orgWalletMapper;

  @Autowired
  private IPermissionModule permissionModule;

  @Autowired
  private VirtualGoodsOrderMapper virtualGoodsOrderMapper;

  @Autowired
  private VirtualGoodsMapper virtualGoodsMapper;

  @Autowired
  private EventRegisterModule eventRegisterModule;

  @Autowired
  private INoSqlServiceModule noSqlServiceModule;

  @Autowired
  private CustomerMapper customerMapper;

  @Autowired
  private AsyncService asyncService;

  @Autowired
  private AppVoucherService appVoucherService;


  // App goods transfer: validates the virtual goods order, works out the amount and shipping fee,
  // checks payment password, wallets and permissions, runs the chosen payment method, then fills
  // the response and saves the payee contact.
  @RequestMapping(value = "/org/transfer/goods/towallet", method = RequestMethod.POST)
  public ResponseEntity<?> goodsTransfer(@RequestBody AppGoodsTransferRequest request) {

    log.info(request.toString());

    LoginContext context = LoginContextHolder.getContext();

    WalletToWalletResponse response = new WalletToWalletResponse();

    APPFuncType appFuncType = APPFuncType.getEnum(request.getFunc());

    try {

      ResCode resCode = request.checkParams();
      if (resCode != ResCode.SUCCESS) {
        response.setCode(resCode);
        return ResponseEntity.ok(response);
      }

      // The lookup is scoped to the caller's user id, so an order belonging to another user reads
      // as not existing.
      VirtualGoodsOrder vgOrder = virtualGoodsOrderMapper.selectOne(request.getOrderId(), context.getUserId());
      if (vgOrder == null) {
        response.setCode(ResCode.APP_MALL_ORDER_NOT_EXIST);
        return ResponseEntity.ok(response);
      }

      // Only orders still in CREATED can be paid. Paid or failed orders are refused, so an order
      // cannot be charged twice through this path.
      if (!vgOrder.getStatus().equals(VirtualGoodsOrderStatus.CREATED.getCode())) {
        log.error("goods order has been paid or failed. [{}]", vgOrder.getId());
        response.setCode(ResCode.APP_MALL_ORDER_STATUS_ERROR);
        return ResponseEntity.ok(response);
      }

      java.util.List<VirtualGoods> virtualGoodList = new ArrayList<>();
      BigDecimal totalAmount = BigDecimal.ZERO;
      BigDecimal shippingFee = null;
      // 1. 计算总价
      if (vgOrder.getCategory().equals(VirtualGoodsEnum.DIGITAL_CODE.getCode()) ||
              vgOrder.getCategory().equals(VirtualGoodsEnum.PRE_COUPON.getCode()) ||
              vgOrder.getCategory().equals(VirtualGoodsEnum.GIFT_CARD.getCode()) ||
              vgOrder.getCategory().equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())) {
        VirtualGoods vg = virtualGoodsMapper.findOneByOrderId(request.getOrderId());
        if (vg == null) {
          log.error("1,2 virtual good not existed:" + request.getOrderId());
          response.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
          return new ResponseEntity<>(response, HttpStatus.OK);
        }
        virtualGoodList.add(vg);
        // For example, a unit price of 12.50 with quantity 3 gives 37.50. These categories take
        // their price from a single goods row linked to the order.
        totalAmount = vg.getPrice().multiply(BigDecimal.valueOf(vgOrder.getQuantity()));
      } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.TICKET.getCode())
              // 电影票用items字段
              || vgOrder.getCategory().equals(VirtualGoodsEnum.MOVIE_VOUCHER.getCode())
              // 实体商品
              || vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())
              || vgOrder.getCategory().equals(VirtualGoodsEnum.INSURANCE.getCode())
              // 娃娃机
              || vgOrder.getCategory().equals(VirtualGoodsEnum.CLAW_CRANE.getCode())) {
        if (StringUtils.isBlank(vgOrder.getItems())) {
          log.error("3 vgOrder.getItems is null or empty");
          response.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
          return ResponseEntity.ok(response);
        }
        // Gson returns null for the literal "null" and throws on malformed JSON. The null case is
        // caught by the emptiness check below, and a throw is caught by the outer catch.
        VirtualGoodItemAndQuantity[] items = new Gson().fromJson(vgOrder.getItems(), VirtualGoodItemAndQuantity[].class);
        if (ArrayUtils.isEmpty(items)) {
          log.error("3 vgOrder.getItems deserialize result is empty");
          response.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
          return ResponseEntity.ok(response);
        }
        java.util.List<Integer> itemIds = Arrays.stream(items).map(VirtualGoodItemAndQuantity::getItemId).distinct().collect(Collectors.toList());
        java.util.List<VirtualGoods> vgs = virtualGoodsMapper.findByIds(itemIds);
        log.debug("itemIds count =>>>>>>>>>> " + itemIds.size());
        StringBuilder itemIdsStr = new StringBuilder();
        for (Integer itemId : itemIds) {
          itemIdsStr.append(itemId).append(" ");
        }
        log.debug("itemIds =>>>>>>>>> " + itemIdsStr);
        if (CollectionUtils.isEmpty(vgs)) {
          log.error("3 virtual good list is empty");
          response.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
          return ResponseEntity.ok(response);
        }
        if (vgs.size() == 0) {
          log.debug("vgs count =>>>>>>>>>> 0");
        } else {
          log.debug("vgs count =>>>>>>>>>> " + vgs.size());
        }
        StringBuilder vgsStr = new StringBuilder();
        for (VirtualGoods vg : vgs) {
          vgsStr.append("vgId: ").append(vg.getId()).append(" ");
        }
        log.debug("vgs =========> " + vgsStr);
        for (VirtualGoods vg : vgs) {
          // A null or negative price rejects the whole order. A zero price is allowed.
          if (vg.getPrice() == null || vg.getPrice().compareTo(BigDecimal.ZERO) < 0) {
            log.debug("VG Misara/DD: vg id = " + vg.getId() + ", vg price = " + vg.getPrice() + " is null or less than zero");
            response.setCode(ResCode.FAIL);
            return ResponseEntity.ok(response);
          }
          // Item ids were deduplicated before the lookup, so each goods row is priced once, using
          // the quantity of the first items entry with that id.
          int quantity = Arrays.stream(items).filter(i -> i.getItemId().equals(vg.getId())).collect(Collectors.toList()).get(0).getQuantity();
          log.debug("get price =========> quantity " + quantity + " vgId " + vg.getId());
          BigDecimal vgAmount = vg.getPrice().multiply(BigDecimal.valueOf(quantity));
          log.debug("get price =========> " + vgAmount);
          totalAmount = totalAmount.add(vgAmount);
          virtualGoodList.add(vg);
        }
        // 2. 计算运费总价
        // 只有实物商品才有可能有运费
        if (vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())) {
          // A shipping fee is charged only for MALL orders whose snapshot has a contact, whose
          // delivery method is DELIVERY and whose fee is above zero. In every other case null is
          // passed to the payment methods.
          TicketsSnapshot snapshot = new Gson().fromJson(vgOrder.getSnapshot(), TicketsSnapshot.class);
          if (snapshot != null && snapshot.getContact() != null) {
            // 未设置配送方式时默认为配送
            if (snapshot.getContact().getDeliveryMethod() == null) {
              // The default is set on the parsed copy only and is not written back to the order
              // here.
              snapshot.getContact().setDeliveryMethod(AppDeliveryMethod.DELIVERY.getCode());
            }
            if (snapshot.getContact().getDeliveryMethod().equals(AppDeliveryMethod.DELIVERY.getCode())) {
              if (vgOrder.getShippingFee() != null && vgOrder.getShippingFee().compareTo(BigDecimal.ZERO) > 0) {
                shippingFee = vgOrder.getShippingFee();
              }
            }
          }
        }
        log.debug("VG Misara/DD: total amount price =========> " + totalAmount);
      }

      // 总价为0.001时改为0
      if (totalAmount.equals(BigDecimal.valueOf(0.001))) {
        totalAmount = BigDecimal.ZERO;
      }

      OrgUser orgUser = userDataModule.getOrgUser(context.getUserId());
      PermissionEnum permissionEnum = PermissionEnum.Online;
      // Only MISARA and DD payments need the payment password. POLIPAY skips this step.
      if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag()) ||
              request.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
        // 2. 验证支付密码
        resCode = userDataModule.checkPaymentPassword(orgUser, request.getPaymentPassword());
        if (resCode != ResCode.SUCCESS) {
          response.setCode(resCode);
          return ResponseEntity.ok(response);
        }
      }

      java.util.List<OrgWallet> walletList = orgWalletMapper.getWalletByOrgAndUser(context.getOrganisationId(), context.getUserId());
      if (CollectionUtils.isEmpty(walletList)) {
        response.setCode(ResCode.WALLET_NOT_EXIST);
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      // The payer pays from the first wallet returned for this organisation and user.
      String payerWalletId = walletList.get(0).getAccountCode();
      // The payee wallet comes from the first priced goods. For categories that neither pricing
      // branch handles, the list is still empty here, so get(0) throws and the catch below answers
      // FAIL.
      String payeeWalletId = virtualGoodList.get(0).getWalletId();
      log.info("start to transfer, from " + payerWalletId + " to " + payeeWalletId);
      OrgWallet payeeWallet = organisationModule.getUserWallet(payeeWalletId);
      // A disabled value other than 0 counts as disabled.
      if (payeeWallet == null || payeeWallet.getDisabled() != 0) {
        response.setCode(ResCode.APP_PAYMENT_PAYEE_WALLET_INVALID);
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      // 3.5. 验证收款钱包是否支持线上支付
      boolean need_check_channel_type = Option.of(configurationMapper.getConfigByKey("CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM"))
              .map(Configuration::getSvalue).map(it -> it.compareTo(payeeWallet.getAccountCode()) <= 0).getOrElse(false);
      if (need_check_channel_type && !payeeWallet.getChannelType().toLowerCase().contains("online")) {
        log.error("Create order failed. default wallet " + payeeWallet.getAccountCode() + " is not for online");
        response.setCode(ResCode.WALLET_HAS_NOT_THIS_PERMISSION);
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      // Effectively final copy, needed because totalAmount is reassigned and the lambda below
      // cannot capture it.
      BigDecimal finalTotalAmount = totalAmount;
      // A null limit means no limit. Only a total strictly above the limit is rejected, so a total
      // equal to the limit passes.
      if (Option.of(payeeWallet.getAmountLimitation()).map(it -> it.compareTo(finalTotalAmount) < 0).getOrElse(false)) {
        response.setCode(ResCode.WALLET_OVER_AMOUNT_LIMIT);
        return ResponseEntity.ok(response);
      }

      Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId().intValue());
      Organisation payerOrganisation = organisationModule.getOrg(context.getOrganisationId().intValue());

      if (payeeOrganisation == null || payerOrganisation == null) {
        response.setCode(ResCode.APP_PAYMENT_PAYEE_WALLET_INVALID);
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      // 企业账户禁止转账
      if (payerOrganisation.getMerchantType() == MerchantType.COMPANY) {
        response.setCode(ResCode.PAY_MERCHANT_TYPE);
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      // EWALLET payers are checked per payment method and function type. All other merchant types
      // need the Online permission instead.
      if (payerOrganisation.getMerchantType() == MerchantType.EWALLET) {
        ResCode code = checkEwalletPermission(context.getUserId(), request.getPaymentMethod(), appFuncType);
        if (code != ResCode.SUCCESS) {
          response.setCode(code);
          return new ResponseEntity<>(response, HttpStatus.OK);
        }
      } else {
        if (!permissionModule.hasPermissionEx(orgUser, permissionEnum)) {
          response.setCode(ResCode.PERMISSION_TRANSFER_LIMITED);
          return new ResponseEntity<>(response, HttpStatus.OK);
        }
      }

      String callbackUrl;
      // The unified flag takes precedence over the category. A null flag counts as false.
      if (request.getIsUnified() != null && request.getIsUnified()) {
        callbackUrl = appVoucherService.getUnifiedOrderCallbackUrl();
      } else {
        if (vgOrder.getCategory().equals(VirtualGoodsEnum.TICKET.getCode())
                || vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())
                || vgOrder.getCategory().equals(VirtualGoodsEnum.INSURANCE.getCode())
                || vgOrder.getCategory().equals(VirtualGoodsEnum.MOVIE_VOUCHER.getCode())
                || vgOrder.getCategory().equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())) {
          callbackUrl = appVoucherService.getUnifiedOrderCallbackUrl();
        } else {
          callbackUrl = appVoucherService.getAppVoucherCallbackUrl(vgOrder.getCategory());
        }
      }

      WalletToWalletWithOrderResponse walletToWalletResponse = null;
      String adminId = organisationModule.getOrgAdminIDById(payeeWallet.getOrganisationId());
      // The payment method is matched without regard to case. An unknown method returns
      // GATEWAY_NOT_EXIST before any payment starts.
      if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
        walletToWalletResponse = payByMisaraForStatic(context.getUserId(),
                payerWalletId, adminId, payeeWalletId, totalAmount, shippingFee,
                request.getCoupons(), false,
                StringUtils.isNotEmpty(callbackUrl) ? callbackUrl : "",
                request.getOrderId(),
                TransactionTypeEnum.Online,
                request.getNonce());
      } else if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
        walletToWalletResponse = payByDirectDebitForStatic(context.getUserId(),
                payerWalletId, adminId, payeeWalletId, totalAmount, shippingFee,
                request.getCoupons(), false,
                StringUtils.isNotEmpty(callbackUrl) ? callbackUrl : "",
                request.getOrderId(),
                appFuncType,
                request.getBankID(),
                request.getNonce());

      } else if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
        walletToWalletResponse = payByPolipayWithCoupons(context.getUserId(),
                payerWalletId, adminId, payeeWalletId, totalAmount, shippingFee,
                request.getCoupons(), false,
                StringUtils.isNotEmpty(callbackUrl) ? callbackUrl : "",
                request.getOrderId(),
                TransactionTypeEnum.Online);
      } else {
        response.setCode(ResCode.GATEWAY_NOT_EXIST);
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      // This assert is checked only when assertions are enabled. Every branch above either assigns
      // the response or returns, so it is not null here.
      assert walletToWalletResponse != null;

      // Callback push and events run only on success, and only when the order can be loaded from
      // the database. An order held only in the Redis-backed response still gets the notification
      // below, but no callback or events.
      if (walletToWalletResponse.code == ResCode.SUCCESS.getCode()) {
        // 触发支付后尝试执行push回调
        TransactionOrder transactionOrder = null;
        if (walletToWalletResponse.getOrder() != null) {
          transactionOrder = transactionOrderMapper.selectOrderByOrderId(walletToWalletResponse.getOrder().getOrderId());
        }

        if (transactionOrder != null) {
          asyncService.invokeCallback(transactionOrder, true);
        }
        // 部分类别发送微信通知
        if (!vgOrder.getCategory().equals(VirtualGoodsEnum.DIGITAL_CODE.getCode())
                && !vgOrder.getCategory().equals(VirtualGoodsEnum.MOVIE_VOUCHER.getCode())
                && !vgOrder.getCategory().equals(VirtualGoodsEnum.CLAW_CRANE.getCode())
                && !vgOrder.getCategory().equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())
                && !vgOrder.getCategory().equals(VirtualGoodsEnum.RED_PACKET.getCode())
                && !vgOrder.getCategory().equals(VirtualGoodsEnum.GOOD.getCode())) {
          if (walletToWalletResponse.getOrder() != null) {
            sendWechatNotify(walletToWalletResponse.getOrder().getOrderId());
          } else if (walletToWalletResponse.getOrderRedis() != null) {
            sendWechatNotify(walletToWalletResponse.getOrderRedis().getOrderId());
          }
        }
        if (transactionOrder != null) {
          eventRegisterModule.DoEvent(MisaraEventType.USER_POST_PUSH, new Gson().toJson(transactionOrder));
          eventRegisterModule.DoEvent(MisaraEventType.PREPAID_ORDER, new Gson().toJson(transactionOrder));
        }
      }

      // The persisted order's id is preferred. The redirect URL is returned only in the
      // Redis-backed case.
      if (walletToWalletResponse.getOrder() != null) {
        response.setTransactionId(walletToWalletResponse.getOrder().getOrderId());
      } else if (walletToWalletResponse.getOrderRedis() != null) {
        response.setTransactionId(walletToWalletResponse.getOrderRedis().getOrderId());
        response.setUrl(walletToWalletResponse.getUrl());
      }

      // The payment code is copied through as is, so a failed payment still answers HTTP 200 with
      // its own code.
      response.setCode(ResCode.getEnum(walletToWalletResponse.code));

      // save payee contact info; only save once
      String contact = noSqlServiceModule.getContact(context.getUserId(), payeeWallet.getAccountCode());
      if (StringUtils.isBlank(contact)) {
        // This is the same payee organisation loaded earlier, fetched again here.
        Organisation organisation = organisationModule.getOrg(payeeWallet.getOrganisationId().intValue());
        ResponseContactsBody.ContactInfo contactInfo = new ResponseContactsBody.ContactInfo();
        contactInfo.setName(organisation.getTradeName());
        contactInfo.setWallet_id(payeeWallet.getAccountCode());
        contactInfo.setWallet_name(payeeWallet.getAccountName());
        contactInfo.setPhone(organisation.getContactPhone());
        OrgUser userID = organisationModule.getOrgAdminByOrgId(payeeWallet.getOrganisationId());
        if (userID != null) {
          Customer customer = customerMapper.getCustomerByUserId(userID.getCode());
          if (customer != null) {
            contactInfo.setFirst_name(customer.getFirstName());
            contactInfo.setLast_name(customer.getLastName());
          }
        }
        Gson gson = new Gson();
        noSqlServiceModule.setContact(context.getUserId(), contactInfo.getWallet_id(), gson.toJson(contactInfo));
      }

      log.info("end transfer, from " + payerWalletId + " to " + payeeWalletId + " code " + walletToWalletResponse.code);
    } catch (Exception ex) {
      // Any exception, including malformed order JSON or a missing lookup result, ends as FAIL
      // with HTTP 200. The stack trace is logged at debug level only.
      log.debug("VG Misara/DD:  message = " + ex.getMessage() + ", ex = " + String.join("\n", List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
      response.setCode(ResCode.FAIL);
    }

    return ResponseEntity.ok(response);
  }

}
