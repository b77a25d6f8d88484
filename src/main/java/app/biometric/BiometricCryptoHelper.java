package app.biometric;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.biometric.BiometricPrompt;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class BiometricCryptoHelper {
    public static KeyStore keyStore;
    public static Cipher cipher;

    public static BiometricPrompt.CryptoObject cryptoPrompt;

    public static void createKey() {
        try {
            // Obtain a reference to the Keystore using the standard Android keystore container identifier (“AndroidKeystore”)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyStore = KeyStore.getInstance( "AndroidKeyStore");
            }

            // Generate the key
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore" );

                // Specify the operation(s) this key can be used for
                int purpose = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;

                keyStore.load( null );
                keyGenerator.init(new KeyGenParameterSpec.Builder("yourKey",
                        purpose)
                        // Configure this key so that the user has to confirm their identity with a fingerprint each time they want to use it
                        .setUserAuthenticationRequired( true )
                        .setBlockModes( KeyProperties.BLOCK_MODE_CBC )
                        .setEncryptionPaddings( KeyProperties.ENCRYPTION_PADDING_PKCS7 )
                        .build() );

                keyGenerator.generateKey();
            }
        } catch ( KeyStoreException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc ) {
            throw new RuntimeException( "Failed to create key" , exc );
        }
    }

    public static BiometricPrompt.CryptoObject createCryptoObject() {
        return cryptoPrompt = new BiometricPrompt.CryptoObject( cipher );
    }

    /**
     * Initialize the Cipher instance with the created key in the createKey()
     * method.
     *
     * @return {@code true} if initialization is successful, {@code false} if the
     * key has been permanently invalidated or the cipher could not be set up.
     */
    public static boolean initCipher() {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            }
        } catch ( NoSuchAlgorithmException | NoSuchPaddingException e ) {
            throw new RuntimeException( "Failed to get Cipher" , e );
        }

        try {
            keyStore.load( null );
            SecretKey key = ( SecretKey ) keyStore.getKey( "yourKey", null );
            cipher.init( Cipher.ENCRYPT_MODE, key );
            //Return true if the cipher has been initialized successfully
            return true;
        } catch ( Exception e ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ( e instanceof KeyPermanentlyInvalidatedException ) {
                    return false ;
                } else if ( e instanceof KeyStoreException
                        || e instanceof CertificateException
                        || e instanceof UnrecoverableKeyException
                        || e instanceof IOException
                        || e instanceof NoSuchAlgorithmException
                        || e instanceof InvalidKeyException ) {
                    throw new RuntimeException( "Failed to init Cipher" , e );
                }
            }
        }
        return false;
    }
}
