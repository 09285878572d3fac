/*
 * Robolectric test of BiometricAuth. With no biometrics it must report unavailable and show no
 * prompt. With biometrics and a key store it must turn a failed attempt and a successful one into
 * notes. After the activity is recreated, a new request must still prompt. DeviceKeyStore supplies
 * the AndroidKeyStore provider the JVM lacks, and its generator and store share one static map of
 * keys; the provider is added only once biometrics are on and is removed after each test.
 * requestAuthentication calls the private method of that name by reflection and then idles the
 * main looper.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class BiometricAuthTest {
    /** The device's AndroidKeyStore, which the JVM lacks: keeps generated AES keys by alias. */
    public static class DeviceKeyStore extends Provider {
        /**
         * Static, so keys made by one Generator instance are seen by any Store instance the JCA
         * creates.
         */
        static final Map<String, Key> keys = new HashMap<>();

        public DeviceKeyStore() {
            super("AndroidKeyStore", "1", "device key store of the test host");
            // Maps the KeyStore type and the AES KeyGenerator algorithm to the nested classes by
            // name, which the JCA instantiates by reflection, so those classes need to be public
            // and static with no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Generator extends KeyGeneratorSpi {
            private String _alias;

            @Override protected void engineInit(SecureRandom random) { }
            @Override protected void engineInit(int keySize, SecureRandom random) { }
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                // Only the alias is read from the spec; any purposes, block modes or
                // authentication settings in it are ignored.
                _alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            @Override protected SecretKey engineGenerateKey() {
                // 16 random bytes make a 128-bit AES key, which is stored under the alias given at
                // init and then returned.
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                keys.put(_alias, key);
                return key;
            }
        }

        public static class Store extends KeyStoreSpi {
            /**
             * Entries are plain secret keys with no certificates, so the chain, certificate and
             * date queries return null.
             */
            @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
            @Override public void engineLoad(InputStream stream, char[] password) { }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
            @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
            @Override public int engineSize() { return keys.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) { }
        }
    }

    @After
    public void removeKeyStore() {
        // Removing the provider after each test keeps later tests from finding the AndroidKeyStore
        // that this test installed.
        Security.removeProvider("AndroidKeyStore");
    }

    private static void requestAuthentication(BiometricAuth auth) throws Exception {
        // getDeclaredMethod finds the private no-argument method, and setAccessible lets the test
        // call it.
        Method request = BiometricAuth.class.getDeclaredMethod("requestAuthentication");
        request.setAccessible(true);
        request.invoke(auth);
        // Runs prompt work posted to the main thread before the shadow prompt is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enrolledBiometricsAuthenticateAndTheAnswersBecomeNotes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        BiometricAuth auth = BiometricAuth.getInstance();
        assertFalse(auth.isAvailable());
        requestAuthentication(auth);
        assertTrue(ShadowBiometricPrompt.getCurrentPrompt() == null);

        // The key store is added before biometrics are turned on, so the next request finds
        // AndroidKeyStore.
        Security.addProvider(new DeviceKeyStore());
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        assertTrue(auth.isAvailable());
        requestAuthentication(auth);
        // One failed attempt followed by a success in the same prompt session must produce both
        // the Failed note and the Okay note.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineLog.lines().toString(), EngineLog.lines().containsAll(java.util.List.of(
                "note BiometricAuthAuthenticationFailed", "note BiometricAuthAuthenticationOkay")));
        auth.cancelAuthentication();

        // After a rotation the prompt shows over the new activity.
        controller.recreate();
        // getInstance is called again after recreation, and the request must open a new prompt
        // session for the success below to count.
        requestAuthentication(BiometricAuth.getInstance());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two Okay notes are expected, one from each session.
        assertEquals(2, EngineLog.lines().stream().filter("note BiometricAuthAuthenticationOkay"::equals).count());
    }
}
