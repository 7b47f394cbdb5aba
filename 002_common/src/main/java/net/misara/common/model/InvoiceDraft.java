/*
 * Carries one invoice draft between layers as a serializable Lombok bean with generated accessors,
 * equality, constructors and a builder; its one method turns the stored date strings into display
 * text.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.common.domain.InvoiceAttachment;
import net.misara.common.util.UTCTime;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class InvoiceDraft implements Serializable {
    private String id;
    private Integer orgId;
    private String walletCode;
    private String walletName;
    private Integer currency;
    private BigDecimal amount;
    private String userName;
    private String userId;
    private String customerName;
    private String contactEmail;
    private String contactPhone;
    private String description;
    private String reference;
    private String attachmentsJson;
    private List<InvoiceAttachment> attachments;
    private String createDate;
    private String modifyDate;

    /**
     * Overwrites both dates in place, reading each as UTC in yyyy-MM-dd HH:mm:ss and writing it
     * for Pacific/Auckland as E d MMM, so afterwards the fields hold display text, not the stored
     * form.
     */
    public void convertTime(){
        createDate = UTCTime.convertTime(createDate,"UTC","Pacific/Auckland","yyyy-MM-dd HH:mm:ss","E d MMM");
        modifyDate = UTCTime.convertTime(modifyDate,"UTC","Pacific/Auckland","yyyy-MM-dd HH:mm:ss","E d MMM");
    }



}
