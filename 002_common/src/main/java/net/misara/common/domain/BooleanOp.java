package net.misara.common.domain;

import lombok.Data;

/**
 * The comparison operator of a BinaryBooleanExpression, as SQL text (for example "=" or "&lt;").
 */
@Data
public class BooleanOp {
    private String op;
}
