/*
 * Tests key pairs that are created on an NFC card through the SDK's common activity, run under
 * Robolectric. Before each test, setUp installs a card reader, starts the SDK and registers a user
 * that every helper shares. signOnCard drives a certificate request through openSignScreen, the
 * PIN fragment and the fingerprint offer, and returns the callback outcome as {certificate or
 * error, keys source}. The tests build on that outcome to install the certificate, sign a server
 * operation with the card key, handle NFC switched off, reject a wrong PIN, and drop the card PIN
 * item when the user's protection changes.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignCertificateRequestCallback;

/** Key pairs made on the NFC card through the common screen, and their use. */
@RunWith(RobolectricTestRunner.class)
public class NfcKeysTest extends JobTestHost {

    /**
     * Registered anew in setUp before each test; every helper and test signs, installs and looks
     * up keys for this user.
     */
    private DSSUser user;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Kept so tests can reach system services and the NFC adapter shadow of the same
        // application the SDK runs in.
        app = RuntimeEnvironment.getApplication();
        installCardReader();
        startSdk();
        user = registerAndStore();
    }

    /** Asks for signing a new request on the card: the common screen the SDK starts, and the outcome holder. */
    private ActivityController<__ui_activities_DSSCommonActivity> openSignScreen(AtomicReference<Object[]> out)
            throws InterruptedException {
        // The request to be signed belongs to the user registered in setUp.
        DSSCertificate req = createCertificate(user, true);
        // Every callback branch writes a two-slot array: slot 0 holds the certificate or the
        // error, and slot 1 holds the keys source. Callers tell success from failure only by
        // checking the type of slot 0.
        DSSCertificatesManager.signCertificateRequest(user, req, KeysSourceIdentifier.rutokenNFC,
                new DSSSignCertificateRequestCallback() {
                    @Override public void success(@NonNull DSSUser u, @NonNull DSSCertificate c, @NonNull KeysSource s) { out.set(new Object[]{c, s}); }
                    @Override public void error(@NonNull DSSError e, KeysSource s) { out.set(new Object[]{e, s}); }
                    @Override public void error(@NonNull DSSNetworkError e, KeysSource s) { out.set(new Object[]{e, s}); }
                });
        // Robolectric only records activity starts, so the intent the SDK asked for is fetched and
        // the activity is built from it by hand; setup() runs the activity through create, start
        // and resume.
        Intent screen = startedIntent();
        return Robolectric.buildActivity(__ui_activities_DSSCommonActivity.class, screen).setup();
    }

    /**
     * Each idle step scans all attached fragments and keeps the last DSSCredentialsFragment it
     * finds.
     */
    private static DSSCredentialsFragment pinScreen(FragmentActivity activity) throws InterruptedException {
        AtomicReference<DSSCredentialsFragment> pin = new AtomicReference<>();
        idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof DSSCredentialsFragment) pin.set((DSSCredentialsFragment) f);
            return pin.get() != null;
        });
        // Turns a wait that ended without a PIN fragment into a readable failure, instead of a
        // null returned to the caller.
        assertNotNull("no PIN fragment", pin.get());
        return pin.get();
    }

    /** Signs a new request on the card through the common screen: the PIN, then the card presented. */
    private Object[] signOnCard(String pin) throws InterruptedException {
        // Stays null until one of the callback branches fires, which is what the waits below poll.
        AtomicReference<Object[]> out = new AtomicReference<>();
        __ui_activities_DSSCommonActivity activity = openSignScreen(out).get();
        pinScreen(activity).passEnteredComplete(pin);
        // The offer to keep the PIN under the fingerprint is declined ("no thanks").
        DSSCommonViewModel model = activity.model;
        // Stops at whichever comes first: state -30, state -26, or a callback outcome. Only -30
        // needs an answer from the test.
        idleUntil(() -> model.getStateValue() == -30 || model.getStateValue() == -26 || out.get() != null);
        // In any other state the flow goes on by itself, so nothing is answered.
        if (model.getStateValue() == -30) model.finishRegisteringNewFingerprint(false);
        idleUntil(() -> out.get() != null);
        assertNotNull("no outcome, state " + model.getStateValue(), out.get());
        // The flag ORs over all fragments, so it becomes true if any NFC reader fragment has a
        // view, that is, if it was shown and not only added.
        boolean reader = false;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            reader |= f instanceof DSSNfcReaderFragment && f.getView() != null;
        assertTrue("the card was read without the NFC reader screen", reader);
        // Returns {DSSCertificate, KeysSource} on success, or {DSSError or DSSNetworkError,
        // KeysSource} on failure.
        return out.get();
    }

    /**
     * Returns the first stored key whose keys source is the NFC card, or null if the user has
     * none. Calling equals on the constant avoids a crash when an entry's identifier is null.
     */
    private static KeyInfo cardKey(DSSUser user) {
        for (KeyInfo k : DSSKeysManagerNonQual.getKeysForUser(user))
            if (KeysSourceIdentifier.rutokenNFC.equals(k.keysSourceIdentifier)) return k;
        return null;
    }

    @Test
    public void installingOnTheCardKeepsTheFingerprintTakenForItsPin() throws Exception {
        // The cast fails with ClassCastException if signing returned an error rather than a
        // certificate.
        DSSCertificate crt = (DSSCertificate) signOnCard("12345678")[0];
        // The biometric shadow is set to report strong biometrics as available before the install
        // starts. The fingerprint step asserted below depends on this.
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG);
        AtomicReference<Object> installed = new AtomicReference<>();
        // The installed array receives the user on success and an error otherwise, as the
        // instanceof check below shows.
        DSSCertificatesManager.installCertificate(user, crt, userCallback(installed));
        Intent screen = startedIntent();
        __ui_activities_DSSCommonActivity activity =
                Robolectric.buildActivity(__ui_activities_DSSCommonActivity.class, screen).setup().get();
        // The same PIN used when the pair was made on the card.
        pinScreen(activity).passEnteredComplete("12345678");
        // The PIN is kept under the fingerprint once the install is done.
        idleUntil(() -> activity.model.getStateValue() == -30 || installed.get() != null);
        // Checks that the wait ended on the fingerprint state, not because the install finished
        // first without offering it.
        assertEquals(-30, activity.model.getStateValue());
        // Answers the fingerprint step with an accepted fingerprint, using the helper from the
        // other NFC card test.
        NfcCardTest.fingerprintAccepted(activity.model);
        idleUntil(() -> installed.get() != null);
        assertTrue("install: " + installed.get(), installed.get() instanceof DSSUser);
        // The saved item is looked up under the serial number the model derives from the card
        // key's container name. cardKey must not return null here.
        assertNotNull(StorageManager.getInstance().findProtectionItem(activity.model.getSerialNumber(cardKey(user).containerName)));
    }

    @Test
    public void cardKeyPairIsMadeWithPukAndRequestIssued() throws Exception {
        Object[] got = signOnCard("12345678");
        assertTrue("sign: " + got[0], got[0] instanceof DSSCertificate);
        // The card had no PUK (error 51): the view model made one and created the pair again.
        String puk = ((KeysSourceRutokenNFC) got[1]).getPuk();
        // The PUK made by the view model must be exactly eight digits.
        assertTrue("puk " + puk, puk != null && puk.matches("[0-9]{8}"));
        KeyInfo key = cardKey(user);
        assertNotNull("no card key pair stored", key);
        // At run time the Java literal is the text \\.\RutokenNFC_, so the container name must
        // carry that prefix.
        assertTrue(key.containerName, key.containerName.startsWith("\\\\.\\RutokenNFC_"));
        DSSCertificate crt = (DSSCertificate) got[0];
        assertEquals(DSSCertificate.Type.Crt, crt.type);
        assertEquals(DSSCertificate.State.active, crt.state);
        assertNotNull(crt.certificateId);
    }

    @Test
    public void operationDocumentIsSignedWithCardKey() throws Exception {
        Object[] got = signOnCard("12345678");
        assertTrue("sign: " + got[0], got[0] instanceof DSSCertificate);
        DSSCertificate crt = (DSSCertificate) got[0];
        AtomicReference<Object> installed = new AtomicReference<>();
        // Installs without the common screen: the card key info and a keys source carrying the PIN
        // are passed in directly.
        CertificateManager.installCertificate(user, crt, cardKey(user), new KeysSourceRutokenNFC("12345678"),
                userCallback(installed));
        idleUntil(() -> installed.get() != null);
        assertTrue("install: " + installed.get(), installed.get() instanceof DSSUser);

        // Creates a single-document operation on the fake server, marked clientSide with the
        // installed certificate's id.
        String id = server.newOperation(user.getDSSUserId(), "SignDocument")
                .document("a.txt", "on the card".getBytes(StandardCharsets.UTF_8)).clientSide(crt.id).create();
        AtomicReference<Object> list = new AtomicReference<>();
        // The list is filtered by the new operation's id. The array goes into list on success, and
        // the network error otherwise.
        DSSOperationsManager.getOperationsList(user, null, id, new DSSOperationsNetworkCallback() {
            @Override public void success(@NonNull DSSOperation[] operations) { list.set(operations); }
            @Override public void error(@NonNull DSSNetworkError error) { list.set(error); }
        });
        idleUntil(() -> list.get() != null);
        assertTrue("list: " + list.get(), list.get() instanceof DSSOperation[]);
        // Assumes the filtered list holds at least one operation; an empty array would throw here.
        DSSOperation op = ((DSSOperation[]) list.get())[0];
        AtomicReference<Object[]> out = new AtomicReference<>();
        // All of the operation's documents are confirmed with the card as keys source, using the
        // same PIN as when the pair was made.
        DSSOperationsManagerNonQual.confirmOperation(user, op, Arrays.asList(op.getDocuments()), null, null,
                new KeysSourceRutokenNFC("12345678"), new DSSApproveRequestNetworkCallback() {
                    @Override public void success(@NonNull DSSOperationsManager.ApproveRequest r) { out.set(new Object[]{true, r}); }
                    @Override public void error(@NonNull DSSOperationsManager.ApproveRequest r) { out.set(new Object[]{false, r}); }
                });
        idleUntil(() -> out.get() != null);
        DSSOperationsManager.ApproveRequest r = (DSSOperationsManager.ApproveRequest) out.get()[1];
        // The message carries both the offline error and the online result, so a failure shows
        // which side refused.
        assertEquals("error " + r.getOfflineError() + " / " + r.getOnlineConfirmationResult(), true, out.get()[0]);
        assertEquals("Completed", server.operationState(id));
        // The server verified the signature against the card's certificate and kept it.
        assertNotNull(server.operationResult(id, server.operationDocuments(id).get(0)));
    }

    @Test
    public void nfcOffShowsSettingsMessageAndReturnGoesOn() throws Exception {
        // NFC is switched off before the screen opens, so the card flow meets a disabled adapter
        // from its first step.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        AtomicReference<Object[]> out = new AtomicReference<>();
        ActivityController<__ui_activities_DSSCommonActivity> controller = openSignScreen(out);
        __ui_activities_DSSCommonActivity activity = controller.get();
        // The message dialog is found by its fragment tag, both in the wait and right after it.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog_message_fragment_tag") != null);
        DialogFragment message = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog_message_fragment_tag");
        assertNotNull("no NFC message", message);
        assertEquals(activity.getString(R.string.dsssdk_title_nfc_disabled),
                ((TextView) message.requireDialog().findViewById(R.id.dsssdk_label_message_title)).getText().toString());
        // "Continue" opens the system NFC settings.
        message.requireDialog().findViewById(R.id.dsssdk_button_primary_action).performClick();
        // Waits for state -29 before reading the next started activity, so the settings intent has
        // been recorded.
        idleUntil(() -> activity.model.getStateValue() == -29);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertNotNull("NFC settings not opened", settings);
        assertEquals(Settings.ACTION_NFC_SETTINGS, settings.getAction());
        // Back from the settings with NFC on, the card PIN is asked for.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // Pausing and resuming stands in for the user coming back from the settings screen. NFC is
        // enabled between the two calls.
        controller.pause().resume();
        assertNotNull(pinScreen(activity));
        // After the return, the model is expected to be in state -25 with the PIN screen showing.
        assertEquals(-25, activity.model.getStateValue());
    }

    @Test
    public void wrongCardPinGivesError5() throws Exception {
        // A PIN other than the card's own, 12345678.
        Object[] got = signOnCard("00000000");
        assertTrue("wrong pin: " + got[0], got[0] instanceof DSSError);
        // The card flow must report a DSSError of type 5, not a network error.
        assertEquals(5, ((DSSError) got[0]).getType());
    }

    @Test
    public void changeOfProtectionDropsTheCardPinItem() throws Exception {
        Object signed = signOnCard("12345678")[0];
        assertTrue("sign: " + signed, signed instanceof DSSCertificate);
        KeyInfo key = cardKey(user);
        assertNotNull("no card key pair stored", key);
        // Locks the user's keys, so the password change below has to ask for the current password.
        user.reset();
        AtomicReference<Object> out = new AtomicReference<>();
        // The user callback receives the user on success, which the final equality check relies
        // on.
        DSSUsersManagerNonQual.changePassword(null, user, true, false, userCallback(out));
        Intent screen = startedIntent();
        __ui_activities_DSSCommonActivity activity =
                Robolectric.buildActivity(__ui_activities_DSSCommonActivity.class, screen).setup().get();
        // The card PIN kept under the fingerprint, named by the card's serial as the card screens save it.
        String serial = activity.model.getSerialNumber(key.containerName);
        // saveProtectionItem must report success; otherwise the null check at the end would pass
        // without proving anything was dropped.
        assertTrue(StorageManager.getInstance().saveProtectionItem(new ProtectionItem(serial, new byte[32], 8)));
        // The user's current password, asked for before a new one can be set.
        pinScreen(activity).passEnteredComplete("Passw0rd!");
        AtomicReference<DSSCreatePasswordFragment> create = new AtomicReference<>();
        // Only a create-password fragment that already has a view counts, so the fields below can
        // be found.
        idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof DSSCreatePasswordFragment && f.getView() != null)
                    create.set((DSSCreatePasswordFragment) f);
            return create.get() != null;
        });
        assertNotNull("no create-password step", create.get());
        // The new password is entered and continued twice, each time followed by two seconds of
        // main-looper time so the next step can appear.
        for (int i = 0; i < 2; i++) {
            ((EditText) create.get().requireView().findViewById(R.id.dsssdk_password_enter_text)).setText("246813");
            create.get().requireView().findViewById(R.id.dsssdk_button_continue).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // The fragment is told its window has focus before the outcome is awaited.
        create.get().onWindowFocusChanged(true);
        idleUntil(() -> out.get() != null);
        // The callback must receive the same user that was passed in.
        assertEquals(user, out.get());
        // Changing the protection must remove the card PIN item saved under the card's serial.
        assertNull("stale card PIN item " + serial, StorageManager.getInstance().findProtectionItem(serial));
    }
}
