/*
 * Carries the BigDecimal figures of one profit-and-loss breakdown. Lombok generates the accessors,
 * a builder and both constructors, so callers can build it fluently or fill it field by field.
 */
package net.misara.merchant.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PnlExplain {
    BigDecimal margin;
    BigDecimal marginGw;
    BigDecimal fxEstimate;
    BigDecimal fxActual;
    BigDecimal amtMrchIn;
    BigDecimal amtMrchOut;
    BigDecimal pnlRatio;
    BigDecimal pnlMrchByRatio;
    BigDecimal pnl;
}
