/*
 * Plain-text replies to Alipay's notifications. Success gives "success". Every failure kind gives
 * "error", so Alipay cannot tell the failures apart.
 */
package net.misara.merchant.controller.payment.notify.impl.alipay;

import net.misara.merchant.controller.payment.pay.IResponseBackData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliPayResponseBackData implements IResponseBackData {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private static final String SUCCESS = "success";
    private static final String ERROR = "error";

    public AliPayResponseBackData() {
    }

    @Override
    public String getSuccessBackData() {
        return "success";
    }

    @Override
    public String getUnpackFailedData() {
        // Only this method and the signature failure write to the error log. The order, update and
        // general failures return "error" without logging.
        this.logger.error("CAliResponseBackData | getUnpackFailedData, payease return result status is not success Or the money type is error!");
        return "error";
    }

    @Override
    public String getCheckSignFailedData() {
        this.logger.error("CAliResponseBackData | getCheckSignFailedData, sign check error!");
        return "error";
    }

    @Override
    public String getCheckOrderFailedData() {
        return "error";
    }

    @Override
    public String getUpdateFailedData() {
        return "error";
    }

    @Override
    public String getFailedData(String reason) {
        // The reason is not sent back. Alipay receives only "error".
        return "error";
    }
}
