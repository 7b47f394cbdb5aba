/*
 * Reply payloads for POLi notifications: every method returns null, both for success and for each
 * failure kind, including whatever reason is passed to getFailedData.
 */
package net.misara.merchant.controller.payment.notify.impl.polipay;

import net.misara.merchant.controller.payment.pay.IResponseBackData;

public class PoliResponseBackData implements IResponseBackData {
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
