/*
 * Drives certificate-request signing and certificate installation through the SDK's common
 * activity under Robolectric, entering PINs and passwords on its screens as a user would. Each
 * test starts a certificates-manager job whose callback stores its outcome in an AtomicReference.
 * It then builds the activity from the intent the SDK started, works the credentials fragment, and
 * idles until the reference is set. setUp runs before every test and leaves a fresh stored user
 * that all helpers use. openScreen and credentials find the UI, typePin presses digit keys, and
 * startSigning, signedOnScreen and installOnScreen chain these into whole jobs.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignCertificateRequestCallback;

/** The common screen's SignCertificateRequest and InstallCertificate, driven as the user does. */
@RunWith(RobolectricTestRunner.class)
public class CertificateScreensTest extends JobTestHost {

    /**
     * Eight digits, so typing it finishes the PIN entry. signedOnScreen creates the key pair under
     * this PIN and installOnScreen later opens it with the same value, so both tests depend on it
     * staying one constant.
     */
    private static final String PIN = "24681357";

    /**
     * Replaced in setUp before each test; tests also reset it, so its state must not carry over
     * between tests.
     */
    private DSSUser user;

    @Before
    public void setUp() throws Exception {
        // The PIN screen of the common activity opens only with NFC on and the card reader's app installed.
        installCardReader();
        startSdk();
        user = registerAndStore();
    }

    /** Opens the common screen the SDK has just started. */
    private static FragmentActivity openScreen() throws InterruptedException {
        Intent screen = startedIntent();
        // Checking the class name first makes a job that launched some other screen fail here,
        // with a clear mismatch, rather than later inside the fragment lookup.
        assertEquals(__ui_activities_DSSCommonActivity.class.getName(), screen.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its fragment container
        // is populated before the caller looks for fragments.
        return Robolectric.buildActivity(__ui_activities_DSSCommonActivity.class, screen).setup().get();
    }

    /** Waits for the credentials fragment the screen shows. */
    private static DSSCredentialsFragment credentials(FragmentActivity activity) throws InterruptedException {
        // A holder is needed because the lambda passed to idleUntil can only capture effectively
        // final variables.
        AtomicReference<DSSCredentialsFragment> found = new AtomicReference<>();
        idleUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Requiring a view means callers can safely call requireView on the returned fragment.
            if (f instanceof DSSCredentialsFragment && f.getView() != null)
                found.set((DSSCredentialsFragment) f);
            // Also stops once the activity is finishing, so a job that closes the screen early
            // ends the wait at once; the assertion below then reports the missing fragment.
            return found.get() != null || activity.isFinishing();
        });
        assertNotNull("no credentials fragment", found.get());
        return found.get();
    }

    /** Types the keys PIN on the screen's own keyboard; the eighth digit completes it. */
    private static void typePin(FragmentActivity activity, String pin) throws InterruptedException {
        View root = credentials(activity).requireView();
        // Fails fast if the screen shows a password field instead of the digit keyboard.
        assertEquals(View.VISIBLE, root.findViewById(R.id.dsssdk_layout_keyboard).getVisibility());
        // Indexed by digit value, so digits[c - '0'] picks the key for a character: '7' - '0' = 7
        // selects digit_7. A non-digit character gives an index outside 0..9 and throws.
        int[] digits = {R.id.dsssdk_label_keyboard_digit_0, R.id.dsssdk_label_keyboard_digit_1,
                R.id.dsssdk_label_keyboard_digit_2, R.id.dsssdk_label_keyboard_digit_3,
                R.id.dsssdk_label_keyboard_digit_4, R.id.dsssdk_label_keyboard_digit_5,
                R.id.dsssdk_label_keyboard_digit_6, R.id.dsssdk_label_keyboard_digit_7,
                R.id.dsssdk_label_keyboard_digit_8, R.id.dsssdk_label_keyboard_digit_9};
        for (char c : pin.toCharArray()) root.findViewById(digits[c - '0']).performClick();
    }

    /** Starts signing the request on the common screen for the keys source; the screen is returned open. */
    private FragmentActivity startSigning(DSSCertificate request, KeysSourceIdentifier source,
                                          AtomicReference<Object> out) throws InterruptedException {
        // All three callback outcomes go into one reference: the certificate on success, a
        // DSSError or a DSSNetworkError on failure. Callers tell them apart with instanceof.
        DSSCertificatesManager.signCertificateRequest(user, request, source, new DSSSignCertificateRequestCallback() {
            @Override public void success(@NonNull DSSUser u, @NonNull DSSCertificate c, @NonNull KeysSource s) { out.set(c); }
            @Override public void error(@NonNull DSSError e, KeysSource s) { out.set(e); }
            @Override public void error(@NonNull DSSNetworkError e, KeysSource s) { out.set(e); }
        });
        // The screen is built only after the call, because openScreen reads the intent that this
        // call made the SDK start.
        return openScreen();
    }

    /** A certificate issued for a request whose key pair the screen made under PIN. */
    private DSSCertificate signedOnScreen(DSSCertificate request) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        // The localPin source makes the screen ask for a new PIN, which typePin then supplies.
        FragmentActivity activity = startSigning(request, KeysSourceIdentifier.localPin, out);
        typePin(activity, PIN);
        idleUntil(() -> out.get() != null);
        assertTrue("sign: " + out.get(), out.get() instanceof DSSCertificate);
        // The screen closes itself once the job has delivered its result.
        assertTrue(activity.isFinishing());
        return (DSSCertificate) out.get();
    }

    /**
     * Returns the raw callback outcome without checking its type, so the wrong-PIN case can reuse
     * it and inspect the DSSError.
     */
    private Object installOnScreen(DSSCertificate crt, String pin) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSCertificatesManager.installCertificate(user, crt, userCallback(out));
        FragmentActivity activity = openScreen();
        typePin(activity, pin);
        idleUntil(() -> out.get() != null);
        // Whatever the outcome, the install screen must have finished.
        assertTrue(activity.isFinishing());
        return out.get();
    }

    @Test
    public void signScreenAsksNewPinMakesKeyPairAndGetsCertificateIssued() throws Exception {
        // A fresh certificate request for the user; the key pair for it is made on the screen.
        DSSCertificate request = createCertificate(user, true);
        DSSCertificate crt = signedOnScreen(request);
        assertEquals(DSSCertificate.State.active, crt.state);
        assertEquals(request.requestId, crt.requestId);
        // The first key record of the user is expected to be the one the screen just made, tied to
        // the request by its requestId.
        KeyInfo keyInfo = DSSKeysManagerNonQual.getKeysForUser(user).get(0);
        assertEquals(KeysSourceIdentifier.localPin, keyInfo.keysSourceIdentifier);
        assertEquals(request.requestId, keyInfo.requestId);
        // Issued and reachable on this device, yet not installed: installation is a separate job
        // done by installCertificate.
        assertTrue(DSSCertificatesManager.isCertificateAccessibleOnThisDevice(user, crt));
        assertFalse(DSSCertificatesManager.isCertificateInstalled(user, crt));
    }

    @Test
    public void installScreenAsksKeysPinAndBindsCertificate() throws Exception {
        DSSCertificate crt = signedOnScreen(createCertificate(user, true));
        // Opening the container needs the same PIN the key pair was created with.
        Object got = installOnScreen(crt, PIN);
        assertTrue("install: " + got, got instanceof DSSUser);
        assertTrue(DSSCertificatesManager.isCertificateInstalled(user, crt));
        // The binding shows up as the certificate's id on the user's key record.
        assertEquals(crt.certificateId, DSSKeysManagerNonQual.getKeysForUser(user).get(0).certificateId);
    }

    @Test
    public void lockedUserGivesPasswordBeforeTheScreenSigns() throws Exception {
        DSSCertificate request = createCertificate(user, true);
        // Resetting locks the user, so the screen must ask for the account password before it can
        // sign.
        user.reset();
        AtomicReference<Object> out = new AtomicReference<>();
        // The localGeneric source needs no keys PIN, so the only input the screen asks for is the
        // password.
        FragmentActivity activity = startSigning(request, KeysSourceIdentifier.localGeneric, out);
        DSSCredentialsFragment screen = credentials(activity);
        // A wrong password stays on the screen with its message; nothing reaches the callback.
        screen.passEnteredComplete("Wrong-pass1");
        View error = screen.requireView().findViewById(R.id.dsssdk_label_password_error);
        // The error label may become visible asynchronously, so the test idles until it does
        // before asserting.
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertNull(out.get());
        screen.passEnteredComplete("Passw0rd!");
        idleUntil(() -> out.get() != null);
        assertTrue("sign: " + out.get(), out.get() instanceof DSSCertificate);
        // The key record carries the generic source, not localPin.
        assertEquals(KeysSourceIdentifier.localGeneric, DSSKeysManagerNonQual.getKeysForUser(user).get(0).keysSourceIdentifier);
    }

    @Test
    public void screenErrors() throws Exception {
        // Leaving the new-PIN screen interrupts the signing: error 16, and no key pair is made.
        AtomicReference<Object> out = new AtomicReference<>();
        FragmentActivity activity = startSigning(createCertificate(user, true), KeysSourceIdentifier.localPin, out);
        credentials(activity);
        // Simulates the user leaving the screen with the system Back action.
        activity.onBackPressed();
        idleUntil(() -> out.get() != null);
        // The cast throws if the job succeeded instead, and the message shows what came back.
        assertEquals("back: " + out.get(), 16, ((DSSError) out.get()).getType());
        // Leaving the screen before the PIN is entered must not leave a key record behind.
        assertTrue(DSSKeysManagerNonQual.getKeysForUser(user).isEmpty());

        // A wrong keys PIN on the install screen: the container does not open (error 37 with the wrong-PIN code).
        DSSCertificate crt = signedOnScreen(createCertificate(user, true));
        // A PIN that differs from the one the key pair was created with.
        Object got = installOnScreen(crt, "11112222");
        assertEquals("install: " + got, 37, ((DSSError) got).getType());
        // Besides the SDK error type, the error carries the native code returned by the key
        // container.
        assertEquals(0x8010006B, ((DSSError) got).getNativeErrorCode());
        assertFalse(DSSCertificatesManager.isCertificateInstalled(user, crt));
        // The key record still exists but has no certificate bound to it.
        assertNull(DSSKeysManagerNonQual.getKeysForUser(user).get(0).certificateId);
    }
}
