/*
 * Tests reading certificates from a Rutoken NFC card through the external-certificates screen,
 * with a card reader installed in setUp before the SDK starts. keyPairOnCard creates a key on the
 * card, and installCertificateOnCard requests, signs and installs a certificate for that key.
 * readCard drives the activity: it waits for the PIN fragment, enters the PIN, answers the
 * fingerprint offer, and keeps the screen's NfcModel in the model field. fingerprintAccepted
 * completes the platform biometric prompt by reflection, using the model's cipher. The last test
 * decrypts the stored protection item to show that the card PIN was kept under the keystore key.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSExternalCertificatesCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignCertificateRequestCallback;

@RunWith(RobolectricTestRunner.class)
public class NfcCardTest extends JobTestHost {

    private DSSUser user;
    /** The view model of the last external-certificates screen opened. */
    private NfcModel model;

    @Before
    public void setUp() throws Exception {
        // The card reader is installed before startSdk, so the SDK starts with it present.
        installCardReader();
        startSdk();
        AtomicReference<Object> reg = new AtomicReference<>();
        // Registration and storage are done inline. The stored result must be a DSSUser, so a
        // failed store stops the test here rather than in a later step.
        DSSUsersManagerNonQual.createDSSUser(null, null, server.baseUrl(), "device", null, userCallback(reg));
        idleUntil(() -> reg.get() != null);
        AtomicReference<Object> stored = new AtomicReference<>();
        DSSUsersManagerNonQual.store((DSSUser) reg.get(), "name", "Passw0rd!", userCallback(stored));
        idleUntil(() -> stored.get() != null);
        assertTrue("store: " + stored.get(), stored.get() instanceof DSSUser);
        user = (DSSUser) stored.get();
    }

    private KeyInfo keyPairOnCard() throws InterruptedException {
        // The PIN is the one the tests read with, and a PUK is set because the card needs one with
        // its first key.
        KeysSourceRutokenNFC nfc = new KeysSourceRutokenNFC("12345678");
        nfc.setPuk("87654321");
        AtomicReference<Object> out = new AtomicReference<>();
        DSSKeysManagerNonQual.createKeyPair(user, new KeyInfo(user.dssUserId), nfc, new DSSKeyInfoCallback() {
            @Override public void success(@NonNull DSSUser u, @NonNull KeyInfo k) { out.set(k); }
            @Override public void error(@NonNull DSSError e) { out.set(e); }
        });
        idleUntil(() -> out.get() != null);
        assertTrue("create on card: " + out.get(), out.get() instanceof KeyInfo);
        return (KeyInfo) out.get();
    }

    /** A certificate issued for a request signed with the card's key, installed into its container. */
    private void installCertificateOnCard(KeyInfo keyInfo) throws InterruptedException {
        // The subject's O value holds a comma; cardCertificatesAreRead checks that it comes back
        // whole.
        DSSCertificate req = createCertificate(user, true, java.util.Map.of("CN", "Tester", "O", "Horns, Hooves"));
        AtomicReference<Object> signed = new AtomicReference<>();
        DSSCertificatesManager.signCertificateRequest(user, req, keyInfo,
                new KeysSourceRutokenNFC("12345678"), new DSSSignCertificateRequestCallback() {
                    @Override public void success(@NonNull DSSUser u, @NonNull DSSCertificate c, @NonNull KeysSource s) { signed.set(c); }
                    @Override public void error(@NonNull DSSError e, KeysSource s) { signed.set(e); }
                    @Override public void error(@NonNull DSSNetworkError e, KeysSource s) { signed.set(e); }
                });
        idleUntil(() -> signed.get() != null);
        assertTrue("sign: " + signed.get(), signed.get() instanceof DSSCertificate);
        AtomicReference<Object> installed = new AtomicReference<>();
        // CertificateManager's overload is given the KeyInfo and card source explicitly, rather
        // than finding them on its own.
        CertificateManager.installCertificate(user, (DSSCertificate) signed.get(), keyInfo,
                new KeysSourceRutokenNFC("12345678"), userCallback(installed));
        idleUntil(() -> installed.get() != null);
        assertTrue("install: " + installed.get(), installed.get() instanceof DSSUser);
    }

    /** Opens the external-certificates screen, enters the card PIN and presents the card. */
    private Object readCard(String pin) throws InterruptedException {
        return readCard(pin, false);
    }

    /** As above; with acceptFingerprint the offer to keep the PIN under the fingerprint is taken. */
    private Object readCard(String pin, boolean acceptFingerprint) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        // The callback is registered first. The screen built afterwards from startedIntent carries
        // out the read and reports through it.
        DSSCertificatesManager.readExternalCertificates(null, new DSSExternalCertificatesCallback() {
            @Override public void success(@NonNull DSSCertificate[] c) { out.set(c); }
            @Override public void error(@NonNull DSSError e) { out.set(e); }
            @Override public void error(@NonNull DSSNetworkError e) { out.set(e); }
        });
        Intent screen = startedIntent();
        FragmentActivity activity = Robolectric.buildActivity(__ui_activities_DSSExternalCertificatesActivity.class,
                screen).setup().get();
        AtomicReference<DSSCredentialsFragment> pinScreen = new AtomicReference<>();
        // Waits until the PIN fragment appears, or until the call has already ended. In the latter
        // case the assertNotNull below fails, with the early result in its message.
        idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof DSSCredentialsFragment) pinScreen.set((DSSCredentialsFragment) f);
            return pinScreen.get() != null || out.get() != null;
        });
        assertNotNull("no PIN fragment: " + out.get(), pinScreen.get());
        pinScreen.get().passEnteredComplete(pin);
        // The offer to keep the PIN under the fingerprint is declined ("no thanks") or accepted.
        model = ((__ui_activities_DSSExternalCertificatesActivity) activity).model;
        // Waits for model state -30 or an early result. The offer is answered only if no result
        // has arrived by then.
        idleUntil(() -> model.getStateValue() == -30 || out.get() != null);
        if (out.get() == null && acceptFingerprint) fingerprintAccepted(model);
        else if (out.get() == null) model.finishRegisteringNewFingerprint(false);
        idleUntil(() -> out.get() != null);
        // When no result arrived, returns "state " plus the model state, so the caller's assertion
        // message shows where the screen stopped.
        return out.get() != null ? out.get() : "state " + model.getStateValue();
    }

    /**
     * The platform's prompt, shown by the fragment's BiometricPrompt, reports a recognised finger with the
     * crypto object it was given (the model's cipher from CryptoManager); Robolectric's own success carries none.
     */
    static void fingerprintAccepted(NfcModel model) throws InterruptedException {
        idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertNotNull("no fingerprint prompt", ShadowBiometricPrompt.getCurrentPrompt());
        // Reads ShadowBiometricPrompt's private static session, then takes the callback and
        // executor that the fragment's prompt registered with it.
        Object session = ReflectionHelpers.getStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession");
        android.hardware.biometrics.BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.getField(session, "callback");
        Executor executor = ReflectionHelpers.getField(session, "executor");
        // AuthenticationResult has no public constructor, so it is built by reflection from the
        // model's cipher wrapped in a CryptoObject and the biometric result type.
        android.hardware.biometrics.BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(
                android.hardware.biometrics.BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(android.hardware.biometrics.BiometricPrompt.CryptoObject.class,
                        new android.hardware.biometrics.BiometricPrompt.CryptoObject(model.cryptoObject.getCipher())),
                ClassParameter.from(int.class, android.hardware.biometrics.BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        // Success is delivered on the prompt's own executor, as the platform would deliver it, so
        // the fragment receives the cipher it handed over.
        executor.execute(() -> callback.onAuthenticationSucceeded(result));
    }

    @Test
    public void cardCertificatesAreRead() throws Exception {
        installCertificateOnCard(keyPairOnCard());
        Object got = readCard("12345678");
        assertTrue("read: " + got, got instanceof DSSCertificate[]);
        DSSCertificate[] certs = (DSSCertificate[]) got;
        // Exactly one certificate comes back: the one installed on the card.
        assertEquals(1, certs.length);
        assertEquals("Tester", certs[0].subjectDn.get("CN"));
        // A value holding a comma is read whole.
        assertEquals("Horns, Hooves", certs[0].subjectDn.get("O"));
        // The certificate is reported with a private key, from the rutokenNFC source, and with a
        // validity window that ends after it starts.
        assertTrue(certs[0].hasPrivateKey);
        assertEquals(KeysSourceIdentifier.rutokenNFC, certs[0].keysSourceId);
        assertTrue(certs[0].notBefore < certs[0].notAfter);
    }

    @Test
    public void emptyCardAndWrongPinGiveErrors() throws Exception {
        // No containers on the card: error 49.
        Object got = readCard("12345678");
        assertTrue("empty card: " + got, got instanceof DSSError);
        assertEquals(49, ((DSSError) got).getType());
        // A container under another PIN: error 5.
        installCertificateOnCard(keyPairOnCard());
        // The card now holds a container, so the wrong PIN is checked against a real one, and the
        // result differs from the empty-card case.
        got = readCard("00000000");
        assertTrue("wrong pin: " + got, got instanceof DSSError);
        assertEquals(5, ((DSSError) got).getType());
    }

    @Test
    public void cardPinKeptUnderFingerprint() throws Exception {
        // The biometric manager shadow is made to report strong biometric authentication as
        // available before the screen is opened.
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.biometrics.BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG);
        KeyInfo keyInfo = keyPairOnCard();
        installCertificateOnCard(keyInfo);
        Object got = readCard("12345678", true);
        assertTrue("read: " + got, got instanceof DSSCertificate[]);
        // Stored under the card's serial, the name the card key's screens look it up by.
        String serial = model.getSerialNumber(keyInfo.containerName);
        // The protection item is found under the serial, and its salt must be present because it
        // holds the encrypted data.
        ProtectionItem item = StorageManager.getInstance().findProtectionItem(serial);
        assertNotNull("no protection item for card " + serial, item);
        assertNotNull(item.getSalt());
        // The keystore key behind the fingerprint gives the PIN back.
        Cipher cipher = CryptoManager.getInstance().createCryptoObject(Cipher.DECRYPT_MODE).getCipher();
        byte[] padded = CryptoManager.getInstance().removeSalt(
                "12345678901234567890123456789012".getBytes(StandardCharsets.UTF_8), cipher.doFinal(item.getSalt()), item.getSize());
        assertEquals("12345678", new String(padded, StandardCharsets.UTF_8));
    }
}
