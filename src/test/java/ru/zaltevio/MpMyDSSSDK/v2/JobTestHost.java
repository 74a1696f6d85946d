/*
 * Base class for the SDK tests under Robolectric. startSdk installs the keystore provider, starts
 * a local server, creates the app's content providers and initializes the SDK, answering its
 * security warnings dialog. Helpers then register users, make certificates and keys, and wrap each
 * SDK callback so its result or error lands in an AtomicReference. idleUntil and await run the
 * main looper until such a reference is set, with a 20-second cap, so results the SDK posts to the
 * main looper can arrive. Helpers that use the server need startSdk first, and tearDown destroys
 * the SDK and closes the server after each test.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import androidkeystore.AndroidKeyStoreProvider;
import dssserver.DssServer;
import ru.rutoken.rtpcsc.RtPcsc;
import ru.zaltevio.MpMyDSSSDK.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSCertificateNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSCertificatesNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignCertificateRequestCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignResultNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

/** The host's part of the job tests: the keystore, the stand-in server and the SDK's start. */
public abstract class JobTestHost {

    /**
     * Set only by startSdk; it stays null in tests that never call it, which tearDown allows for.
     */
    protected DssServer server;

    /** Installs the keystore, starts the stand-in server and initializes the SDK, answering the warnings screen. */
    protected void startSdk() throws Exception {
        // Installed before MyDss.initialize, so the keystore provider is present when the SDK
        // starts.
        AndroidKeyStoreProvider.install();
        server = DssServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the providers of the app's merged manifest when the app starts; Robolectric leaves them out.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            // Creates each provider with its ProviderInfo; Class.forName throws if a listed
            // provider class is not on the test classpath.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        AtomicReference<Object> init = new AtomicReference<>();
        MyDss.initialize(true, app, MyDss.RootCertificateType.Development, 15, new MyDss.InitializationCallback() {
            @Override public void success() { init.set("success"); }
            @Override public void error(@NonNull DSSError error) { init.set(error); }
            @Override public void onAppearanceReady(@NonNull Appearance appearance) { }
        });
        AtomicReference<Intent> warning = new AtomicReference<>();
        // getNextStartedActivity hands each intent out once, so the first one is kept; the wait
        // also ends if init finishes without showing the screen, and the assert below then names
        // the cause.
        idleUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) warning.set(next);
            return warning.get() != null || init.get() != null;
        });
        assertNotNull("no security warnings screen", warning.get());
        // setup() drives the activity through create, start and resume, which shows the warnings
        // dialog.
        ActivityController<__ui_activities_DSSSecurityWarningsActivity> warnings = Robolectric.buildActivity(
                __ui_activities_DSSSecurityWarningsActivity.class, warning.get()).setup();
        FragmentActivity activity = warnings.get();
        // The dialog fragment is added asynchronously; only once it exists can its yes button be
        // clicked to let initialization go on.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog_security_warning_fragment_tag") != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_security_warning_fragment_tag"))
                .requireDialog().findViewById(R.id.dsssdk_button_yes).performClick();
        // Clicking yes lets initialization go on; only the string "success" counts as a passed
        // start.
        idleUntil(() -> init.get() != null);
        assertEquals("success", init.get());
        // Android stops and destroys the screen that has finished.
        if (activity.isFinishing()) warnings.pause().stop().destroy();
    }

    /** Registers a user on the stand-in server and stores it under "name" with a password, so it is Active and unlocked. */
    protected DSSUser registerAndStore() throws InterruptedException {
        AtomicReference<Object> reg = new AtomicReference<>();
        // Registers against this test's server under the device name "device"; the returned user
        // is then stored, and the stored one is returned, not the registered one.
        DSSUsersManagerNonQual.createDSSUser(null, null, server.baseUrl(), "device", null, userCallback(reg));
        idleUntil(() -> reg.get() != null);
        assertTrue("registration: " + reg.get(), reg.get() instanceof DSSUser);
        AtomicReference<Object> stored = new AtomicReference<>();
        DSSUsersManagerNonQual.store((DSSUser) reg.get(), "name", "Passw0rd!", userCallback(stored));
        idleUntil(() -> stored.get() != null);
        assertTrue("store: " + stored.get(), stored.get() instanceof DSSUser);
        return (DSSUser) stored.get();
    }

    /** The user's certificates and requests on the server. */
    protected static DSSCertificate[] certificates(DSSUser user) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSCertificatesManager.listCertificates(user, new DSSCertificatesNetworkCallback() {
            @Override public void success(@NonNull DSSCertificate[] c) { out.set(c); }
            @Override public void error(@NonNull DSSNetworkError e) { out.set(e); }
        });
        // The message argument runs await(out) first, so the type check sees the arrived result;
        // the same pattern recurs below.
        assertTrue("list: " + await(out), out.get() instanceof DSSCertificate[]);
        return (DSSCertificate[]) out.get();
    }

    /** The user's devices on the server; byKid: the one of the user's key only. */
    protected static DSSDevice[] devices(DSSUser user, boolean byKid) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        DSSDevicesNetworkCallback cb = new DSSDevicesNetworkCallback() {
            @Override public void success(@NonNull DSSDevice[] devices) { out.set(devices); }
            @Override public void error(@NonNull DSSNetworkError e) { out.set(e); }
        };
        // byKid picks listDevicesByKid; otherwise every device of the user is listed.
        if (byKid) DSSDevicesManager.listDevicesByKid(user, cb);
        else DSSDevicesManager.listDevices(user, cb);
        assertTrue("devices: " + await(out), out.get() instanceof DSSDevice[]);
        return (DSSDevice[]) out.get();
    }

    /** Another device of the user, registered and stored under the name; it waits for approval. */
    protected DSSUser waitingDevice(DSSUser of, String deviceName, String name) throws InterruptedException {
        AtomicReference<Object> reg = new AtomicReference<>();
        // The existing user's id ties the new device to that user, so it waits for approval from
        // it.
        DSSUsersManagerNonQual.createDSSUserWithApproval(null, null, server.baseUrl(), deviceName, null,
                of.getDSSUserId(), userCallback(reg));
        assertTrue("registration: " + await(reg), reg.get() instanceof DSSUser);
        AtomicReference<Object> stored = new AtomicReference<>();
        DSSUsersManagerNonQual.store((DSSUser) reg.get(), name, "Passw0rd!", userCallback(stored));
        assertTrue("store: " + await(stored), stored.get() instanceof DSSUser);
        return (DSSUser) stored.get();
    }

    /** A certificate made on the server for the user; a client one waits for a request signed on the device. */
    protected static DSSCertificate createCertificate(DSSUser user, boolean isClient) throws InterruptedException {
        return createCertificate(user, isClient, Collections.singletonMap("CN", "Tester"));
    }

    /** As above, for the subject dn given. */
    protected static DSSCertificate createCertificate(DSSUser user, boolean isClient, Map<String, String> dn) throws InterruptedException {
        AtomicReference<Object> created = new AtomicReference<>();
        // A client certificate stays incomplete until deviceCertificate signs its request on the
        // device.
        DSSCertificatesManager.createCertificate(user, 1, "user", dn, isClient,
                new DSSCertificateNetworkCallback() {
                    @Override public void success(@NonNull DSSCertificate c) { created.set(c); }
                    @Override public void error(@NonNull DSSNetworkError e) { created.set(e); }
                });
        idleUntil(() -> created.get() != null);
        assertTrue("create: " + created.get(), created.get() instanceof DSSCertificate);
        return (DSSCertificate) created.get();
    }

    /**
     * Both error overloads write to the same reference; callers tell a DSSError from a
     * DSSNetworkError by type, as signingErrors does.
     */
    protected static DSSSignResultNetworkCallback signed(AtomicReference<Object> out) {
        return new DSSSignResultNetworkCallback() {
            @Override public void success(@NonNull DSSOperationsManager.SignResults[] results) { out.set(results); }
            @Override public void error(@NonNull DSSError error) { out.set(error); }
            @Override public void error(@NonNull DSSNetworkError error) { out.set(error); }
        };
    }

    /**
     * success and error both deliver the ApproveRequest, so await gets it either way and callers
     * read getOfflineError.
     */
    protected static DSSApproveRequestNetworkCallback approve(AtomicReference<Object> out) {
        return new DSSApproveRequestNetworkCallback() {
            @Override public void success(@NonNull DSSOperationsManager.ApproveRequest r) { out.set(r); }
            @Override public void error(@NonNull DSSOperationsManager.ApproveRequest r) { out.set(r); }
        };
    }

    /** A certificate whose key pair is made, bound and installed on the device. */
    protected static DSSCertificate deviceCertificate(DSSUser user) throws InterruptedException {
        // A client certificate first, so the server waits for a request signed with a key made on
        // the device.
        DSSCertificate created = createCertificate(user, true);

        AtomicReference<Object> key = new AtomicReference<>();
        DSSKeysManagerNonQual.createKeyPair(user, new DSSKeyInfoCallback() {
            @Override public void success(@NonNull DSSUser u, @NonNull KeyInfo k) { key.set(k); }
            @Override public void error(@NonNull DSSError e) { key.set(e); }
        });
        idleUntil(() -> key.get() != null);
        assertTrue("key pair: " + key.get(), key.get() instanceof KeyInfo);

        AtomicReference<Object> signed = new AtomicReference<>();
        // Signs the certificate request with the new key; the certificate passed to the callback
        // is the one returned, not the one created.
        DSSCertificatesManager.signCertificateRequest(user, created, (KeyInfo) key.get(),
                new KeysSourceLocalGeneric(), new DSSSignCertificateRequestCallback() {
                    @Override public void success(@NonNull DSSUser u, @NonNull DSSCertificate c, @NonNull KeysSource s) { signed.set(c); }
                    @Override public void error(@NonNull DSSError e, KeysSource s) { signed.set(e); }
                    @Override public void error(@NonNull DSSNetworkError e, KeysSource s) { signed.set(e); }
                });
        idleUntil(() -> signed.get() != null);
        assertTrue("sign request: " + signed.get(), signed.get() instanceof DSSCertificate);

        AtomicReference<Object> installed = new AtomicReference<>();
        // Installs the signed certificate into the user; only the certificate is returned, not the
        // user from this callback.
        DSSCertificatesManager.installCertificate(user, (DSSCertificate) signed.get(), userCallback(installed));
        idleUntil(() -> installed.get() != null);
        assertTrue("install: " + installed.get(), installed.get() instanceof DSSUser);
        return (DSSCertificate) signed.get();
    }

    /** The stand-in card reader: NFC on, the reader's companion app installed (the NFC screens require both). */
    protected static void installCardReader() {
        Application app = RuntimeEnvironment.getApplication();
        // The reader library gets the app context before the NFC feature, the adapter and the
        // companion package are set up.
        RtPcsc.setAppContext(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // A package record with its NFC permission, installed into the shadow package manager so
        // the SDK finds the companion app.
        PackageInfo rutoken = new PackageInfo();
        rutoken.packageName = "ru.rutoken";
        rutoken.versionCode = 86;
        rutoken.requestedPermissions = new String[] {"android.permission.NFC"};
        shadowOf(app.getPackageManager()).installPackage(rutoken);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, also a failed one, so the next test starts the SDK afresh.
        MyDss.destroy();
        // The layouts mapper outlives the SDK: a test that replaced a layout leaves the next one the SDK's own look.
        MyDss.getLayoutsMapper().setLayoutsChanged(false);
        // server is null when startSdk never ran or failed before starting it.
        if (server != null) server.close();
    }

    /**
     * Puts the user or either kind of error into the reference; callers check the type.
     */
    protected static DSSUserCallback userCallback(AtomicReference<Object> out) {
        return new DSSUserCallback() {
            @Override public void success(@NonNull DSSUser u) { out.set(u); }
            @Override public void error(@NonNull DSSError e) { out.set(e); }
            @Override public void error(@NonNull DSSNetworkError e) { out.set(e); }
        };
    }

    /** The Intent of the screen that the SDK has just started. */
    protected static Intent startedIntent() throws InterruptedException {
        // Consumes the intent, so a second call waits for the next screen.
        AtomicReference<Intent> screen = new AtomicReference<>();
        idleUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) screen.set(next);
            return screen.get() != null;
        });
        assertNotNull("no screen started", screen.get());
        return screen.get();
    }

    /** Taps the back icon of the screen's toolbar (its navigation button). */
    protected static void tapBackIcon(Fragment screen) {
        // Clicks every ImageButton child of the toolbar; the navigation button is one, and if none
        // is present nothing is clicked.
        Toolbar toolbar = screen.requireView().findViewById(R.id.dsssdk_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
    }

    /** Runs the main looper until the SDK's threads have posted what the test waits for. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The loop gives up after 20 seconds without failing; callers assert on the condition
        // afterwards.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs tasks already posted to the main looper; the 20 ms sleep lets the SDK's threads
            // post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the condition holds, so tasks posted alongside the result still run
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the callback's result. */
    protected static Object await(AtomicReference<Object> out) throws InterruptedException {
        idleUntil(() -> out.get() != null);
        // Fails here only when the 20-second wait ran out with nothing set.
        assertNotNull("no result", out.get());
        return out.get();
    }

    /** The user's operation of the id, as the operations list gives it. */
    protected static DSSOperation operation(DSSUser user, String id) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        // Passing the id (with null before it) narrows the list, which must hold exactly one
        // operation.
        DSSOperationsManager.getOperationsList(user, null, id, new DSSOperationsNetworkCallback() {
            @Override public void success(@NonNull DSSOperation[] operations) { out.set(operations); }
            @Override public void error(@NonNull DSSNetworkError error) { out.set(error); }
        });
        idleUntil(() -> out.get() != null);
        assertTrue("list: " + out.get(), out.get() instanceof DSSOperation[]);
        assertEquals(1, ((DSSOperation[]) out.get()).length);
        return ((DSSOperation[]) out.get())[0];
    }

    /** Signs a hash with the container under the PIN; the signature, or null when the container won't open. */
    protected static byte[] sign(KeyInfo keyInfo, String pin) {
        // openContainer fills both handles; any nonzero return means the container did not open,
        // and null is returned.
        long[] handles = new long[2];
        if (DSSNativeLibraryWrapper.openContainer(keyInfo.containerName, keyInfo.providerType, keyInfo.providerName,
                pin, handles) != 0) return null;
        try {
            // A fixed 32-byte buffer is signed; callers use only whether a signature comes back.
            byte[] hash = new byte[32];
            return DSSNativeLibraryWrapper.sign(keyInfo.providerType, handles[0], true, hash, hash.length, new int[1]);
        } finally {
            // Closes the container with both handles even if sign throws.
            DSSNativeLibraryWrapper.closeContainer(handles[0], handles[1]);
        }
    }
}
