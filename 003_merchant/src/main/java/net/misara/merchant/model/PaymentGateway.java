/*
 * Holds one serializable record of a named payment gateway and whether it is enabled. Lombok
 * supplies its accessors, builder and constructors, and enabled is false unless set.
 */
package net.misara.merchant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class PaymentGateway implements Serializable {
    @Getter
    @Setter
    private int id;
    @Getter
    @Setter
    private String gateway;
    @Getter
    @Setter
    private boolean enabled;

}
