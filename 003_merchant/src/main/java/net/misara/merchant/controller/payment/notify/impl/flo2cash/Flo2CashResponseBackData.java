/*
 * Supplies plain-text replies for notify handling: the literal success on success and the literal
 * error for every failure step. Only the unpack and sign-check failures also write an error log
 * line.
 */
package net.misara.merchant.controller.payment.notify.impl.flo2cash;

import net.misara.merchant.controller.payment.pay.IResponseBackData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Flo2CashResponseBackData implements IResponseBackData {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final static String SUCCESS = "success";
    private final static String ERROR = "error";

    @Override
    public String getSuccessBackData() {
        return SUCCESS;
    }

    @Override
    public String getUnpackFailedData() {
        logger.error("Flo2CashResponseBackData | getUnpackFailedData, eventType or type is error!");
        return ERROR;
    }

    @Override
    public String getCheckSignFailedData() {
        logger.error("Flo2CashResponseBackData | getCheckSignFailedData, sign check error!");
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
     * The reason argument does not change the reply, which is always error.
     */
    @Override
    public String getFailedData(String reason) {
        return ERROR;
    }
}
