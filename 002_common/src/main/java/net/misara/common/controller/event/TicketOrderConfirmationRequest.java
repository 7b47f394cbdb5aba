/*
 * Holds a user's ticket order details, total amount and a reason as a Java-serializable value,
 * with Lombok generating accessors, equality, a builder and both constructors.
 */
package net.misara.common.controller.event;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TicketOrderConfirmationRequest implements Serializable {
    private String userID;
    private String orderId;
    private String businessName;
    private String ticketSession;
    private String ticketDetails;
    private String ticketDate;
    /**
     * BigDecimal keeps the amount exact instead of rounding it as binary floating point would.
     */
    private BigDecimal totalAmount;
    private String reason;
}
