/*
 * Exercises the SDK's key-pair and certificate flows under Robolectric, against a test server
 * reached through server.baseUrl(). Each asynchronous SDK call is wrapped in a helper that puts
 * the callback outcome into an AtomicReference: the result object on success, or the error object
 * on failure. idleUntil then waits until that reference is set, so every test asserts on a single
 * Object with an instanceof or type check. setUp prepares card access, starts the SDK and
 * registers a stored user, and every helper shares that user field. The tests follow the
 * lifecycle: create a key pair, request a certificate, sign it, install it, then archive, import,
 * hold, revoke or delete.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.rutoken.rtpcsc.RtPcsc;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDeletePfxCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSExportPfxCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSImportPfxCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignCertificateRequestCallback;

@RunWith(RobolectricTestRunner.class)
public class KeysAndCertificatesTest extends JobTestHost {

    private DSSUser user;

    @Before
    public void setUp() throws Exception {
        // The PC/SC layer gets the Robolectric application as its context ahead of startSdk, so
        // the card-backed key sources used below are set up before any SDK call.
        RtPcsc.setAppContext(RuntimeEnvironment.getApplication());
        startSdk();

        // A new registered and stored user is made before each test, and all helpers below act on
        // this field.
        user = registerAndStore();
    }

    /**
     * Returns the KeyInfo on success or the DSSError on failure, so callers tell the two apart
     * with instanceof. A null keyInfo picks the overload that takes neither KeyInfo nor
     * KeysSource, and source is then ignored.
     */
    private Object createKeyPair(KeyInfo keyInfo, KeysSource source) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSKeyInfoCallback cb = new DSSKeyInfoCallback() {
            @Override public void success(@NonNull DSSUser u, @NonNull KeyInfo k) { out.set(k); }
            @Override public void error(@NonNull DSSError e) { out.set(e); }
        };
        if (keyInfo == null) DSSKeysManagerNonQual.createKeyPair(user, cb);
        else DSSKeysManagerNonQual.createKeyPair(user, keyInfo, source, cb);
        // Both callback branches store a non-null value, so this wait ends on either outcome.
        idleUntil(() -> out.get() != null);
        return out.get();
    }

    /**
     * Searches certificates(user) linearly by id. It returns null when nothing matches, which the
     * deletion test relies on.
     */
    private DSSCertificate listed(String id) throws InterruptedException {
        for (DSSCertificate c : certificates(user)) if (id.equals(c.id)) return c;
        return null;
    }

    /**
     * For calls that report through DSSNetworkCallback. Success is stored as the string "success",
     * so tests compare with assertEquals("success", ...), and a failure stores the DSSNetworkError
     * itself.
     */
    private static Object await(java.util.function.Consumer<DSSNetworkCallback> call) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        call.accept(new DSSNetworkCallback() {
            @Override public void success() { out.set("success"); }
            @Override public void error(@NonNull DSSNetworkError e) { out.set(e); }
        });
        idleUntil(() -> out.get() != null);
        return out.get();
    }

    /**
     * The result is a DSSCertificate, DSSError or DSSNetworkError, since either error overload
     * stores its error. The KeysSource handed back to the callback is ignored.
     */
    private Object signRequest(DSSCertificate request, KeyInfo keyInfo, KeysSource source) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSCertificatesManager.signCertificateRequest(user, request, keyInfo, source, new DSSSignCertificateRequestCallback() {
            @Override public void success(@NonNull DSSUser u, @NonNull DSSCertificate c, @NonNull KeysSource s) { out.set(c); }
            @Override public void error(@NonNull DSSError e, KeysSource s) { out.set(e); }
            @Override public void error(@NonNull DSSNetworkError e, KeysSource s) { out.set(e); }
        });
        idleUntil(() -> out.get() != null);
        return out.get();
    }

    @Test
    public void keyPairsAreCreatedListedAndDeleted() throws Exception {
        // With null, null the key pair is made through the short overload. It must then show up
        // both in listKeys() and in the user's own keys.
        Object plain = createKeyPair(null, null);
        assertTrue("create: " + plain, plain instanceof KeyInfo);
        KeyInfo local = (KeyInfo) plain;
        assertTrue(DSSKeysManagerNonQual.listKeys().contains(local));
        assertTrue(DSSKeysManagerNonQual.getKeysForUser(user).contains(local));
        // When no source is given, the user's keys source resolves to localGeneric.
        assertEquals(KeysSourceIdentifier.localGeneric, DSSKeysManagerNonQual.getKeysSourceIdentifier(user, null));

        // A card source with PIN "12345678" and a PUK set. keyPairOnCardErrors covers the same
        // card with no PUK.
        KeysSourceRutokenNFC nfc = new KeysSourceRutokenNFC("12345678");
        nfc.setPuk("87654321");
        Object card = createKeyPair(new KeyInfo(user.dssUserId), nfc);
        assertTrue("create on card: " + card, card instanceof KeyInfo);
        // Two key pairs: the local one and the one on the card.
        assertEquals(2, DSSKeysManagerNonQual.getKeysForUser(user).size());

        // The first delete returns type 0. Repeating it on the same KeyInfo returns 37, so
        // deleting a pair that is already gone is reported rather than ignored.
        assertEquals(0, DSSKeysManagerNonQual.deleteKeyPair(local).getType());
        assertEquals(37, DSSKeysManagerNonQual.deleteKeyPair(local).getType());
    }

    @Test
    public void keyPairOnCardErrors() throws Exception {
        // A card whose PUK was never set needs one with the first key: error 51.
        Object got = createKeyPair(new KeyInfo(user.dssUserId), new KeysSourceRutokenNFC("12345678"));
        assertEquals("create: " + got, 51, ((DSSError) got).getType());
        // A wrong PIN: error 5.
        KeysSourceRutokenNFC wrongPin = new KeysSourceRutokenNFC("00000000");
        wrongPin.setPuk("87654321");
        got = createKeyPair(new KeyInfo(user.dssUserId), wrongPin);
        assertEquals("create: " + got, 5, ((DSSError) got).getType());
        // Neither failed attempt leaves a key pair for the user.
        assertTrue(DSSKeysManagerNonQual.getKeysForUser(user).isEmpty());
    }

    @Test
    public void certificateWithServerKeyIsIssuedAndListed() throws Exception {
        // false asks for a server-held key, so the certificate is active at once, keysOnDevice is
        // false, and it counts as accessible here without any local key.
        DSSCertificate crt = createCertificate(user, false);
        assertEquals(DSSCertificate.State.active, crt.state);
        assertFalse(crt.keysOnDevice);
        assertNotNull(listed(crt.id));
        assertTrue(DSSCertificatesManager.isCertificateAccessibleOnThisDevice(user, crt));
    }

    @Test
    public void certificateWithDeviceKeyIsSignedIssuedAndInstalled() throws Exception {
        // true asks for a device key, so the result is a request in sign_wait, and it is not
        // accessible until it is signed and installed.
        DSSCertificate request = createCertificate(user, true);
        assertEquals(DSSCertificate.State.sign_wait, request.state);
        assertTrue(request.keysOnDevice);
        assertFalse(DSSCertificatesManager.isCertificateAccessibleOnThisDevice(user, request));

        // No key pair bound to the request yet: error 35.
        AtomicReference<Object> early = new AtomicReference<>();
        DSSCertificatesManager.installCertificate(user, request, userCallback(early));
        idleUntil(() -> early.get() != null);
        assertEquals(35, ((DSSError) early.get()).getType());

        // A key pair that another user of this device holds is refused: error 34.
        AtomicReference<Object> other = new AtomicReference<>(), foreign = new AtomicReference<>();
        // A second user is registered with the same server and stored under another name, so this
        // device holds keys for two users.
        DSSUsersManagerNonQual.createDSSUser(null, null, server.baseUrl(), "device", null, userCallback(other));
        idleUntil(() -> other.get() != null);
        DSSUser otherUser = (DSSUser) other.get();
        // Cleared so that the next idleUntil waits for store's own callback, instead of returning
        // at once on the registration result.
        other.set(null);
        DSSUsersManagerNonQual.store(otherUser, "other", "Passw0rd!", userCallback(other));
        idleUntil(() -> other.get() != null);
        DSSKeysManagerNonQual.createKeyPair(otherUser, new DSSKeyInfoCallback() {
            @Override public void success(@NonNull DSSUser u, @NonNull KeyInfo k) { foreign.set(k); }
            @Override public void error(@NonNull DSSError e) { foreign.set(e); }
        });
        idleUntil(() -> foreign.get() != null);
        // The other user's key is cast without a check; if its creation had failed, the
        // ClassCastException fails the test here.
        Object got = signRequest(request, (KeyInfo) foreign.get(), new KeysSourceLocalGeneric());
        assertEquals("sign with another user's key: " + got, 34, ((DSSError) got).getType());

        // This user's own local key is accepted. Signing returns an active certificate carrying
        // the same requestId, but signing does not install it.
        KeyInfo keyInfo = (KeyInfo) createKeyPair(null, null);
        got = signRequest(request, keyInfo, new KeysSourceLocalGeneric());
        assertTrue("sign: " + got, got instanceof DSSCertificate);
        DSSCertificate crt = (DSSCertificate) got;
        assertEquals(DSSCertificate.State.active, crt.state);
        assertEquals(request.requestId, crt.requestId);
        assertFalse(DSSCertificatesManager.isCertificateInstalled(user, crt));

        AtomicReference<Object> installed = new AtomicReference<>();
        // Installing is a separate step. Only after it succeeds do isCertificateInstalled and
        // isCertificateAccessibleOnThisDevice turn true.
        DSSCertificatesManager.installCertificate(user, crt, userCallback(installed));
        idleUntil(() -> installed.get() != null);
        assertTrue("install: " + installed.get(), installed.get() instanceof DSSUser);
        assertTrue(DSSCertificatesManager.isCertificateInstalled(user, crt));
        assertTrue(DSSCertificatesManager.isCertificateAccessibleOnThisDevice(user, crt));
        // get(0) is the one key pair made for this user above, and installing writes the
        // certificate's certificateId onto it.
        assertEquals(crt.certificateId, DSSKeysManagerNonQual.getKeysForUser(user).get(0).certificateId);
    }

    @Test
    public void commonScreenMakesLocalKeyPairAndSignsRequest() throws Exception {
        DSSCertificate request = createCertificate(user, true);
        AtomicReference<Object> out = new AtomicReference<>();
        // This overload takes a KeysSourceIdentifier instead of a KeyInfo, so no key pair exists
        // yet. The callback fires only after the common activity is built from startedIntent and
        // finishes the flow.
        DSSCertificatesManager.signCertificateRequest(user, request, KeysSourceIdentifier.localGeneric,
                new DSSSignCertificateRequestCallback() {
                    @Override public void success(@NonNull DSSUser u, @NonNull DSSCertificate c, @NonNull KeysSource s) { out.set(c); }
                    @Override public void error(@NonNull DSSError e, KeysSource s) { out.set(e); }
                    @Override public void error(@NonNull DSSNetworkError e, KeysSource s) { out.set(e); }
                });
        Intent screen = startedIntent();
        Robolectric.buildActivity(__ui_activities_DSSCommonActivity.class, screen).setup();
        idleUntil(() -> out.get() != null);
        assertTrue("sign: " + out.get(), out.get() instanceof DSSCertificate);
        // The key pair created through the screen is bound to the request's requestId.
        assertEquals(request.requestId, DSSKeysManagerNonQual.getKeysForUser(user).get(0).requestId);
        assertTrue(DSSCertificatesManager.isCertificateAccessibleOnThisDevice(user, (DSSCertificate) out.get()));
    }

    /** A certificate issued for a request signed with keyInfo's key, installed into its container. */
    private DSSCertificate installedDeviceCertificate(KeyInfo keyInfo) throws InterruptedException {
        // Fails the test on any sign or install error. It then returns the certificate as re-read
        // from certificates(user), so later checks see its listed flags.
        Object got = signRequest(createCertificate(user, true), keyInfo, new KeysSourceLocalGeneric());
        assertTrue("sign: " + got, got instanceof DSSCertificate);
        AtomicReference<Object> installed = new AtomicReference<>();
        DSSCertificatesManager.installCertificate(user, (DSSCertificate) got, userCallback(installed));
        idleUntil(() -> installed.get() != null);
        assertTrue("install: " + installed.get(), installed.get() instanceof DSSUser);
        return listed(((DSSCertificate) got).id);
    }

    /**
     * A generic waiter: the caller's lambda wires out into whatever callback type the call needs.
     */
    private static Object pfx(java.util.function.Consumer<AtomicReference<Object>> call) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        call.accept(out);
        idleUntil(() -> out.get() != null);
        return out.get();
    }

    /**
     * Shared by both export tests. A DSSError and a DSSNetworkError are both stored, so a failure
     * of either kind ends the wait.
     */
    private static DSSExportPfxCallback exportCallback(AtomicReference<Object> ref) {
        return new DSSExportPfxCallback() {
            @Override public void success() { ref.set("success"); }
            @Override public void error(@NonNull DSSError e) { ref.set(e); }
            @Override public void error(@NonNull DSSNetworkError e) { ref.set(e); }
        };
    }

    @Test
    public void pfxIsArchivedImportedBackAndDeleted() throws Exception {
        KeyInfo keyInfo = (KeyInfo) createKeyPair(null, null);
        DSSCertificate crt = installedDeviceCertificate(keyInfo);
        // Export with the password "Pfx-pass" succeeds, and the listed copy is then marked
        // exported.
        assertEquals("success", pfx(out -> DSSCertificatesManager.exportPfx(user, crt, null, "Pfx-pass", exportCallback(out))));
        DSSCertificate archived = listed(crt.id);
        assertTrue(archived.exported);

        // The keys leave this device, as when the user moves to another one.
        assertEquals(0, DSSKeysManagerNonQual.deleteKeyPair(keyInfo).getType());
        // Both removals report success: the SDK's key record and StorageManager's key pair. After
        // them the archived certificate is reported as not accessible on this device.
        assertTrue(StorageManager.getInstance().deleteKeyPair(keyInfo));
        assertFalse(DSSCertificatesManager.isCertificateAccessibleOnThisDevice(user, archived));

        // Importing with the same password restores both the installed and the accessible state.
        assertEquals("success", pfx(out -> DSSCertificatesManager.importPfx(user, archived, null, "Pfx-pass",
                new DSSImportPfxCallback() {
                    @Override public void success() { out.set("success"); }
                    @Override public void error(@NonNull DSSError e) { out.set(e); }
                    @Override public void error(@NonNull DSSNetworkError e) { out.set(e); }
                })));
        assertTrue(DSSCertificatesManager.isCertificateInstalled(user, archived));
        assertTrue(DSSCertificatesManager.isCertificateAccessibleOnThisDevice(user, archived));
        KeyInfo imported = DSSKeysManagerNonQual.getKeysForUser(user).get(0);
        // The imported key must still sign with the default PIN derived from dssUserId; a null
        // signature fails the test.
        assertNotNull("imported key does not sign", sign(imported, KeyInfo.getDefaultPin(user.dssUserId)));

        assertEquals("success", pfx(out -> DSSCertificatesManager.deletePfx(user, archived,
                new DSSDeletePfxCallback() {
                    @Override public void success() { out.set("success"); }
                    @Override public void error(@NonNull DSSError e) { out.set(e); }
                    @Override public void error(@NonNull DSSNetworkError e) { out.set(e); }
                })));
        // After deletePfx, the listed certificate's exported flag is false again.
        assertFalse(listed(crt.id).exported);
    }

    @Test
    public void keyThatIsNotExportableGivesError47() throws Exception {
        KeyInfo keyInfo = new KeyInfo(user.dssUserId);
        // The key is created with exportable cleared. Export is later refused with error 47, and
        // the certificate is never marked exported.
        keyInfo.exportable = false;
        assertTrue(createKeyPair(keyInfo, new KeysSourceLocalGeneric()) instanceof KeyInfo);
        DSSCertificate crt = installedDeviceCertificate(keyInfo);
        Object got = pfx(out -> DSSCertificatesManager.exportPfx(user, crt, null, "Pfx-pass", exportCallback(out)));
        assertEquals("export: " + got, 47, ((DSSError) got).getType());
        assertFalse(listed(crt.id).exported);
    }

    @Test
    public void serverCertificateIsNamedDefaultHeldUnheldRevokedAndDeleted() throws Exception {
        DSSCertificate crt = createCertificate(user, false);
        String id = crt.certificateId;
        assertEquals("success", await(cb -> DSSCertificatesManager.setCertificateFriendlyName(user, id, "Mine", cb)));
        assertEquals("success", await(cb -> DSSCertificatesManager.setDefaultCertificate(user, id, cb)));

        // Unix time in seconds. The hold below runs for 3600 s, one hour from now.
        long now = System.currentTimeMillis() / 1000;
        // Each state change is checked on a fresh listing: active, then hold, then active again,
        // then revoked.
        assertEquals("success", await(cb -> DSSCertificatesManager.holdCertificate(user, id, now, now + 3600, cb)));
        assertEquals(DSSCertificate.State.hold, listed(crt.id).state);
        assertEquals("success", await(cb -> DSSCertificatesManager.unholdCertificate(user, id, cb)));
        assertEquals(DSSCertificate.State.active, listed(crt.id).state);
        assertEquals("success", await(cb -> DSSCertificatesManager.revokeCertificate(user, id,
                DSSCertificatesManager.RevokeReason.KeyCompromise, now, cb)));
        assertEquals(DSSCertificate.State.revoked, listed(crt.id).state);

        // After deletion, listed finds no certificate with this id.
        assertEquals("success", await(cb -> DSSCertificatesManager.deleteCertificate(user, id, null, cb)));
        assertEquals(null, listed(crt.id));
    }

    @Test
    public void refusedCertificateChangesGiveNetworkErrors() throws Exception {
        // A server-key certificate that is active, so asking to unhold it is refused.
        DSSCertificate crt = createCertificate(user, false);
        Object got = await(cb -> DSSCertificatesManager.unholdCertificate(user, crt.certificateId, cb));
        // The server refuses to unhold an active certificate (HTTP 400): network error 12.
        assertEquals("unhold active: " + got, 12, ((DSSNetworkError) got).getType());
        got = await(cb -> DSSCertificatesManager.deleteCertificate(user, "unknown", null, cb));
        // An unknown certificate (HTTP 404): network error 4.
        assertEquals("delete unknown: " + got, 4, ((DSSNetworkError) got).getType());
    }
}
