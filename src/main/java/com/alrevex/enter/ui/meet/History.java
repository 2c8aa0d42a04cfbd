/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, passing them around as
 * Base64 text. hide outputs the Base64 ciphertext and the Base64 IV joined by a colon, and show
 * splits that string to get both back. Both methods fit the key to 16 characters in the same way,
 * so show succeeds only with the key that hide used. Any exception is printed and the method
 * returns null.
 */
package com.alrevex.enter.ui.meet;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class History {

    private static final String CIPHER_NAME = "AES/CBC/PKCS5PADDING";

    private static final int KEY_LENGTH = 16; // 128 bits key

    //加密
    public static String hide(String key, String iv, String text) {
        try {
            // Keys shorter than 16 characters are padded on the right with '0' characters, and
            // longer ones are cut to their first 16. For example, "abc" becomes "abc" followed by
            // thirteen zeros.
            if (key.length() < KEY_LENGTH) {
                int numPad = KEY_LENGTH - key.length();

                StringBuilder keyBuilder = new StringBuilder(key);
                for (int i = 0; i < numPad; i++) {
                    keyBuilder.append("0");
                }
                key = keyBuilder.toString();

            } else if (key.length() > KEY_LENGTH) {
                key = key.substring(0, KEY_LENGTH);
            }

            // The IV string must encode to 16 bytes in ISO-8859-1, the AES block size, or init
            // throws and the method returns null.
            IvParameterSpec initIV = new IvParameterSpec(iv.getBytes(StandardCharsets.ISO_8859_1));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "AES");

            Cipher cipher = Cipher.getInstance(CIPHER_NAME);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, initIV);

            byte[] encryptedText = cipher.doFinal(text.getBytes());

            String base64EncryptedText = Base64.encodeToString(encryptedText, Base64.DEFAULT);
            String base64IV = Base64.encodeToString(iv.getBytes(StandardCharsets.ISO_8859_1), Base64.DEFAULT);

            // Base64 output never contains ':', so show can split on it without ambiguity.
            return base64EncryptedText + ":" + base64IV;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    //解密
    public static String show(String key, String data) {
        try {
            if (key.length() < KEY_LENGTH) {
                int numPad = KEY_LENGTH - key.length();

                StringBuilder keyBuilder = new StringBuilder(key);
                for (int i = 0; i < numPad; i++) {
                    keyBuilder.append("0");
                }
                key = keyBuilder.toString();
            } else if (key.length() > KEY_LENGTH) {
                key = key.substring(0, KEY_LENGTH);
            }

            // parts[0] is the ciphertext and parts[1] is the IV. Input with no colon throws on
            // parts[1], and the method returns null.
            String[] parts = data.split(":");

            IvParameterSpec initIV = new IvParameterSpec(Base64.decode(parts[1], Base64.DEFAULT));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "AES");

            Cipher cipher = Cipher.getInstance(CIPHER_NAME);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, initIV);

            byte[] decodedEncryptedData = Base64.decode(parts[0], Base64.DEFAULT);
            byte[] original = cipher.doFinal(decodedEncryptedData);

            return new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
