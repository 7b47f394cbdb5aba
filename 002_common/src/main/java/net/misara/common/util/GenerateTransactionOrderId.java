package net.misara.common.util;

import org.apache.commons.lang.StringUtils;

/**
 * This class is for generating the transaction order ID
 */
public class GenerateTransactionOrderId {

    /**
     * Reads 8 bytes as a long, least significant byte first (little-endian).
     * Each byte is masked with 0xFF so that it is not sign-extended when widened.
     *
     * @param data complete data buffer
     * @param offset offset position in the buffer where the int64 starts
     * @return the long (64) value represented by the next 8 bytes in the array.
     */
    public static long toInt64(byte[] data, int offset) {

        return (long) (data[7 + offset] & 0x00FF)  << 56 |
                (long) (data[6 + offset] & 0x00FF)  << 48 |
                (long) (data[5 + offset] & 0x00FF)  << 40 |
                (long) (data[4 + offset] & 0x00FF)  << 32 |
                (long) (data[3 + offset] & 0x00FF)  << 24 |
                (long) (data[2 + offset] & 0x00FF)  << 16 |
                (long) (data[1 + offset] & 0x00FF)  << 8 |
                (long) (data[offset] & 0x00FF);
    }

    public static String getTransactionOrderId(String payeaseNo, boolean isPayease, String autoIncrementId, String env){
        StringBuffer order = new StringBuffer();

        if(isPayease && StringUtils.isNotBlank(payeaseNo)){
            order.append(UTCTime.getUTCTime("UTC", "yyyyMMdd")).append("-").append(payeaseNo).append("-").append(autoIncrementId);
        }else{
            order.append(getPrefix(env)).append(UTCTime.getUTCTime("UTC", "yyyyMMdd")).append(autoIncrementId);
        }
        return order.toString();
    }

    public static String getTransactionOrderWallet(String autoIncrementId){
        StringBuffer order = new StringBuffer();

        order.append(UTCTime.getUTCTime("UTC", "yyyyMMdd"));
        order.append(autoIncrementId);

        return order.toString();
    }

    public static String getPrefix(String env) {
        if (env.equals("local"))
            return "L";
        if (env.equals("dev"))
            return "D";
        if (env.equals("staging"))
            return "S";
        return "";
    }

}
