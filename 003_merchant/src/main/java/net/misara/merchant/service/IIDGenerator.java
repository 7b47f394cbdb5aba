package net.misara.merchant.service;

import net.misara.common.domain.OrderIdTagEnum;

/**
 * getId produces an id for the OrderIdTagEnum tag passed to it.
 */
public interface IIDGenerator {

    /**
     * Generate ID
     * 
     * @param code
     * @return
     */
    public String getId(OrderIdTagEnum code);
}
