/*
 * Serializable record of order option flags for a category: whether multiple items are allowed and
 * whether agent and user emails, texts and pushes go out on success or failure; unset primitives
 * default to false or zero.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class VirtualGoodOrderOptionDO implements Serializable {

    private int id;

    private int category;

    private boolean allowMultipleItems;

    private boolean sendAgentEmail;

    private boolean sendUserSuccessEmail;

    private boolean sendUserFailureEmail;

    private boolean sendUserSuccessText;

    private boolean sendUserFailureText;

    private boolean sendUserSuccessPush;

    private boolean sendUserFailurePush;

}
