/*
 * Lombok data holder for one currency entry with an enabled flag, extending EntityBase.
 */
package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Currency extends EntityBase {

    private String currency;
    private String add_date;
    private boolean enabled;
}
