package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A column name on either side of a BinaryBooleanExpression, as opposed to a literal value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VarName {
    private String name;
}
