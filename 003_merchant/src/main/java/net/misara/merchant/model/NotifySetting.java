/*
 * Serializable per-user notification preferences, one boolean opt-in per notification category.
 */
package net.misara.merchant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class NotifySetting implements Serializable {

    private String userId;

    /**
     * Primitive flags default to false whenever the builder or no-args constructor leaves them
     * unset.
     */
    private boolean invoicePayment;

    private boolean settlements;

    private boolean systemUpdate;

    private boolean promotions;

    private boolean merchantDetailChange;

    private boolean onlinePayment;

}
