/*
 * Names the two verification states, pending and completed.
 */
package net.misara.common.domain;

import java.io.Serializable;

public enum VerifyStatus implements Serializable {
    pending, completed
}
