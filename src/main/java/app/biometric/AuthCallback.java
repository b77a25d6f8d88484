/*
 * Forwards BiometricPrompt authentication events to a BiometricCallback: each override first runs
 * the base implementation, then passes the same arguments unchanged to the stored listener.
 */
package app.biometric;

import android.annotation.TargetApi;

import androidx.biometric.BiometricPrompt;

import app.auth.BiometricCallback;

@TargetApi(23)
public class AuthCallback extends BiometricPrompt.AuthenticationCallback {
    /**
     * Must be non-null, since every event calls it without a check and would throw
     * NullPointerException.
     */
    public BiometricCallback listener;

    public AuthCallback (BiometricCallback callback) {
        listener = callback;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);
        listener.onAuthenticationError(errMsgId,errString);
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        listener.onAuthenticationFailed();
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        listener.onAuthenticationSucceeded(result);
    }

}
