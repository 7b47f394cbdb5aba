package net.misara.merchant.service.risk;

import lombok.Data;

/**
 * Outcome of a risk rule check. msg starts empty; failed rules append their messages to it.
 */
@Data
public class RuleResult {

    private boolean success;
    private String msg = "";

    public RuleResult(boolean success) {
        this.success = success;
    }
}
