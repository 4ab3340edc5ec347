/*
 * Decrypts a secret that arrives in encrypted form, with a key derived from another secret string.
 */
package com.garvabex.upload;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The token server sends the Aliyun key secret encrypted with the app secret: AES/CBC/PKCS5 with
 * the first 16 bytes of SHA-256(app secret) as the key, Base64 of IV + cipher text.
 */
public class SignUtils {

    /**
     * The plain text, or "" when it cannot be decrypted.
     */
    public static String decryptAES(String key, String cipherText) {
        try {
            byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
            // Cutting the 32-byte SHA-256 digest down to 16 bytes gives an AES-128 key.
            byte[] secret = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(data, 0, 16));
            // Input shorter than 16 bytes, a wrong key or bad padding all throw and end in the
            // catch below.
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A null key or a null input also lands here.
            return "";
        }
    }
}
