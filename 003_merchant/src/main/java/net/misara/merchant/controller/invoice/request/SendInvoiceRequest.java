/*
 * Validates a request to send an invoice, using fields inherited from the draft request. A wallet
 * code and a positive amount are always required, and attachments are required unless app is
 * positive.
 */
package net.misara.merchant.controller.invoice.request;

import java.math.BigDecimal;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendInvoiceRequest extends SaveInvoiceDraftRequest{

    private static final Logger logger = LoggerFactory.getLogger(SendInvoiceRequest.class);

    @Override
    public boolean checkData() {
        logger.info("walletCode:" + walletCode + ",amount:" + amount + ",attachments:" + attachments);
        // compareTo ignores scale, so an amount of 0.00 is rejected just like 0.
        if (StringUtils.isBlank(walletCode) || amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        if (app > 0) { // app requests may omit attachments
            return true;
        }
        if(CollectionUtils.isEmpty(attachments)){
            return false;
        }
        return true;
    }
}
