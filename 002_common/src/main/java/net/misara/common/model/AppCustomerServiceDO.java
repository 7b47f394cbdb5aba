/*
 * Holds one customer-service entry as a serializable Lombok value object with a builder and both
 * constructors.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppCustomerServiceDO implements Serializable {
    /**
     * Primitive fields default to 0 or false when left unset, while the String fields stay null.
     */
    private int id;
    private String name;
    private String iconUrl;
    private String contactText;
    private String contactImageUrl;
    private String type;
    private int queue;
    private boolean enabled;
    private String createdOn;
    private String updatedOn;
}
