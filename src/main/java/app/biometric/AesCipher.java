/*
 * Encrypts a string with AES, using a key made straight from the bytes of a second string, and
 * returns the ciphertext as Base64 text.
 */
package app.biometric;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    public static String algorithm = "AES";

    public static String encrypt(String valueToEnc, String encryptionKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key string's bytes in the platform default charset become the raw key, so they must
        // total 16, 24 or 32 bytes or init throws InvalidKeyException.
        SecretKeySpec key = new SecretKeySpec(encryptionKey.getBytes(), algorithm);
        Cipher c = Cipher.getInstance(algorithm);
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encValue= c.doFinal(valueToEnc.getBytes());
        // DEFAULT inserts line breaks into the output.
        String encryptedValue = Base64.encodeToString(encValue,Base64.DEFAULT);
        return encryptedValue;
    }
}
