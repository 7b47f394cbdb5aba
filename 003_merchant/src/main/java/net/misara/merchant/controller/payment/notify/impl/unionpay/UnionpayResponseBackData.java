/*
 * Supplies the plain-text bodies sent back to UnionPay after a notification: "success" when
 * processing succeeds and "error" for every failure path. Only the unpack and sign-check failures
 * are logged.
 */
package net.misara.merchant.controller.payment.notify.impl.unionpay;

import net.misara.merchant.controller.payment.pay.IResponseBackData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnionpayResponseBackData implements IResponseBackData {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private static final String SUCCESS = "success";
    private static final String ERROR = "error";

    @Override
    public String getSuccessBackData() {
        return SUCCESS;
    }

    @Override
    public String getUnpackFailedData() {
        logger.error("UnionpayResponseBackData | getUnpackFailedData, payease " +
            "return result status is not success Or the money type is error!");
        return ERROR;
    }

    @Override
    public String getCheckSignFailedData() {
        logger.error("UnionpayResponseBackData | getCheckSignFailedData, sign check error!");
        return ERROR;
    }

    @Override
    public String getCheckOrderFailedData() {
        return ERROR;
    }

    @Override
    public String getUpdateFailedData() {
        return ERROR;
    }

    /**
     * The reason is dropped, so every failure yields the same ERROR body.
     */
    @Override
    public String getFailedData(String reason) {
        return ERROR;
    }
}
