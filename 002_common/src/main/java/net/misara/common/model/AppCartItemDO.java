/*
 * Serializable data holder for one cart line with a quantity and remarks; Lombok generates
 * accessors, a builder and both constructors.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The AppCartItemDO class.
 *
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AppCartItemDO implements Serializable {

    private int id;
    private int cartId;
    private String ticketId;
    private int quantity;
    private String remarks;
    /**
     * Both timestamps are plain Strings, so this class enforces no format or ordering between
     * them.
     */
    private String createdOn;
    private String updatedOn;

}
