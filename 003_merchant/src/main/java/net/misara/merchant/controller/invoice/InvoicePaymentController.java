/*
 * Serves GET /invoice/{id}, which shows an invoice together with the data a payer needs; the
 * handler itself makes no permission check. It merges the invoice record with the organisation's
 * registered name, the margins from PricingService, the payment options of the invoice's wallet
 * and, if one exists, the linked transaction order's CNY amount and payment method.
 * fillPaymentMethod turns the wallet's comma-separated payment type ids into six boolean flags. A
 * missing invoice gives INVOICE_NOT_EXIST, and any exception gives UNKNOW, both with HTTP 200.
 */
package net.misara.merchant.controller.invoice;

import com.alibaba.fastjson.JSON;

import net.misara.common.domain.InvoiceAttachment;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.controller.invoice.response.ShowInvoiceResponse;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.PricingService;

import org.apache.commons.lang.StringUtils;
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
public class InvoicePaymentController {

    private static final Logger logger = LoggerFactory.getLogger(InvoicePaymentController.class);

    @Autowired
    private InvoiceMapper invoiceMapper;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    @Autowired
    private PricingService pricingService;

    @RequestMapping(value = "/invoice/{id}", method = RequestMethod.GET)
    public ResponseEntity<?> show(@PathVariable("id") String id) {
        ShowInvoiceResponse response = new ShowInvoiceResponse();
        try {
            Invoice invoice = invoiceMapper.findOne(id);
            if (invoice != null) {
                // orgId is narrowed to int for the lookup. A null orgId or a missing organisation
                // raises an exception that the catch below reports as UNKNOW.
                Organisation organisation = organisationModule.getOrg(invoice.getOrgId().intValue());
                response.setStatus(invoice.getStatus());
                response.setWalletName(invoice.getWalletName());
                response.setWalletCode(invoice.getWalletCode());
                response.setAmount(invoice.getAmount());
                response.setCurrency(invoice.getCurrency());
                response.setOrganisation(organisation.getRegisteredCompanyName());
                response.setPayee(invoice.getUserName());
                response.setPayer(invoice.getCustomerName());
                response.setProduct(invoice.getDescription());
                response.setReference(invoice.getReference());
                response.setAttachments(JSON.parseArray(invoice.getAttachmentsJson(), InvoiceAttachment.class));
                // The response id is the invoice's orderId, not the path id used for the lookup.
                response.setId(invoice.getOrderId());
                response.setMargins(pricingService.getAllMargins(invoice));
                response.setCreateDate(invoice.getCreateDate());
                response.setModifyDate(invoice.getModifyDate());
                // The flags are filled from the wallet before the order lookup, which may then set
                // paymentMethod.
                fillPaymentMethod(response, invoice.getWalletCode());
                // 使用invoice id 查找交易订单
                TransactionOrder transactionOrder = transactionOrderModule.getOrderByInvoiceId(invoice.getOrderId());
                // Without a matching order, cnyAmount and paymentMethod stay unset.
                if (transactionOrder != null) {
                    response.setCnyAmount(transactionOrder.getPayAmountCNY());
                    response.setPaymentMethod(transactionOrder.getPaymentMethod());
                }

                response.setCode(ResCode.SUCCESS);
            } else {
                response.setCode(ResCode.INVOICE_NOT_EXIST);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    /**
     * If no wallet is found, the flags are left as the response had them. Otherwise all six are
     * reset to false and then set from the wallet's list.
     */
    private void fillPaymentMethod(ShowInvoiceResponse response, String walletCode) {
        OrgWallet wallet = organisationModule.getWalletByCode(walletCode);
        if (wallet != null) {
            response.setMisara(false);
            response.setWechat(false);
            response.setAlipay(false);
            response.setOnlineBank(false);
            response.setJdpay(false);
            response.setFlo2cash(false);
            String paymentMethod = wallet.getPaymentMethod();
            if (StringUtils.isNotBlank(paymentMethod)) {
                // Each piece must be a plain integer; an entry such as " 2" or "x" throws
                // NumberFormatException, which show reports as UNKNOW. For "1,3", the flag is set
                // for whichever of the six types has code 1 or 3.
                String[] methods = paymentMethod.split(",");
                for (String method : methods) {
                    // An id that matches none of the six codes is ignored, and a repeated id only
                    // sets the same flag again.
                    int paymentTypeId = Integer.parseInt(method);
                    // 是否使用 misara 做为支付
                    if (PaymentType.MISARA.getCode() == paymentTypeId) {
                        response.setMisara(true);
                    }
                    // 是否使用 wechat 做为支付
                    if (PaymentType.WECHAT.getCode() == paymentTypeId) {
                        response.setWechat(true);
                    }
                    // 是否使用 alipay 做为支付
                    if (PaymentType.ALIPAY.getCode() == paymentTypeId) {
                        response.setAlipay(true);
                    }
                    // 是否使用 onlinebank 做为支付
                    if (PaymentType.PAYEASE.getCode() == paymentTypeId) {
                        response.setOnlineBank(true);
                    }
                    // 是否使用 jdpay 做为支付
                    if (PaymentType.JDPAY.getCode() == paymentTypeId) {
                        response.setJdpay(true);
                    }
                    // 是否使用 flo2cash 做为支付
                    if (PaymentType.FLO2CASH.getCode() == paymentTypeId) {
                        response.setFlo2cash(true);
                    }
                }
            }
        }
    }

}
