/*
 * Lombok-generated data holder for a named exchange rate, with its source type and creation date,
 * built on the shared entity base.
 */
package net.misara.merchant.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.common.model.EntityBase;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FxRate extends EntityBase {

    Date createDate;

    String fxRateName;

    String sourceType;

    BigDecimal rate;
}
