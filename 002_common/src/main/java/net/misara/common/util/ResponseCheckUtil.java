/*
 * Classifies a notification response text as success or failure.
 */
package net.misara.common.util;

import io.vavr.control.Option;

public class ResponseCheckUtil {

    /**
     * True only for non-null text that contains a success word in any case, is under 500
     * characters and contains neither "error" nor "exception". For example "Success" is true and
     * "success, error" is false.
     */
    public static boolean checkTransactionNotifyResponse(String responseString) {
        // return true for a successful response
        return !Option.of(responseString)
                .map(String::toLowerCase)
                .filter(it -> it.contains("sent") || it.contains("success") || it.contains("succeed") || it.contains("successful"))
                .filter(it -> it.length() < 500)
                .filter(it -> !it.contains("error"))
                .filter(it -> !it.contains("exception"))
                .isEmpty();
    }

}
