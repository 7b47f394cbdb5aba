/*
 * Has no fields, so Lombok's equals treats any two instances as equal.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class DropDownItem implements Serializable {
}
