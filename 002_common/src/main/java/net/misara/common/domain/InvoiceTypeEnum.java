package net.misara.common.domain;

/**
 * invoice_type of d_invoice; a plain invoice is 0.
 */
public enum InvoiceTypeEnum {
    Daigou(1);

    private Integer code;

    InvoiceTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
