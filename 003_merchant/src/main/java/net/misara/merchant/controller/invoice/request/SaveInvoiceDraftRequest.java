package net.misara.merchant.controller.invoice.request;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import net.misara.common.domain.InvoiceAttachment;
import net.misara.merchant.controller.RequestBody;

/**
 * Fields of an invoice draft. SendInvoiceRequest adds the checks for sending, so a draft itself
 * may be incomplete.
 */
@Data
public class SaveInvoiceDraftRequest extends RequestBody {

    // draft id; set when updating a draft or sending one
    protected String id;

    protected String walletCode;

    protected BigDecimal amount;

    protected String customerName;

    protected String contactEmail;

    protected String contactPhone;

    protected String description;

    protected String reference;

    protected List<InvoiceAttachment> attachments;

    // above 0 for invoices made in the app
    protected int app;
}
