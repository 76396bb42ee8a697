/*
 * Produces tokens by encrypting text with AES in CBC mode under a key built from a constant
 * string, returning Base64 without line breaks. Callers get a fresh IV from getIV and pass that
 * same IV to getToken, and the receiver needs it to decrypt. getDBPassword only returns a stored
 * constant.
 */
package com.raltavik.toiletrush.zoro;

import android.util.Base64;

import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class Zoro {

    private static final String TAG = "Encryption";

    private static final String ALGORITHM_AES = "AES";
    private static final String KEY = "KEY_PLACEHOLDER!";
    private static final String CHARSET = "ascii";
    private static final String ENCODING = "utf8";
    private static final String DB_PASSWORD = "DB_PASSWORD_PLACEHOLDER";
    private static final String ALGORITHM_RNG = "SHA1PRNG";

    private static final int MIN_LENGTH = 8;
    private static final int MAX_LENGTH = 15;

    public static final String getIV() {
        SecureRandom random = new SecureRandom();

        StringBuffer buffer = new StringBuffer();

        // 16 hex digits become 16 ASCII bytes in getToken, matching the 16-byte AES block size
        // that CBC requires for its IV.
        for (int i = 0; i < 16; i++) {
            buffer.append(String.format("%x", random.nextInt(16)));
        }

        return buffer.toString();
    }

    public static String getToken(final String data, final String iv) {
        try {
            AESEngine aes = new AESEngine();
            PaddedBufferedBlockCipher padded = new PaddedBufferedBlockCipher(new CBCBlockCipher(aes));

            byte[] plain = data.getBytes(ENCODING);
            byte[] ivByte = iv.getBytes(CHARSET);

            KeyParameter key = new KeyParameter(getPrivateKey());

            padded.init(true, new ParametersWithIV(key, ivByte));
            // getOutputSize is an upper bound that includes padding; the real count from
            // processBytes plus doFinal trims the encoded output. With the library's default PKCS7
            // padding, 5 plain bytes give 16 cipher bytes (24 Base64 characters), and 16 plain
            // bytes give 32.
            byte[] result = new byte[padded.getOutputSize(plain.length)];
            int bytesProcessed = padded.processBytes(plain, 0, plain.length, result, 0);
            int length = bytesProcessed + padded.doFinal(result, bytesProcessed);

            return Base64.encodeToString(result, 0, length, Base64.NO_WRAP);
        } catch(Exception e) { e.printStackTrace(); }

        // Any failure, including an IV that is not 16 bytes long, yields null.
        return null;
    }

    private static final byte[] getPrivateKey() {
        try {
            return KEY.getBytes(CHARSET);
        } catch(Exception e) {
            return null;
        }
    }

    public static String getDBPassword() {
        return DB_PASSWORD;
    }
}
