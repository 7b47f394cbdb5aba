/*
 * Serves the online bank list at GET /v2/banklist, using the cached list when there is one and
 * otherwise loading it from the bank module, and returns it with result code SUCCESS.
 */
package net.misara.merchant.controller.payment;

import java.util.List;

import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.payment.schema.OnlineBankListResponse;
import net.misara.merchant.init.Cache;
import net.misara.merchant.model.PayeaseBanks;
import net.misara.merchant.service.impl.PayeaseBankModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v2")
public class OnlineBankingController {
    @Autowired
    private PayeaseBankModule payeaseBankModule;

    @RequestMapping(value = "/banklist", method = RequestMethod.GET)
    public OnlineBankListResponse getOnlineBankList() {

        OnlineBankListResponse response = new OnlineBankListResponse();
        // Only null triggers the fallback; an empty cached list is returned as is, and the loaded
        // list is not written back to the cache here.
        List<PayeaseBanks> banks = Cache.getOnlineBankList();
        if (banks == null) {
            banks = payeaseBankModule.getPayeaseBanks();
        }

        response.setCode(ResCode.SUCCESS);
        response.setBanklist(banks);

        return response;
    }
}
