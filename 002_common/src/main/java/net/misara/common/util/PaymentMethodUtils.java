/*
 * Converts payment methods between comma-separated integer codes, sets of PaymentType, display
 * labels and per-gateway Boolean flags. isPaymentGatewayValid checks a type against a code list
 * parsed by getPaymentMethodSet(String).
 */
package net.misara.common.util;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.misara.common.domain.PaymentType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class PaymentMethodUtils {

    /**
     * Each item must be a bare integer: "1,2" parses, but "1, 2" throws NumberFormatException.
     * Duplicate codes collapse into one set entry.
     */
    public static Set<PaymentType> getPaymentMethodSet(String paymentMethods) {
        Set<PaymentType> paymentMethodSet = new HashSet<>();
        if (StringUtils.isNotBlank(paymentMethods)) {
            String[] arr = paymentMethods.split(",");
            if (arr != null && arr.length > 0) {
                for (String item : arr) {
                    paymentMethodSet.add(PaymentType.getEnum(Integer.parseInt(item)));
                }
            }
        }
        return paymentMethodSet;
    }

    public static String getPaymentMethodString(String paymentMethods, Boolean upperCase) {
        // Null input becomes a single blank item that the filter removes, so the result is "".
        // Labels are the enum flags, lowercased when upperCase is false and then capitalised.
        // Three flags are renamed, and both "DD" and "Misara" map to "MoneyRenamed" labels
        // collapse in toSet, so two codes with the same label appear once.
        return Option.of(paymentMethods)
            .map(it -> it.split(","))
            .map(Arrays::asList)
            .map(List::ofAll)
            .getOrElse(List.of(""))
            .filter(StringUtils::isNotBlank)
            .map(Integer::parseInt)
            .map(PaymentType::getEnum)
            .map(PaymentType::getFlag)
            .map(it -> upperCase ? it : it.toLowerCase())
            .map(StringUtils::capitalize)
            .map(it -> it.equalsIgnoreCase("Payease") ? "OnlineBank" : it)
            .map(it -> it.equalsIgnoreCase("DD") ? "MoneyMore" : it)
            .map(it -> it.equalsIgnoreCase("Misara") ? "MoneyMore" : it)
            .toSet()
            .reduceOption((pre, next) -> pre + "," + next)
            .getOrElse("");
    }

    /**
     * Only four of the flags add a type. Null counts as false through BooleanUtils.isTrue.
     */
    public static Set<PaymentType> getPaymentMethodSet(Boolean useWechat, Boolean useAlipay, Boolean useJdpay, Boolean useOnlineBank, Boolean useFlo2cash) {
        Set<PaymentType> paymentMethods = new HashSet<>();
        if (BooleanUtils.isTrue(useOnlineBank))
            paymentMethods.add(PaymentType.PAYEASE);
        if (BooleanUtils.isTrue(useAlipay))
            paymentMethods.add(PaymentType.ALIPAY);
        if (BooleanUtils.isTrue(useWechat))
            paymentMethods.add(PaymentType.WECHAT);
        if (BooleanUtils.isTrue(useFlo2cash))
            paymentMethods.add(PaymentType.FLO2CASH);
        return paymentMethods;
    }

    /**
     * Codes are joined with commas and the trailing comma is dropped. An empty or null set returns
     * null, not "".
     */
    public static String buildPaymentMethod(Set<PaymentType> paymentMethodSet) {
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(paymentMethodSet)) {
            for (PaymentType item : paymentMethodSet) {
                sb.append(item.getCode()).append(",");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    public static boolean isPaymentGatewayValid(PaymentType type, String walletPaymentGateways) {
        Set<PaymentType> paymentMethods = PaymentMethodUtils.getPaymentMethodSet(walletPaymentGateways);
        // The set is never null, so this is false only when the type is absent.
        if (paymentMethods != null) {
            return paymentMethods.contains(type);
        }
        return false;
    }

}
