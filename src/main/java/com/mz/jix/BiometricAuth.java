/*
 * Shows a biometric prompt backed by an Android keystore AES key and reports the outcome as event
 * notes. One shared instance, rebuilt whenever Core's current activity changes, holds the
 * biometric manager, the prompt and its text, all built in the constructor. A request runs in
 * order: check availability, generate the key, load it into an AES/CBC/PKCS7 cipher for
 * encryption, then hand that cipher to the prompt on the UI thread. The prompt's callback then
 * posts an okay note or a failed note through EventManager.
 */
package com.mz.jix;

import android.app.Activity;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class BiometricAuth {

    private static final String KEY_NAME = "pin_key";
    private BiometricPrompt.CryptoObject _cryptoObject;
    BiometricPrompt.PromptInfo _promptInfo;
    private KeyStore _keyStore;
    private BiometricManager _biometricManager;
    private BiometricPrompt _biometricPrompt;
    /**
     * Set by cipherInit and read when the UI-thread runnable in requestAuthentication runs, so a
     * later cipherInit replaces the cipher a pending prompt will receive.
     */
    private Cipher _cipher;
    /**
     * Captured at construction; getInstance compares it by identity with Core's current activity
     * to decide whether to rebuild.
     */
    private final Activity _host = Core.getActivity();

    private static BiometricAuth _instance;

    /**
     * Created lazily on its first call, and again once Core's activity is another one. The
     * constructor needs Core's app and activity to exist already.
     */
    public static BiometricAuth getInstance() {
        if(_instance == null || _instance._host != Core.getActivity()) {
            _instance = new BiometricAuth();
        }
        return _instance;
    }

    public BiometricAuth() {
        Core.logd("BiometricAuth: BiometricAuth");
        _biometricManager = BiometricManager.from(Core.getApp().getApplicationContext());
        _biometricPrompt = getBiometricPrompt();
        _promptInfo = getPromptInfo();
    }

    public boolean isAvailable() {
        // Only BIOMETRIC_SUCCESS counts; any other code, such as no hardware or nothing enrolled,
        // gives false.
        return _biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private void requestAuthentication() {
        Core.logd("BiometricAuth: requestAuthentication");

        if (isAvailable()) {
            // Each request generates a fresh key under KEY_NAME, set to be invalidated when new
            // biometrics are enrolled on devices where that option exists.
            createKey(KEY_NAME,true);
            if(cipherInit()) {
                // The prompt shows UI, so authenticate is posted to the UI thread; the
                // CryptoObject ties the prompt's success to this cipher.
                Core.runOnUiThread(new Runnable() {
                    public void run() {
                        BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(_cipher);
                        _biometricPrompt.authenticate(_promptInfo, cryptoObject);
                    }
                });
            }
        } else {
            // No note is posted on this path, so listeners waiting for an okay or failed note hear
            // nothing.
            Core.logw("Could not authentication because biometric authentication is not available");
        }
    }

    public void cancelAuthentication() {
        Core.logd("BiometricAuth: cancelAuthentication");
        if(_biometricPrompt != null) {
            _biometricPrompt.cancelAuthentication();
        }
    }


    protected void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        // Generates an AES key in the Android keystore that can only be used after user authentication.

        try {
            // cipherInit reads this field, so createKey must have run before it.
            _keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }

        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
            throw new RuntimeException("BiometricAuth: Failed to get KeyGenerator instance", e);
        }
        try {
            // The Android keystore takes no load parameters; load(null) initialises it before keys
            // are generated or read.
            _keyStore.load(null);
            KeyGenParameterSpec.Builder keyBuilder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            // The CBC mode and PKCS7 padding here must match the transformation built in
            // cipherInit, or init rejects the key; requiring user authentication means the key is
            // usable only through a cipher the prompt has authorized.
            keyBuilder.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // setInvalidatedByBiometricEnrollment exists from API 24 (N); older devices keep the
            // keystore default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                keyBuilder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }

            keyGenerator.init(keyBuilder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            exc.printStackTrace();
            throw new RuntimeException("BiometricAuth: Failed to get generate key", exc);
        }
    }

    /**
     * Returns true or throws a RuntimeException; it never returns false. The transformation
     * resolves to AES/CBC/PKCS7Padding, matching the key spec in createKey.
     */
    public boolean cipherInit() {
        try {
            _cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("BiometricAuth: Failed to get Cipher", e);
        }

        try {
            _keyStore.load(null);
            SecretKey key = (SecretKey) _keyStore.getKey(KEY_NAME, null);
            // Encrypt mode needs no IV from the caller because the keystore generates one; the key
            // is looked up by the fixed KEY_NAME, not by the name passed to createKey.
            _cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException
                | CertificateException
                | UnrecoverableKeyException
                | IOException
                | NoSuchAlgorithmException
                | InvalidKeyException e) {
            throw new RuntimeException("BiometricAuth: Failed to init Cipher", e);
        }
    }

    private static final String kBiometricAuthAuthenticationOkay = "BiometricAuthAuthenticationOkay";
    private static final String kBiometricAuthAuthenticationFailed = "BiometricAuthAuthenticationFailed";

    private BiometricPrompt getBiometricPrompt() {
        Executor mainExecutor = ContextCompat.getMainExecutor(Core.getApp().getApplicationContext());

        // Callback for biometric authentication result
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                Core.logd("BiometricPrompt:onAuthenticationError");
                super.onAuthenticationError(errorCode, errString);
                // Errors, including the user pressing Cancel, end the prompt and post the same
                // failed note as a rejected attempt.
                EventManager.instance().postIxNote(kBiometricAuthAuthenticationFailed);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                Core.logd("BiometricPrompt:onAuthenticationSucceeded");
                super.onAuthenticationSucceeded(result);
                EventManager.instance().postIxNote(kBiometricAuthAuthenticationOkay);
            }

            @Override
            public void onAuthenticationFailed() {
                Core.logd("BiometricPrompt:onAuthenticationFailed");
                super.onAuthenticationFailed();
                // Called for each rejected attempt while the prompt stays open, so listeners may
                // receive several failed notes before a final okay or error.
                EventManager.instance().postIxNote(kBiometricAuthAuthenticationFailed);
            }
        };

        // The prompt is bound to whatever activity Core.getActivity() returns when this object is
        // built; getInstance builds a new object for a new activity.
        return new BiometricPrompt(Core.getActivity(), mainExecutor, authenticationCallback);
    }


    private BiometricPrompt.PromptInfo getPromptInfo() {
        // The negative button text is mandatory when device credentials are not allowed; build()
        // throws without it.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Authentication Requested")
                .setDescription("Please verify")
                .setNegativeButtonText("Cancel")
                .build();
        return promptInfo;
    }
}
