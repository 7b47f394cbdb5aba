/*
 * Remittance receiver with no added fields; its Lombok equality includes the inherited fields.
 */
package net.misara.common.domain.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.misara.common.model.RemittanceReceiverDO;

@Data
@EqualsAndHashCode(callSuper = true)
public class RemittanceReceiverDto extends RemittanceReceiverDO {
}
