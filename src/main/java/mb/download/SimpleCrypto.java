/*
 * Encrypts text under a key derived from a seed. The MD5 digest of the seed's UTF-8 bytes becomes
 * the 16-byte AES key. ECB mode with PKCS5 padding then gives equal output for equal inputs,
 * written as uppercase hex with two digits per byte.
 */
package mb.download;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 用seed加密文本: 同一seed和同一文本总得到同一结果 (十六进制)
 */
public class SimpleCrypto {

    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        StringBuffer result = new StringBuffer();
        for (byte b : cipher.doFinal(cleartext.getBytes("UTF-8"))) {
            result.append(String.format("%02X", b));
        }
        return result.toString();
    }
}
