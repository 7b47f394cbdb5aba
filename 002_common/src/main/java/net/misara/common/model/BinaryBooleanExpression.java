/*
 * Holds a BooleanOp with untyped left and right operands; the generated constructor takes them in
 * field order.
 */
package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;

import net.misara.common.domain.BooleanOp;

@Data
@AllArgsConstructor
public class BinaryBooleanExpression {
    BooleanOp booleanOp;
    Object lhs;
    Object rhs;
}
