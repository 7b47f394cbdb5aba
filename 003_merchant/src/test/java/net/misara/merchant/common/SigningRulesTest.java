/*
 * Tests two helpers: the MD5 signing of an object's fields and the salting of a key, where
 * ShuffleKey.delSalt must undo ShuffleKey.addSalt.
 */
package net.misara.merchant.common;

import static org.junit.Assert.assertEquals;

import net.misara.common.util.WXAppField;
import net.misara.merchant.common.encrypt.ShuffleKey;
import net.misara.merchant.common.utils.MD5Sign;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class SigningRulesTest {

    /**
     * Fields chosen to hit each signing rule: an empty and a null value, a field renamed by
     * WXAppField, and the sign field itself.
     */
    public static class Signed {
        public String appid = "wx1";
        public String nonce_str = "";
        public String attach = null;
        public int total_fee = 100;
        @WXAppField(name = "package")
        public String packageValue = "prepay_id=9";
        public String sign = "old";
    }

    @Test
    public void signsTheSortedNonEmptyFieldsWithoutTheSignFieldAndWithTheKeyLast() {
        // Fields sorted by name, the empty nonce_str, null attach and sign left out, packageValue
        // signed as package, &key=K last, hex in upper case.
        String expected = DigestUtils.md5Hex("appid=wx1&package=prepay_id=9&total_fee=100&key=K").toUpperCase();
        assertEquals(expected, MD5Sign.countMD5(new Signed(), "K", "sign"));
    }

    @Test
    public void aSaltedKeyComesBackWithoutItsSalt() {
        String salted = ShuffleKey.addSalt("0123456789abcdef", "#salt#", ShuffleKey.SHUFFLE_POINT);
        // The key is cut at the shuffle point; the tail goes before the salt and the head after.
        assertEquals("789abcdef#salt#0123456", salted);
        assertEquals("0123456789abcdef", ShuffleKey.delSalt(salted, "#salt#"));
        assertEquals("0123456789abcdef", ShuffleKey.delSalt(ShuffleKey.addSalt("0123456789abcdef", "a", ShuffleKey.SHUFFLE_POINT), "a"));
        // A string without the salt gives an empty string.
        assertEquals("", ShuffleKey.delSalt("no salt here", "#salt#"));
    }
}
