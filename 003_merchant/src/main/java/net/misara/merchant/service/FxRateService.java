package net.misara.merchant.service;

import net.misara.common.domain.PaymentType;
import net.misara.common.exception.MisaraException;
import net.misara.merchant.model.FxRate;
import net.misara.merchant.repository.FxRateMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FxRateService {

    @Autowired
    FxRateMapper fxRateMapper;

    /**
     * Looks up the "offline" rate for this name and payment type, and throws MisaraException
     * instead of returning null when no rate exists.
     */
    public FxRate getFxRate(String fxName, PaymentType paymentType) throws MisaraException {
        FxRate fxRate = fxRateMapper.getFxRate(fxName, paymentType.name(),"offline");
        if (fxRate == null) {
            throw new MisaraException("No fxrate found for " + fxName + " " + paymentType.name());
        }
        return fxRateMapper.getFxRate(fxName, paymentType.name(),"offline");
    }
}
