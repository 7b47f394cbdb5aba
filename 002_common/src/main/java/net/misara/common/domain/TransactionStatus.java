/*
 * Names the lifecycle states a transaction can be in, from created to valid.
 */
package net.misara.common.domain;

import java.io.Serializable;

public enum TransactionStatus implements Serializable {
    created, pending, locked, success, fail, sync, canceled, valid;
}
