/*
 * Tests in a package apart from the SDK that drive it only through its public API, using the
 * JobTestHost helpers to start the SDK, register a user and reach the test server. Most tests
 * start the SDK, register and store a user, run one job, then read the server's lists again to
 * check the effect. Async results are caught in an AtomicReference, which holds "success", an
 * error object or a result object, and are read through await.
 */
package ru.zaltevio.MpMyDSSSDK.v2.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zaltevio.MpMyDSSSDK.v2.DSSCertificate;
import ru.zaltevio.MpMyDSSSDK.v2.DSSCertificatesManager;
import ru.zaltevio.MpMyDSSSDK.v2.DSSDevice;
import ru.zaltevio.MpMyDSSSDK.v2.DSSDevicesManagerNonQual;
import ru.zaltevio.MpMyDSSSDK.v2.DSSKeysManagerNonQual;
import ru.zaltevio.MpMyDSSSDK.v2.DSSQRCodeKinit;
import ru.zaltevio.MpMyDSSSDK.v2.DSSUser;
import ru.zaltevio.MpMyDSSSDK.v2.FragmentLayoutIds;
import ru.zaltevio.MpMyDSSSDK.v2.JobTestHost;
import ru.zaltevio.MpMyDSSSDK.v2.KeyInfo;
import ru.zaltevio.MpMyDSSSDK.v2.KeysSource;
import ru.zaltevio.MpMyDSSSDK.v2.KeysSourceIdentifier;
import ru.zaltevio.MpMyDSSSDK.v2.KeysSourcePinAccessible;
import ru.zaltevio.MpMyDSSSDK.v2.MyDss;
import ru.zaltevio.MpMyDSSSDK.v2.R;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSExternalCertificatesCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSQRCodeCallback;

/** Jobs as an app does them, from its own package with the SDK's public API only. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends JobTestHost {

    /**
     * Turns a network callback into a value for await. Because a failure stores the error itself,
     * a failing assertEquals against "success" prints the error.
     */
    private static DSSNetworkCallback done(AtomicReference<Object> out) {
        return new DSSNetworkCallback() {
            @Override public void success() { out.set("success"); }
            @Override public void error(@NonNull DSSNetworkError e) { out.set(e); }
        };
    }

    @Test
    public void aCertificateIsHeldByTheIdReadFromTheList() throws Exception {
        startSdk();
        DSSUser user = registerAndStore();
        createCertificate(user, false);
        // The certificate id comes from the list entry of type Crt, not from the request.
        DSSCertificate issued = issued(user);
        assertEquals(DSSCertificate.State.active, issued.getState());

        // The API takes seconds since the epoch, so the hold window runs from now to one hour
        // (3600 s) later.
        long now = System.currentTimeMillis() / 1000;
        AtomicReference<Object> held = new AtomicReference<>();
        DSSCertificatesManager.holdCertificate(user, issued.getCertificateId(), now, now + 3600, done(held));
        assertEquals("success", await(held));
        // The list is read again, so the state comes from the server after the hold.
        assertEquals(DSSCertificate.State.hold, issued(user).getState());
    }

    /** The user's one issued certificate in the list, beside its request. */
    private static DSSCertificate issued(DSSUser user) throws InterruptedException {
        DSSCertificate issued = null;
        // Entries of other types, such as the request, are skipped. If several are Crt, the last
        // one wins, and none makes assertNotNull fail.
        for (DSSCertificate c : certificates(user)) if (c.getType() == DSSCertificate.Type.Crt) issued = c;
        assertNotNull(issued);
        return issued;
    }

    @Test
    public void theWaitingDevicePickedByItsNameIsApproved() throws Exception {
        startSdk();
        DSSUser user = registerAndStore();
        // Two devices wait for approval, so the test shows that only the one picked by name
        // changes.
        waitingDevice(user, "tablet", "tablet");
        waitingDevice(user, "laptop", "laptop");
        DSSDevice laptop = null;
        for (DSSDevice d : devices(user, false)) if ("laptop".equals(d.getDeviceName())) laptop = d;
        assertNotNull(laptop);

        AtomicReference<Object> approved = new AtomicReference<>();
        DSSDevicesManagerNonQual.approve(user, laptop, done(approved));
        assertEquals("success", await(approved));
        // Matching by kid finds the approved device in the fresh list, while the tablet must still
        // need approval.
        for (DSSDevice d : devices(user, false)) {
            if (d.getKid().equals(laptop.getKid())) assertEquals(DSSDevice.DSSDeviceStatus.Active, d.getStatus());
            if ("tablet".equals(d.getDeviceName())) assertEquals(DSSDevice.DSSDeviceStatus.ApproveRequired, d.getStatus());
        }
    }

    @Test
    public void aKeyPairIsPickedByItsCertificateId() throws Exception {
        startSdk();
        DSSUser user = registerAndStore();
        DSSCertificate certificate = deviceCertificate(user);
        KeyInfo picked = null;
        for (KeyInfo k : DSSKeysManagerNonQual.getKeysForUser(user)) {
            // A key pair is matched to the device certificate by certificate id, and its request
            // id must then agree too.
            if (certificate.getCertificateId().equals(k.getCertificateId())) picked = k;
        }
        assertNotNull(picked);
        assertEquals(certificate.getRequestId(), picked.getRequestId());
    }

    /** An app's source: a local container under the PIN that the app asked its user for. */
    private static final class AppPinSource implements KeysSource, KeysSourcePinAccessible {
        /**
         * Marks the source as a local PIN container. getPin supplies its PIN with no prompt.
         */
        @NonNull @Override public KeysSourceIdentifier getIdentifier() { return KeysSourceIdentifier.localPin; }
        @NonNull @Override public String getPin() { return "App-pin-1"; }
    }

    @Test
    public void aKeyPairKeepsTheSourceItWasMadeIn() throws Exception {
        startSdk();
        DSSUser user = registerAndStore();
        AtomicReference<Object> made = new AtomicReference<>();
        // The KeyInfo starts with only the user id. On success the callback stores the KeyInfo the
        // SDK returns, otherwise the error.
        DSSKeysManagerNonQual.createKeyPair(user, new KeyInfo(user.getDSSUserId()), new AppPinSource(),
                new DSSKeyInfoCallback() {
                    @Override public void success(@NonNull DSSUser u, @NonNull KeyInfo k) { made.set(k); }
                    @Override public void error(@NonNull DSSError e) { made.set(e); }
                });
        // On failure the message carries whatever await returned, such as the error.
        assertTrue("key pair: " + await(made), made.get() instanceof KeyInfo);
        // Reads the first key of the user, expecting it to be the one just made.
        assertEquals(KeysSourceIdentifier.localPin, DSSKeysManagerNonQual.getKeysForUser(user).get(0).getKeysSourceIdentifier());
    }

    @Test
    public void anAppReplacesAFragmentLayout() {
        // The layout ids are shared SDK state, so the old id is saved and restored in the finally
        // block even if an assertion fails.
        FragmentLayoutIds fragments = MyDss.getLayoutsMapper().getFragments();
        int own = fragments.getCreatePasswordFragmentLayoutId();
        fragments.setCreatePasswordFragmentLayoutId(R.layout.dsssdk_fragment_credentials);
        try {
            assertEquals(R.layout.dsssdk_fragment_credentials, fragments.getCreatePasswordFragmentLayoutId());
            assertTrue(MyDss.getLayoutsMapper().isCustomLayout());
        } finally {
            fragments.setCreatePasswordFragmentLayoutId(own);
        }
    }

    @Test
    public void theSdkStartsItsScreensFromTheContextItIsBoundTo() throws Exception {
        startSdk();
        List<Intent> started = new ArrayList<>();
        // Records intents instead of starting them, so the test can count what the SDK launches.
        Context application = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public void startActivity(Intent intent) { started.add(intent); }
        };
        // The bound context is not the recording one, but its getApplicationContext returns it. A
        // recorded intent therefore shows that screens start from the application context of the
        // bound context.
        MyDss.setContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public Context getApplicationContext() { return application; }
        });
        // Any call that opens an SDK screen serves here. Its results are ignored, and only the
        // launch is checked.
        DSSCertificatesManager.readExternalCertificates(null, new DSSExternalCertificatesCallback() {
            @Override public void success(@NonNull DSSCertificate[] c) { }
            @Override public void error(@NonNull DSSError e) { }
            @Override public void error(@NonNull DSSNetworkError e) { }
        });
        idleUntil(() -> !started.isEmpty());
        // Exactly one screen is started for the call.
        assertEquals(1, started.size());
    }

    @Test
    public void anActivatedKinitCodeIsCorrect() throws Exception {
        startSdk();
        // The server creates a user and a kinit QR payload for it, and analyzeQR parses that
        // payload into a kinit code.
        DSSQRCodeKinit scanned = (DSSQRCodeKinit) MyDss.analyzeQR(server.createKinit(server.createUser("kinit"), true));
        AtomicReference<Object> activated = new AtomicReference<>();
        // The activation code is the one the server issued for the scanned code's kid.
        MyDss.activate(scanned, server.activationCode(scanned.getKid()), new DSSQRCodeCallback() {
            @Override public void success(@NonNull DSSQRCodeKinit code) { activated.set(code); }
            @Override public void error(@NonNull DSSError e) { activated.set(e); }
        });
        // Read right after activate returns, without await, so the test expects the callback to
        // have run by then.
        assertTrue("activate: " + activated.get(), activated.get() instanceof DSSQRCodeKinit);
        assertTrue(((DSSQRCodeKinit) activated.get()).isActivated());
        assertTrue(((DSSQRCodeKinit) activated.get()).isCorrect());
    }
}
