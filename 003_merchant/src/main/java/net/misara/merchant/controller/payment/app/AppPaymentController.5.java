package net.misara.merchant.controller.payment.app;

import com.google.gson.Gson;
import net.misara.common.domain.APPFuncType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PermissionEnum;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.RemittanceDO;
import net.misara.common.remittance.RemittanceReceiverService;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.controller.organisation.responsebody.ResponseContactsBody;
import net.misara.merchant.controller.payment.app.request.AppRemittanceRequest;
import net.misara.merchant.controller.payment.app.response.WalletToWalletResponse;
import net.misara.merchant.model.Customer;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.repository.CustomerMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.RemittanceMapper;
import net.misara.merchant.service.CfgFxService;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.IUserDataModule;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AppPaymentController {

    private final static Logger log = LoggerFactory.getLogger(AppPaymentController.class);
    @Autowired
    private IOrganisationModule organisationModule;
    @Autowired
    private IUserDataModule userDataModule;
    @Autowired
    private OrgWalletMapper orgWalletMapper;
    @Autowired
    private IPermissionModule permissionModule;
    @Autowired
    private INoSqlServiceModule noSqlServiceModule;
    @Autowired
    private CfgFxService cfgFxService;
    @Autowired
    private RemittanceMapper remittanceMapper;
    @Autowired
    private CustomerMapper customerMapper;
    @Autowired
    private RemittanceReceiverService remittanceReceiverService;

    @Value("${remittance.receiver.wallet}")
    private String REMITTANCE_RECEIVER_WALLET; // Misara remittance wallet

    @Value("${remittance.receiver.id}")
    private String REMITTANCE_RECEIVER_ID; // Misara Remittance Receiver Organization ID

    /*
     * Remittance transfer endpoint: checks the request and the payer, then pays the
     * remittance either through the Misara wallet or through PoliPay, and afterwards
     * saves the payee as a contact.
     */
    @RequestMapping(value = "/org/transfer/remittance/towallet", method = {RequestMethod.POST})
    public ResponseEntity<?> remittanceTransfer(@RequestBody AppRemittanceRequest request) {
        log.info(request.toString());
        WalletToWalletResponse response = new WalletToWalletResponse();
        try {
            ResCode resCode = request.checkParams();
            if (resCode != ResCode.SUCCESS) {
                return ResponseEntity.ok(ResCode.generateMap(resCode).toJavaMap());
            }
            LoginContext context = LoginContextHolder.getContext();
            OrgUser orgUser = userDataModule.getOrgUser(context.getUserId());

            if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                resCode = userDataModule.checkPaymentPassword(orgUser, request.getPaymentPassword());

                if (resCode != ResCode.SUCCESS) {
                    return ResponseEntity.ok(ResCode.generateMap(resCode).toJavaMap());
                }
            }

            if (null == remittanceReceiverService.getRemittanceReceiver(request.getReceiverId())) {
                return ResponseEntity.ok(
                        ResCode.generateMap(ResCode.APP_PAYMENT_RECEIVER_NOT_EXIST).toJavaMap()
                );
            }

            RemittanceDO remittanceDO = remittanceMapper.findById(request.getOrderId());
            if (remittanceDO == null) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.FAIL).toJavaMap());
            }

            if (remittanceDO.getStatus() > 0) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.ORDER_IS_ALREADY_SUCCESS).toJavaMap());
            }

            String payerWalletId = null;
            java.util.List<OrgWallet> walletList = orgWalletMapper.getWalletByOrgAndUser(context.getOrganisationId(),
                    context.getUserId());
            if (CollectionUtils.isEmpty(walletList)) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.WALLET_NOT_EXIST).toJavaMap());
            } else {
                payerWalletId = walletList.get(0).getAccountCode();
            }

            String payeeWalletId = REMITTANCE_RECEIVER_WALLET;
            log.info("start to transfer, from " + payerWalletId + " to " + payeeWalletId);
            OrgWallet payeeWallet = organisationModule.getUserWallet(payeeWalletId);
            if (null == payeeWallet || payeeWallet.getDisabled() != 0) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_PAYMENT_PAYEE_WALLET_INVALID).toJavaMap());
            }

            Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId().intValue());
            Organisation payerOrganisation = organisationModule.getOrg(context.getOrganisationId().intValue());
            if (null == payeeOrganisation || payerOrganisation == null) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_PAYMENT_PAYEE_WALLET_INVALID).toJavaMap());
            }

            if (payerOrganisation.getMerchantType() == MerchantType.COMPANY) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.PAY_MERCHANT_TYPE).toJavaMap());
            } else if (payerOrganisation.getMerchantType() == MerchantType.EWALLET) {
                ResCode code = checkEwalletPermission(context.getUserId(), request.getPaymentMethod(), APPFuncType.CCFX);
                if (code != ResCode.SUCCESS) {
                    return ResponseEntity.ok(ResCode.generateMap(code).toJavaMap());
                }
            } else {
                if (!permissionModule.hasPermissionEx(orgUser, PermissionEnum.Online)) {
                    return ResponseEntity.ok(ResCode.generateMap(ResCode.PERMISSION_TRANSFER_LIMITED).toJavaMap());
                }
            }

            String couponCode = null;
            String paymentMethod = request.getPaymentMethod();
            String adminId = organisationModule.getOrgAdminIDById(payeeWallet.getOrganisationId());
            if (paymentMethod.equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                response = payByMisara(
                        context.getUserId(),
                        payerWalletId,
                        adminId,
                        payeeWalletId,
                        remittanceDO.getBuyAmount(),
                        couponCode,
                        "",
                        request.getOrderId(),
                        TransactionTypeEnum.Online,
                        request.getNonce()
                );
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                response = payByPoliPay(
                        context.getUserId(),
                        payerWalletId,
                        REMITTANCE_RECEIVER_ID,
                        REMITTANCE_RECEIVER_WALLET,
                        remittanceDO.getBuyAmount(),
                        couponCode,
                        "",
                        remittanceDO.getId(),
                        TransactionTypeEnum.Online
                );
            } else {
                response.setCode(ResCode.GATEWAY_NOT_EXIST);
                return new ResponseEntity(response, HttpStatus.OK);
            }

            if (response.code != 0)
                return new ResponseEntity(response, HttpStatus.OK);

            RemittanceDO remittanceDOUpdate = new RemittanceDO();
            remittanceDOUpdate.setId(request.getOrderId());
            remittanceDOUpdate.setReceiverId(request.getReceiverId());
            remittanceDOUpdate.setTxnId(response.getTransactionId());

            remittanceMapper.update(remittanceDOUpdate); // request.getOrderId()==remittanceDO.getId()

            if (response.code == ResCode.SUCCESS.getCode()) {
                if (paymentMethod.equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                    cfgFxService.createOrderAsync(response.getTransactionId(), request.getOrderId());
                } else {
                    log.info("**************polipay txnId:{}, remittanceId:{}", response.getTransactionId(),
                            request.getOrderId());
                    noSqlServiceModule.saveRemittanceTxn(response.getTransactionId(), request.getOrderId());
                }
                String contact = noSqlServiceModule.getContact(context.getUserId(), payeeWallet.getAccountCode());
                if (StringUtils.isBlank(contact)) {
                    Organisation organisation = organisationModule.getOrg(payeeWallet.getOrganisationId().intValue());
                    ResponseContactsBody.ContactInfo contactInfo = new ResponseContactsBody.ContactInfo();
                    contactInfo.setName(organisation.getTradeName());
                    contactInfo.setWallet_id(payeeWallet.getAccountCode());
                    contactInfo.setWallet_name(payeeWallet.getAccountName());
                    contactInfo.setPhone(organisation.getContactPhone());

                    OrgUser userID = organisationModule.getOrgAdminByOrgId(payeeWallet.getOrganisationId());
                    if (null != userID) {
                        Customer customer = customerMapper.getCustomerByUserId(userID.getCode());
                        if (null != customer) {
                            contactInfo.setFirst_name(customer.getFirstName());
                            contactInfo.setLast_name(customer.getLastName());
                        }
                    }

                    Gson gson = new Gson();
                    noSqlServiceModule.setContact(context.getUserId(), contactInfo.getWallet_id(),
                            gson.toJson(contactInfo));
                }
                log.info("end transfer, from " + payerWalletId + " to " + payeeWalletId + " code " + response.code);
            }

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }

        return new ResponseEntity(response, HttpStatus.OK);
    }

}
