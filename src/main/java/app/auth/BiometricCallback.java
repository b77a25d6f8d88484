package app.auth;

import androidx.biometric.BiometricPrompt;

/** Results of a biometric prompt, forwarded by app.biometric.AuthCallback. */
public interface BiometricCallback {

    void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result);

    void onAuthenticationFailed();

    void onAuthenticationError(int errorCode, CharSequence errString);
}
