/*
 * Encrypts text with AES in CBC mode with padding, using a key fixed in a constant, and returns
 * the ciphertext as Base64. Callers get an IV string from getIV, pass it to getToken and must keep
 * it to decrypt. The class also hands out a fixed database password.
 */
package com.raltavik.toiletrush.zolo;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class Zolo {
    private static final String KEY= "YOUR_AES_KEY_16B";

    private static final String CHARSET_UTF8 = "utf8";
    private static final String CHARSET_ASCII = "ascii";

    private static final String ALGORITHM_AES = "AES";
    private static final String ALGORITHM_RNG = "SHA1PRNG";

    private static final String TAG = "Encryption";

    private static final int MIN_LENGTH = 8;
    private static final int MAX_LENGTH = 15;

    private static final String DB_PASSWORD = "YOUR_DB_PASSWORD";

    public static String getDBPassword() {
        return DB_PASSWORD;
    }

    // 16 random hex digits, used as the ASCII bytes of the CBC IV
    public static final String getIV() {
        // The loop must yield exactly 16 characters, because CBC requires an IV as long as one AES
        // block of 16 bytes.
        Random random = new SecureRandom();
        StringBuffer buffer = new StringBuffer();
        for(int ix = 0; ix < 16; ++ix) {
            buffer.append(String.format("%x", random.nextInt(16)));
        }

        return buffer.toString();
    }

    /**
     * Returns null instead of throwing when any step fails, such as a null argument or an IV that
     * is not 16 bytes.
     */
    public static String getToken(String plainText, String strIV) {
        String result = null;
        try {
            AESEngine engine = new AESEngine();
            CBCBlockCipher cbc = new CBCBlockCipher(engine);
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(cbc);

            byte[] dataByte = plainText.getBytes(CHARSET_UTF8);
            byte[] IV = strIV.getBytes(CHARSET_ASCII);

            KeyParameter key = new KeyParameter(getPrivateKey());
            ParametersWithIV block = new ParametersWithIV(key, IV);

            cipher.init(true, block);

            // Sized for the padded result: 20 input bytes need 32 bytes, and 16 input bytes also
            // need 32, because a full pad block is added.
            byte[] outputByte = new byte[cipher.getOutputSize(dataByte.length)];

            // processBytes writes only complete blocks, and doFinal pads and writes the rest after
            // offset proLen.
            int proLen = cipher.processBytes(dataByte, 0, dataByte.length, outputByte, 0);

            int finalLen = cipher.doFinal(outputByte, proLen);

            // proLen + finalLen is the count of bytes actually written, so no unused tail of the
            // buffer is encoded.
            result = Base64.encodeToString(outputByte, 0, proLen + finalLen, Base64.NO_WRAP);
        } catch (Exception ex) { ex.printStackTrace(); }

        return result;
    }

    /**
     * AES accepts only 16, 24 or 32 key bytes, so KEY's length must stay one of these. A null
     * result here makes getToken return null.
     */
    private static final byte[] getPrivateKey() {
        byte[] result = null;
        try { result = KEY.getBytes(CHARSET_ASCII); } catch (Exception ex) {}
        return result;
    }
}
