/*
 * Supplies the reply texts for BNZ notifications. Each of its six methods returns null, so callers
 * get no body text for success or for any failure case.
 */
package net.misara.merchant.controller.payment.notify.impl.bnz;

import net.misara.merchant.controller.payment.pay.IResponseBackData;

public class BNZResponseBackData implements IResponseBackData {

    @Override
    public String getSuccessBackData() {
        return null;
    }

    @Override
    public String getUnpackFailedData() {
        return null;
    }

    @Override
    public String getCheckSignFailedData() {
        return null;
    }

    @Override
    public String getCheckOrderFailedData() {
        return null;
    }

    @Override
    public String getUpdateFailedData() {
        return null;
    }

    @Override
    public String getFailedData(String reason) {
        return null;
    }

}
