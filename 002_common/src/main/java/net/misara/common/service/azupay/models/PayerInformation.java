/*
 * Serializable holder of three strings, bsb, account number and full legal account name, with
 * Lombok accessors, builder and constructors.
 */
package net.misara.common.service.azupay.models;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PayerInformation implements Serializable {

    private String bsb;
    private String accountNumber;
    private String fullLegalAccountName;

}
