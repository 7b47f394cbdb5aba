/*
 * Serializable Lombok data holder pairing a balance with a list of request entries; without
 * validation or defaults, any unset field stays null.
 */
package net.misara.common.service.azupay.models;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class RefundInformation implements Serializable {

    private String availableBalance;

    private List<RefundInformationRequest> requests;
}
