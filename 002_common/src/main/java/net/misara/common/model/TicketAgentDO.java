/*
 * Links a ticket agent id to a merchant id.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class TicketAgentDO implements Serializable {
    private Integer id;
    private Integer merchantId;
}
