package ru.zaltevio.MpMyDSSSDK.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Set;

import ru.ZalteVio.JCP.tools.pref_store.AndroidPrefStore;
import ru.ZalteVio.ssl.util.TLSSettings;
import ru.zaltevio.MpMyDSSSDK.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSErrorHandler;

/**
 * Singleton which provides initialization and holds state of MyDSS SDK.
 */
final class MyDssCore extends CallbackInvoker implements LifecycleObserver {

    private static final String TAG = "MyDssCore";

    /**
     * Default request timeout of 15 s. destroy() restores this value, so a change made before it
     * does not survive re-initialization.
     */
    static int timeoutMillis = 15_000;
    static String downloadedDocsDir = "dss-downloaded-docs";
    static String docFileExtension = ".dbd";
    static String partFileSuffix = ".Part";

    /**
     * The static instance keeps appContext. initialize swaps an Activity for its application
     * context before storing it, and setContext always stores the application context.
     */
    @SuppressLint("StaticFieldLeak")  // NOPMD
    private static MyDssCore instance;
    private Context appContext;
    private String rootCertificateData;
    private Appearance appearance;
    private String deviceFingerprint;
    private TotpClock totpClock;

    /**
     * Stays empty unless storeSecurityState runs, which happens only in qualified mode.
     */
    private HashMap<String, String> spyApps = new HashMap<>();
    private boolean deviceRooted;
    private boolean antivirusInstalled;
    private boolean developerMode;

    /**
     * It checks internal state of MyDSS SDK, and completes initialization of all components.
     *
     * @param nonQual Is SDK initialized in qualified or non-qualified environment
     * @param context Context to initialize SDK in (should not be null).
     * @param rootCertificateType Root certificate which should be used to build TLS tunnel trust chain
     * @param callback Callback to be invoked upon initialization success or failure
     */
    static void initialize(final boolean nonQual, // NOPMD
                           final Context context,
                           final MyDss.RootCertificateType rootCertificateType,
                           final int logLevel,
                           final InitializationCallback callback) {
        Logger.setLogLevel(logLevel);
        Logger.info(TAG, "Initialization started in " + (nonQual ? "non-qualified" : "qualified") + " mode");
        Logger.info(TAG, "SDK version: 2.1.711-nfc");
        Logger.info(TAG, "Android SDK Version: " + Build.VERSION.SDK_INT);
        Logger.info(TAG, "Device name: " + Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL);
        try {
            // Error 24 is built without a context because none is available.
            if (context == null) {
                callback.error(new DSSError(24));
                return;
            }
            // A second call fails with error 28 while an instance exists. destroy() must run first
            // to allow re-initialization.
            if (instance != null) {    // SDK already initialized
                callback.error(new DSSError(context, 28));
                return;
            }

            final boolean activityContext = context instanceof Activity;
            // The Activity itself is kept only to show warnings. destroy() below resets component
            // singletons that an earlier failed attempt may have left, since failure paths only
            // null the instance.
            final Context applicationContext = activityContext ? context.getApplicationContext() : context;

            // Reset all previous data
            MyDssCore.destroy();

            /* Initialization started */
            /* Initialize SDK */
            instance = new MyDssCore(applicationContext);

            // Extract root certificates from raw resources
            Logger.info(TAG, "Extracting root certificates from raw resources");
            // Must succeed before CSP setup. It also sets developerMode, which later drives the
            // warnings and the TLS and revocation settings.
            if (!instance.loadRootCertificates(rootCertificateType)) {
                MyDssCore.instance = null;
                callback.error(new DSSError(context, 22));
                return;
            }

            // Initialize CSP providers
            Logger.info(TAG, "Initializing CSP providers");
            // The rest of initialization runs in this callback. initialize may return before
            // success or error is reported, and the outer catch does not cover that code.
            GostNetworkProvider.getInstance().initialize(applicationContext,
                    new GostNetworkProvider.TlsGostNetworkProviderCallback() {
                        @Override public void success() {
                            // Log for diagnostics
                            Logger.info(TAG, "Initializing CSP providers ok");

                            try {
                                // Load native libraries
                                if (!DSSNativeLibraryWrapper.loadLibraries()) {
                                    // Fail if they weren't loaded
                                    Logger.error(TAG, "Failed to load native libraries");
                                    MyDssCore.instance = null;
                                    callback.error(new DSSError(context, 39));
                                    return;
                                }

                                // A failure to set the native log level is tolerated. It is logged
                                // and initialization continues.
                                try {
                                    // Set log level in native code
                                    DSSNativeLibraryWrapper.setLogLevel(logLevel);
                                } catch (UnsatisfiedLinkError error) {
                                    Logger.info(TAG, "Failed to set log level for native code", error);
                                }

                                // Check that storage manager is available
                                boolean storageReady = StorageManager.getInstance().isAvailable();
                                if (!storageReady) {
                                    Logger.error(TAG, "Failed to initialize storage manager");
                                    MyDssCore.instance = null;
                                    callback.error(new DSSError(context, 6));
                                    return;
                                }

                                // Initialize TOTP clock and time sync manager
                                instance.totpClock = new TotpClock(applicationContext);
                                // Time sync results are only logged. No outcome stops
                                // initialization.
                                final TimeSyncManager timeSyncManager = new TimeSyncManager(instance.totpClock);
                                timeSyncManager.start(new TimeSyncManager.TimeSyncListener() {
                                    @Override public void onStarted() {
                                        Logger.debug(TAG, "Time synchronization manager started");
                                    }

                                    @Override public void onResult(final TimeSyncManager.TimeSyncResult result) {
                                        Logger.debug(TAG, "Time synchronization manager got result " + result);
                                        // The result may arrive after destroy() or a failed
                                        // initialization has cleared the instance or its clock.
                                        if (instance == null ||
                                            instance.totpClock == null) {
                                            Logger.error(TAG, "Lost TOTPClock instance");
                                            return;
                                        }
                                        switch (result) {
                                            case TIME_ALREADY_CORRECT:
                                                Logger.debug(TAG, "Time is correct" + instance.totpClock.getTime() + ", " + System.currentTimeMillis());
                                                break;
                                            case TIME_CORRECTED:
                                                Logger.info(TAG, "Time corrected from " + System.currentTimeMillis() + " to " + instance.totpClock.getTime());
                                                break;
                                            case ERROR_CONNECTIVITY_ISSUE:
                                                Logger.warn(TAG, "Time is not corrected due to connectivity issue, current values: " + instance.totpClock.getTime() + ", " + System.currentTimeMillis());
                                                break;
                                            case CANCELLED_BY_USER:
                                                Logger.debug(TAG, "Time correction has been cancelled by user");
                                                break;
                                            default:
                                                Logger.warn(TAG, "Unknown time correction result " + result);
                                                break;
                                        }
                                    }
                                });

                                // Initialize appearance of UI components
                                Logger.debug(TAG, "Initializing default appearance");
                                // The default appearance is handed to the host before success is
                                // reported, so the host can adjust it first.
                                instance.appearance = Appearance.makeDefault(applicationContext);
                                // Notify host application with default appearance instance so it can correct it
                                callback.onAppearanceReady(instance.appearance);

                                // Register lifecycle observer
                                Logger.debug(TAG, "Registering app lifecycle observer");
                                // Enables startApp and stopApp, which prune and save handles on
                                // foreground and background.
                                ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);

                                // Check if device has root access or antivirus and detect all apps from blacklist
                                // Do this only in qualified mode
                                if (!nonQual) {
                                    Logger.debug(TAG, "Checking for root access, antivirus and apps from black list");
                                    // In non-qualified mode the security fields keep their
                                    // defaults (false, empty map) and the stored preferences are
                                    // left untouched.
                                    instance.storeSecurityState();
                                }

                                // Should user be offered to continue even if device is rooted/has antivirus/has spy apps?
                                Logger.debug(TAG, "Checking if security warnings will be shown");
                                // activity is null when a non-Activity context was passed. The
                                // coordinator receives it as is.
                                instance.checkSecurityWarnings((activityContext ? (Activity) context : null), nonQual, callback);
                            } catch (Exception exception) {
                                // Any failure here drops the instance, so a later initialize is
                                // not rejected with error 28.
                                Logger.error(TAG, "Caught exception while initializing MyDSS SDK: ", exception);
                                MyDssCore.instance = null;
                                callback.error(new DSSError(context, 26));
                            }
                        }

                        @Override public void error(@NonNull final DSSError error) {
                            // The provider's error is replaced by code 25 with the provider's last
                            // error description appended.
                            MyDssCore.instance = null;
                            callback.error(new DSSError(25,
                                    context.getString(R.string.dsssdk_internal_error_initializing_csp) + ":\n" +
                                            GostNetworkProvider.getInstance().getErrorMessage()));
                        }
                    });

        } catch (Exception exception) {
            // Covers only the synchronous part before the provider callback.
            Logger.error(TAG, "Caught exception while initializing MyDSS SDK: ", exception);
            MyDssCore.instance = null;
            callback.error(new DSSError(context, 26));
        }
    }

    /**
     * Reads root certificate from raw resources of application.
     *
     * @return True if read is success, false otherwise.
     */
    private boolean loadRootCertificates(final MyDss.RootCertificateType rootCertificateType) {
        // Erase previous root certificate
        rootCertificateData = null;

        // rootCertificateData was cleared above, so every false return leaves it null.
        // developerMode changes only on success.
        if (rootCertificateType == null) {
            return false;
        }

        // Get identifier for resource with root certificate
        @SuppressLint("DiscouragedApi")
        final int identifier = appContext.getResources().getIdentifier(
                rootCertificateType.getRawResourceName(), "raw", appContext.getPackageName());

        // Fail if no such resource exists
        if (identifier == 0) {
            // getIdentifier returns 0 when no raw resource with the type's name exists in the
            // package.
            Logger.warn(TAG, "No resource ID extracted for root certificate of type " + rootCertificateType);
            return false;
        }

        // Actually load root certificate
        try (InputStream inputStream = appContext.getResources().openRawResource(identifier)) {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            // Decoded with the platform default charset. The certificate is kept as text.
            rootCertificateData = new String(buffer);
            // Set developer mode flag if we're in development
            developerMode = (rootCertificateType == MyDss.RootCertificateType.Development);
            return true;
        } catch (Exception exception) {
            Logger.error(TAG, "Cannot read content of raw resource for certificate of type " + rootCertificateType, exception);
        }
        return false;
    }

    // Constructor for singleton
    MyDssCore(@NonNull final Context applicationContext) {
        this.appContext = applicationContext;
    }

    protected interface InitializationCallback extends DSSErrorHandler {

        void success();

        @Override
        void error(@NonNull DSSError error);

        void onAppearanceReady(@NonNull Appearance appearance);
    }

    /**
     * Stores information about device security state into shared preferences.
     */
    private void storeSecurityState() {
        // Detect root, antivirus and blacklisted apps
        deviceRooted = SecurityChecker.isRooted();
        spyApps = SecurityChecker.findBlacklistedApps();
        antivirusInstalled = SecurityChecker.hasAntivirus();

        SharedPreferences sharedPref =
                appContext.getSharedPreferences("p1c2o3n4t5r6o7l8",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Compare shared preferences with current values
        boolean savedStateOfRoot = sharedPref.getBoolean("is_rooted", deviceRooted);
        // Defaults equal the current values, so on first run nothing counts as changed. Example:
        // device rooted, no stored is_rooted, so saved=true equals current and root_do_not_ask is
        // not reset.
        boolean savedStateOfAntivirus = sharedPref.getBoolean("antivirus_is_installed", antivirusInstalled);
        Set<String> savedStateOfSpyApps = sharedPref.getStringSet("spy_apps", spyApps.keySet());

        // Reset "do not ask" flags of checks whose state has changed
        if (savedStateOfRoot != deviceRooted) {
            editor.putBoolean("root_do_not_ask", false);
        }
        if (savedStateOfAntivirus != antivirusInstalled) {
            editor.putBoolean("antivirus_do_not_ask", false);
        }
        // Compared by key set only. A change in the map's values alone does not reset the flag.
        if (!savedStateOfSpyApps.equals(spyApps.keySet())) {
            editor.putBoolean("spy_apps_do_not_ask", false);
        }

        // Save state of security checks
        editor.putBoolean("is_rooted", deviceRooted);
        editor.putBoolean("antivirus_is_installed", antivirusInstalled);
        editor.putStringSet("spy_apps", spyApps.keySet());

        // The reset flags and the new state are applied together. The reads above came from the
        // stored file, not from these pending edits.
        editor.apply();
    }

    /**
     * This method should check all pre-requisites of MyDSS SDK initialization
     * and show warnings/dialogs if they aren't met.<br>
     * If no warnings are needed, it configures security using configureSecurity().
     */
    private void checkSecurityWarnings(
            @Nullable final Activity activity, final boolean nonQual,
            final InitializationCallback callback) {

        SharedPreferences sharedPref =
                appContext.getSharedPreferences("p1c2o3n4t5r6o7l8",
                        Context.MODE_PRIVATE);

        // Calculate current state of checks
        boolean needRootCheck =
                !nonQual && deviceRooted &&
                        !sharedPref.getBoolean("root_do_not_ask", false);
        // Unlike the other checks, this one warns when no antivirus is found.
        boolean needAntivirusCheck =
                !nonQual && !antivirusInstalled &&
                        !sharedPref.getBoolean("antivirus_do_not_ask", false);
        boolean needSpyAppsCheck =
                !nonQual && spyApps.size() > 0 &&
                        !sharedPref.getBoolean("spy_apps_do_not_ask", false);

        // Check if conditions exist to show coordinator activity
        boolean needWarning = developerMode || needRootCheck || needAntivirusCheck || needSpyAppsCheck;

        // If no warning needed, proceed with success branch, otherwise show coordinator activity
        if (!needWarning) {
            // Developer mode always warns, in either mode and regardless of do-not-ask flags.
            // Without a warning, success is reported from configureSecurity right here. Otherwise
            // the coordinator holds the callback.
            configureSecurity(callback);
        } else {
            // Make callback to be called from coordinator
            ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
            // Warning needed - show it from coordinator
            ExternalCertificatesCoordinator.getInstance().showSecurityWarnings(
                    activity, developerMode, needRootCheck, needAntivirusCheck, needSpyAppsCheck);
        }
    }

    /**
     * @return Instance of MyDSS SDK
     */
    static MyDssCore getInstance() {
        return instance;
    }

    /**
     * @return Context of application passed to initialize
     */
    @Nullable
    static Context getContext() {
        return instance == null ? null : instance.appContext;
    }

    /**
     * Updates {@link Context} in MyDSS SDK, used internally for UI-related operations
     * @param context {@link Context} to be applied
     */
    static void setContext(final Context context) {
        // This does nothing before initialization. A null context is passed through and clears the
        // context of every holder. All five holders (the appearance once initialization has made
        // it) get the same application context so they stay consistent.
        if (instance != null) {
            final Context applicationContext = context != null ? context.getApplicationContext() : null;
            final Appearance currentAppearance = instance.appearance;
            final GostNetworkProvider provider = GostNetworkProvider.getInstance();
            final BaseCoordinator coordinator = ExternalCertificatesCoordinator.getInstance();
            DeviceInfo.getInstance().context = applicationContext;
            coordinator.appContext = applicationContext;
            provider.context = applicationContext;
            if (currentAppearance != null) currentAppearance.context = applicationContext;
            instance.appContext = applicationContext;
        }
    }

    /**
     * @return Visual parameters of MyDSS SDK UI elements
     */
    static Appearance getAppearance() {
        return instance == null ? null : instance.appearance;
    }

    /**
     * @return Root certificate as plain text
     */
    @Nullable
    static String getRootCertificateData() {
        return instance == null ? null : instance.rootCertificateData;
    }

    /**
     * @return TOTP clock synchronized with DSS
     */
    @Nullable
    static TotpClock getTotpClock() {
        return instance == null ? null : instance.totpClock;
    }

    /**
     * Generates string that can be considered as application fingerprint.
     * @return application fingerprint
     */
    @NonNull
    private String computeAppFingerprint() {
        // Stays empty if the lookup fails or the package has no signers. Only the first signer is
        // hashed. "SHA" is the standard alias for SHA-1.
        String fingerPrint = "";
        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo packageInfo;
            // From API 28 signers come from signingInfo. Older releases use the signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            } else {
                packageInfo = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
            }

            Signature[] pkgSignatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pkgSignatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                pkgSignatures = packageInfo.signatures;
            }

            if (pkgSignatures.length > 0) {
                Signature signature = pkgSignatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                fingerPrint = Base64Decoder.toHex(md.digest());
            }
        } catch (Exception exception) {
            Logger.error(TAG, "Cannot generate device fingerprint", exception);
        }
        return fingerPrint;
    }

    static long getCurrentTime() {
        // Prefers the DSS-synchronized TOTP clock. Falls back to device time before initialization
        // or after destroy().
        if (instance != null &&
            instance.totpClock != null) {
            long sdkTime = instance.totpClock.getTime();
            Logger.info(TAG, "Time by SDK: " + sdkTime);
            return sdkTime;
        }
        long currentTime = System.currentTimeMillis();
        Logger.info(TAG, "Time by device: " + currentTime);
        return currentTime;
    }

    /**
     * Resets all internal components and state.
     */
    static void destroy() {
        // Reset timeout to its default value
        timeoutMillis = 15_000;

        // Destroy components, return them to initial state
        NetworkManager.destroy();
        // Components are reset before instance is cleared. initialize calls this to start from a
        // clean state.
        GostNetworkProvider.destroy();
        ExternalCertificatesCoordinator.destroy();
        StorageManager.resetInstance();
        DeviceInfo.reset();
        HandleHelper.clearHandles();

        // Reset instance to initial state when SDK was not initialized; its lifecycle observer goes with it
        if (instance != null) ProcessLifecycleOwner.get().getLifecycle().removeObserver(instance);
        instance = null;
    }

    /**
     * @return Apps detected as potentially malicious
     */
    HashMap<String, String> getSpyApps() {
        return spyApps;
    }

    /**
     * Configures revocation checks and TLS validation
     * according to the developer mode flag.
     */
    void configureSecurity(final @Nullable InitializationCallback callback) {
        final AndroidPrefStore store = new AndroidPrefStore(appContext);
        // Revocation checking is off only in developer mode, and disabled TLS validation is
        // allowed only then.
        if (developerMode) {
            // Disable CRL checks when in dev environment
            Logger.warn(TAG, "Developer mode is ON");
            store.putBoolean("Enable_revocation_default", false);
        } else {
            Logger.info(TAG, "Developer mode is OFF");
            store.putBoolean("Enable_revocation_default", true);
        }

        // This is important for ZalteVio CSP security.
        // Disabled validation is prohibited unless developerMode is set.
        // NOTE: Without this call you are opening MyDSS SDK to MITM attacks.
        TLSSettings.setTlsProhibitDisabledValidation(!developerMode);

        // With a null callback the settings are applied without a notification.
        if (callback != null) {
            callback.success();
        }
    }

    /**
     * Saves state of "Do not ask again" checkboxes for security conditions.
     * @param preferences Array of booleans that designate which conditions don't have to be checked
     */
    void saveDoNotAskFlags(final boolean[] preferences) {

        // Conditional async saving of shared preferences
        if (preferences != null && preferences.length >= 4) {
            // Indexes 1, 2 and 3 map to the root, antivirus and spy-app flags. Index 0 is not
            // read. Arrays shorter than 4 are ignored. Flags are only set here. storeSecurityState
            // clears them when the detected state changes.
            SharedPreferences sharedPref =
                    appContext.getSharedPreferences("p1c2o3n4t5r6o7l8",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            if (preferences[1]) {
                editor.putBoolean("root_do_not_ask", true);
            }
            if (preferences[2]) {
                editor.putBoolean("antivirus_do_not_ask", true);
            }
            if (preferences[3]) {
                editor.putBoolean("spy_apps_do_not_ask", true);
            }
            editor.apply();
        }
    }

    /**
     * Builds the device fingerprint from the application signature and the Android ID.
     * @return Device fingerprint string.
     */
    @SuppressLint("HardwareIds")
    @NonNull String getDeviceFingerprint() {
        // Computed once per instance: SHA-256 over the app signature fingerprint followed by
        // ANDROID_ID, as hex. A new instance after destroy() recomputes it.
        if (deviceFingerprint == null) {
            deviceFingerprint = Base64Decoder.toHex(CryptoHelper.sha256OfPassword(computeAppFingerprint() +
                    Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID)));
            Logger.info(TAG, "Newly generated device fingerprint: " + deviceFingerprint);
        }
        Logger.debug(TAG, "Device fingerprint: " + deviceFingerprint);
        return deviceFingerprint;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START) // Called after the onStart method of the first activity
    void startApp() {
        Logger.info(TAG, "In FG");
        // Runs when the first activity starts. Handles past expiry at the current time are
        // removed.
        HandleHelper.removeExpired(System.currentTimeMillis());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP) // Called after the onStop method of the last activity
    void stopApp() {
        Logger.info(TAG, "In BG");
        // Runs when the last activity stops. Handles are saved together with the time the app went
        // to the background.
        HandleHelper.saveHandles(System.currentTimeMillis());
    }
}
