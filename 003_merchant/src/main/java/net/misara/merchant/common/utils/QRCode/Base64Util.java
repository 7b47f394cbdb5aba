/*
 * Converts whatever a ByteArrayOutputStream has collected into a standard Base64 string with no
 * line breaks.
 */
package net.misara.merchant.common.utils.QRCode;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

public class Base64Util {

    /**
     *  stream bytes to base64 string
     */
    public static String encode(ByteArrayOutputStream byteArrayOutputStream) {
        return Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
    }

}
