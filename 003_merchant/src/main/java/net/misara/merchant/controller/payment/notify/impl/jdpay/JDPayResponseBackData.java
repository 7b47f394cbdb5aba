/*
 * Implements IResponseBackData with every reply method returning null, so callers get null instead
 * of a reply string for success and for every failure, including getFailedData whatever its
 * reason.
 */
package net.misara.merchant.controller.payment.notify.impl.jdpay;

import net.misara.merchant.controller.payment.pay.IResponseBackData;

public class JDPayResponseBackData implements IResponseBackData {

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
