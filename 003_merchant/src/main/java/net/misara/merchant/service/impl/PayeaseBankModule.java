/*
 * Gives read access to the list of online payment banks through the mapper, logging any failure
 * and turning it into null. Class-level SUPPORTS, read-only transactions mean each query joins the
 * caller's transaction if one exists and otherwise runs without starting one.
 */
package net.misara.merchant.service.impl;

import java.util.List;

import net.misara.merchant.model.PayeaseBanks;
import net.misara.merchant.repository.PayeaseBanksMapper;
import net.misara.merchant.service.IPayeaseBankModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class PayeaseBankModule implements IPayeaseBankModule {
    @Autowired
    private PayeaseBanksMapper payeaseBanksMapper;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Null means the query threw; an empty list from the mapper is passed through unchanged.
     */
    public List<PayeaseBanks> getPayeaseBanks() {
        try {
            return payeaseBanksMapper.getPayeaseBanks();
        } catch (Exception e) {
            logger.error("get online bank list throws exception. ", e);
            return null;
        }
    }

    /**
     * Returns null both when no bank matches the ID and when the query throws.
     */
    public PayeaseBanks getPayeaseBanksByBankId(int bankId) {
        try {
            return payeaseBanksMapper.getPayeaseBanksByBankId(bankId);
        } catch (Exception e) {
            logger.error("get payease bank failed.[{}], E:[{}]", bankId, e);
            return null;
        }
    }
}
