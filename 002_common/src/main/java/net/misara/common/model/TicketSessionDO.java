/*
 * A ticket session's id, its businessId and its queue value.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class TicketSessionDO implements Serializable {
    private Integer id;
    private Integer businessId;
    private Integer queue;
}
