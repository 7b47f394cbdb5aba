package net.misara.common.domain;

import java.io.Serializable;

import lombok.Data;

/**
 * One file attached to an invoice, kept as JSON in attachments_json.
 */
@Data
public class InvoiceAttachment implements Serializable {
    private static final long serialVersionUID = 1L;
    // file name
    private String name;
    // link to the stored file
    private String url;
}
