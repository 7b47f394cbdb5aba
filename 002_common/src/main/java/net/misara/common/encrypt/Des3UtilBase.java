/*
 * Encrypts and decrypts byte arrays with Triple DES in ECB mode with PKCS5 padding, using key text
 * that a subclass supplies. Each call fetches the key text for id 1 from getEnkeyById and fits its
 * UTF-8 bytes to 24. It then XOR-folds each byte with one KEYGEN row and builds a new Cipher, so
 * calls share no cipher state.
 */
package net.misara.common.encrypt;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class Des3UtilBase {

    private static final String CORE_ALGO = "DESede";
    private static final String ECB_PADDING_PKCS5 = "/ECB/PKCS5Padding";
    private static final String CBC_PADDING_PKCS5 = "/CBC/PKCS5Padding";


    // Key-derivation table (24 rows of 16 bytes), each row XOR-folded into one key byte; set the real values here
    private static final byte[][] KEYGEN = new byte[24][16];

    private static final String NORMAL_STRING = "12elmroad";

    /**
     * 根据传入的id，获得对应的秘钥
     * @param id 秘钥序号
     * @return 秘钥明文，长度需为24的字符串
     */
    public abstract String getEnkeyById(Integer id);

    /**
     * Copies the UTF-8 bytes of the key text into a 24-byte array, cutting off longer input and
     * leaving zeros after shorter input. A 10-byte key fills positions 0 to 9 and leaves 14 zero
     * bytes. A null keyStr throws NullPointerException.
     */
    private byte[] build3DesKey(String keyStr) {

        try {
            byte[] key = new byte[24];
            byte[] temp = keyStr.getBytes("UTF-8");

            if (key.length > temp.length) {
                System.arraycopy(temp, 0, key, 0, temp.length);
            } else {
                System.arraycopy(temp, 0, key, 0, key.length);
            }
            return key;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Changes the passed array in place and returns that same array. Byte i is XORed with all 16
     * bytes of KEYGEN row i, so the array needs at least 24 entries.
     */
    private byte[] buildNew3DesKey(byte[] key) {

        for (int i = 0; i < 24; i++) {
            for (int j = 0; j < 16; j++) {
                key[i] ^= KEYGEN[i][j];
            }
        }

        return key;
    }

    /**
     * Writes bytes as signed decimals, such as {1,-2}. The trailing comma is removed only when
     * there is at least one element, so an empty array gives {} and null gives null.
     */
    public static String showByteArray(byte[] data) {
        if (null == data) {
            return null;
        }
        StringBuilder sb = new StringBuilder("{");
        for (byte b : data) {
            sb.append(b).append(",");
        }
        if (data.length > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("}");
        return sb.toString();
    }

    public byte[] decryptMode(byte[] src) {

        try {

            String enkey = this.getEnkeyById(1);

            byte[] tmp = buildNew3DesKey(build3DesKey(enkey));

            SecretKey deskey = new SecretKeySpec(tmp, CORE_ALGO);

            // Cipher对象实际完成解密操作
            Cipher c1 = Cipher.getInstance(CORE_ALGO + ECB_PADDING_PKCS5);

            // 用密钥初始化Cipher对象
            c1.init(Cipher.DECRYPT_MODE, deskey);

            // doFinal failures, such as input whose length is not a multiple of 8 or bad padding
            // from a different key, reach the last catch and are rethrown as
            // IllegalStateException. A missing algorithm or padding instead makes the method
            // return null.
            return c1.doFinal(src);

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (javax.crypto.NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            throw new IllegalStateException("3DES decryption failed", e3);
        }
        return null;
    }


    public byte[] encryptMode(byte[] src) {
        try {

            String enkey = this.getEnkeyById(1);

            byte[] tmp = buildNew3DesKey(build3DesKey(enkey));

            SecretKey deskey = new SecretKeySpec(tmp, CORE_ALGO);

            // Cipher对象实际完成加密操作
            Cipher cipher = Cipher.getInstance(CORE_ALGO + ECB_PADDING_PKCS5);

            // 用密钥初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, deskey);

            // 现在，获取数据并加密
            // 正式执行加密操作

            return cipher.doFinal(src);

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (javax.crypto.NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            throw new IllegalStateException("3DES encryption failed", e3);
        }
        return null;
    }
}
