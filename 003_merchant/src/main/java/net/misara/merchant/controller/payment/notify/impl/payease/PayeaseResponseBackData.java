/*
 * Gives reply strings for notify handling: sent on success and error for every failure. Only the
 * unpack and sign-check failures log, and their messages name the status, money type, v_mac and
 * v_md5money as causes.
 */
package net.misara.merchant.controller.payment.notify.impl.payease;

import net.misara.merchant.controller.payment.pay.IResponseBackData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayeaseResponseBackData implements IResponseBackData {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final static String SENT = "sent";

    private final static String ERROR = "error";

    @Override
    public String getSuccessBackData() {
        return SENT;
    }

    @Override
    public String getUnpackFailedData() {
        logger.error("PayeaseResponseBackData | getUnpackFailedData, payease return result status is not success Or the money type is error!");
        return ERROR;
    }

    @Override
    public String getCheckSignFailedData() {
        logger.error("PayeaseResponseBackData | getCheckSignFailedData, v_mac or v__md5money check error!");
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
     * The reason does not change the reply, which is always error.
     */
    @Override
    public String getFailedData(String reason) {
        return ERROR;
    }
}
