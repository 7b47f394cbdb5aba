/*
 * Holds one static QR template's settings as a serializable Lombok bean, with builder, both
 * constructors and generated accessors and equals.
 */
package net.misara.merchant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StaticQrTemplate implements Serializable {
    private Integer id;
    private Integer merchantId;
    private String walletId;
    /**
     * Boolean wrappers, so each required flag may be null as well as true or false.
     */
    private Boolean particularsRequired;
    private Boolean codeRequired;
    private Boolean referenceRequired;
    private String codeHint;
    private String particularsHint;
    private String referenceHint;
    private String createdOn;
    private String updatedOn;
}
