/*
 * Delivers results, progress and errors of SDK operations to caller-supplied callbacks, and every
 * delivery method goes through runOnMainThread so callbacks run on the Android main thread. The
 * static helpers take the callback as an argument, log instead of throwing when it is null, and
 * choose which callback method to call by overload or by instanceof. Each instance also holds one
 * savedCallback: saveCallback stores it, extractCallback hands it out and clears it, and the
 * instance finishWithError methods deliver to it and then clear it. The instance error methods
 * read the slot only when their runnable runs, not when they are called.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSAPIVersionsCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSAnyCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSCertificateNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSCertificatesNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDeletePfxCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDeviceApprovalCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDeviceNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentDataReceiver;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentIdNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSErrorHandler;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSErrorsHandler;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSExportPfxCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSGetDocumentBinaryDataCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSImportPfxCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoBackupCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoRestorationCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkErrorHandler;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsHistoryCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsInfoCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPDFNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPfxNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPolicySignServerNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSQRCodeCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignCertificateRequestCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignResultNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserBackupCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

/**
 * Abstract, so subclasses inherit both the static delivery helpers and the per-instance
 * saved-callback slot.
 */
abstract class CallbackInvoker {

    /**
     * Created once at class load and bound to the main looper, so runnables posted from any thread
     * run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs inline when already on the main thread, so the callback fires before this method
     * returns. From any other thread it posts instead and returns at once, and the callback runs
     * later.
     */
    static void runOnMainThread(@NonNull Runnable runnable) {
        if (Looper.getMainLooper().isCurrentThread()) {
            Logger.debug("CallbackInvoker", "Already on UI thread");
            runnable.run();
        } else {
            Logger.info("CallbackInvoker", "Switching to UI thread for running callback");
            // The runnable is queued behind any messages already waiting on the main looper. Posts
            // from one thread therefore run in the order they were made.
            mainHandler.post(runnable);
        }
    }

    /**
     * For network errors DSSNetworkErrorHandler is preferred and the combined DSSErrorsHandler is
     * the fallback. A null callback fails both instanceof tests, so the error is only logged as an
     * invalid callback.
     */
    protected static void finishWithError(@Nullable final DSSAnyCallback callback, @NonNull final DSSNetworkError error) {
        Logger.debug("CallbackInvoker", "Finishing with error " + error);
        runOnMainThread(() -> {
            if (callback instanceof DSSNetworkErrorHandler)
                ((DSSNetworkErrorHandler) callback).error(error);
            else if (callback instanceof DSSErrorsHandler)
                ((DSSErrorsHandler) callback).error(error);
            else
                Logger.warn("CallbackInvoker", "Invalid callback " + callback);
        });
    }

    /**
     * Same dispatch as the network-error overload, but DSSErrorHandler comes first for plain
     * DSSError values.
     */
    protected static void finishWithError(@Nullable final DSSAnyCallback callback, @NonNull final DSSError error) {
        Logger.debug("CallbackInvoker", "Finishing with error " + error);
        runOnMainThread(() -> {
            if (callback instanceof DSSErrorHandler)
                ((DSSErrorHandler) callback).error(error);
            else if (callback instanceof DSSErrorsHandler)
                ((DSSErrorsHandler) callback).error(error);
            else
                Logger.warn("CallbackInvoker", "Invalid callback " + callback);
        });
    }

    /**
     * Hands the AsyncTask to the callback on the main thread, ahead of any result for it. A null
     * callback is tolerated and only logged at debug level.
     */
    protected static void notifyTaskCreated(@Nullable final DSSAnyCallback callback, @NonNull final AsyncTask task) {
        runOnMainThread(() -> {
            Logger.debug("CallbackInvoker", "Notifying that task has been created");
            if (callback != null)
                callback.onTaskCreated(task);
            else
                Logger.debug("CallbackInvoker", "DSSAnyCallback is null");
        });
    }

    /**
     * Each finishWithSuccess overload follows one pattern: it defers to the main thread, then
     * calls success with the given payload or logs a warning when the callback is null. The
     * overload is chosen by the static type of the callback argument at the call site.
     */
    protected static void finishWithSuccess(@Nullable final DSSAPIVersionsCallback callback, @NonNull final String[] versions) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(versions);
            else
                Logger.warn("CallbackInvoker", "DSSAPIVersionsCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSNetworkCallback callback) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success();
            else
                Logger.warn("CallbackInvoker", "DSSNetworkCallback is null");
        });
    }

    /**
     * Serves the GOST TLS provider's callback, which has a no-argument success like
     * DSSNetworkCallback.
     */
    protected static void finishWithSuccess(@Nullable final GostNetworkProvider.TlsGostNetworkProviderCallback callback) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success();
            else
                Logger.warn("CallbackInvoker", "TlsGostNetworkProviderCallback is null");
        });
    }

    /**
     * The ApproveRequest carries its own error fields, so both success and error receive the whole
     * request object, not a separate error value.
     */
    protected static void finishWithResult(@Nullable final DSSApproveRequestNetworkCallback callback, @NonNull final DSSOperationsManager.ApproveRequest approveRequest) {
        runOnMainThread(() -> {
            if (callback != null) {
                // Success requires both error and networkError to be null. If either is set, the
                // whole request goes to error().
                if (approveRequest.error == null && approveRequest.networkError == null) {
                    callback.success(approveRequest);
                } else {
                    callback.error(approveRequest);
                }
            }
            else
                Logger.warn("CallbackInvoker", "DSSApproveRequestCallback is null");
        });
    }

    /**
     * Chooses the callback interface from the runtime type of the result and casts the callback to
     * match. If the caller passed a callback of a different interface, the cast throws and no
     * method of it is called.
     */
    protected static void finishWithResult(@Nullable final DSSAnyCallback callback, @NonNull final ApiModel result) {
        runOnMainThread(() -> {
            if (callback == null) {
                Logger.warn("CallbackInvoker", "DSSAnyCallback is null");
                return;
            }
            try {
                // Checks run top to bottom and the first matching instanceof wins, so the order of
                // the branches decides which callback type is expected.
                if (result instanceof DSSDevice) {
                    ((DSSDeviceNetworkCallback) callback).success((DSSDevice) result);
                } else if (result instanceof DSSCertificate) {
                    ((DSSCertificateNetworkCallback) callback).success((DSSCertificate) result);
                } else if (result instanceof DSSUser) {
                    ((DSSUserCallback) callback).success((DSSUser) result);
                } else if (result instanceof DSSParams) {
                    ((DSSPolicyNetworkCallback) callback).success((DSSParams) result);
                } else if (result instanceof DSSSignServerParams) {
                    ((DSSPolicySignServerNetworkCallback) callback).success((DSSSignServerParams) result);
                } else if (result instanceof DSSOperationsHistory) {
                    ((DSSOperationsHistoryCallback) callback).success((DSSOperationsHistory) result);
                } else if (result instanceof DSSOperation.DSSDocument) {
                    ((DSSDocumentNetworkCallback) callback).success((DSSOperation.DSSDocument) result);
                } else if (result instanceof DSSOperation) {
                    ((DSSOperationsNetworkCallback) callback).success(new DSSOperation[]{(DSSOperation) result});
                } else {
                    // An unmatched result type reaches no callback at all; only this warning is
                    // logged.
                    Logger.warn("CallbackInvoker", "Unknown result type " + result.getClass().getSimpleName());
                }
            } catch (ClassCastException e) {
                // The cast failure is caught and logged, so it does not escape the runnable.
                // Posted runnables would otherwise throw on the main looper, and inline ones would
                // throw into the caller.
                Logger.error("CallbackInvoker", "Invalid callback", e);
            }
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSCertificateNetworkCallback callback, @NonNull final DSSCertificate crt) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(crt);
            else
                Logger.warn("CallbackInvoker", "DSSCertificateNetworkCallback is null");
        });
    }

    /**
     * Hands the user, the certificate and the keys source that was used to the callback in a
     * single success call.
     */
    protected static void finishWithSuccess(@Nullable final DSSSignCertificateRequestCallback callback,
                                            @NonNull final DSSUser user,
                                            @NonNull final DSSCertificate crt,
                                            @NonNull final KeysSource selectedKeysSource) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(user, crt, selectedKeysSource);
            else
                Logger.warn("CallbackInvoker", "DSSSignCertificateRequestCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSCertificatesNetworkCallback callback, @NonNull final DSSCertificate[] crt) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(crt);
            else
                Logger.warn("CallbackInvoker", "DSSCertificatesNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSExportPfxCallback callback) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success();
            else
                Logger.warn("CallbackInvoker", "DSSCertificateArchiveCallback is null");
        });
    }



    protected static void finishWithSuccess(@Nullable final DSSImportPfxCallback callback) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success();
            else
                Logger.warn("CallbackInvoker", "DSSImportPfxCallback is null");
        });
    }

    /**
     * Passes the PFX bytes as given.
     */
    protected static void finishWithSuccess(@Nullable final DSSPfxNetworkCallback callback, @NonNull final byte[] pfx) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(pfx);
            else
                Logger.warn("CallbackInvoker", "DSSPfxNetworkCallback is null");
        });
    }


    protected static void finishWithSuccess(@Nullable final DSSDeletePfxCallback callback) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success();
            else
                Logger.warn("CallbackInvoker", "DSSDeletePfxCallback is null");
        });
    }

    /**
     * Delivers the file together with its page count in one call.
     */
    protected static void finishWithSuccess(@Nullable final DSSPDFNetworkCallback callback, @NonNull final File file, final int pages) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(file, pages);
            else
                Logger.warn("CallbackInvoker", "DSSPDFNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSDocumentIdNetworkCallback callback, @NonNull final String docId) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(docId);
            else
                Logger.warn("CallbackInvoker", "DSSDocumentIdNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSGetDocumentBinaryDataCallback callback, @NonNull final File file) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(file);
            else
                Logger.warn("CallbackInvoker", "DSSDocumentBinaryDataCallback is null");
        });
    }

    /**
     * Reports progress and may fire many times before the final result. Each report is a separate
     * post, so the reports arrive in the order this method was called from one thread.
     */
    protected static void notifyAboutChange(@Nullable final DSSDocumentDataReceiver callback, final int bytesDownloaded, final int bytesTotal) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.onSomeBytesDownloaded(bytesDownloaded, bytesTotal);
            else
                Logger.warn("CallbackInvoker", "DSSPDFNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSUserCallback callback, @NonNull final DSSUser user) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(user);
            else
                Logger.warn("CallbackInvoker", "DSSUserCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSDeviceNetworkCallback callback, @NonNull final DSSDevice device) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(device);
            else
                Logger.warn("CallbackInvoker", "DSSDeviceNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSDevicesNetworkCallback callback, @NonNull final DSSDevice[] devices) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(devices);
            else
                Logger.warn("CallbackInvoker", "DSSDevicesNetworkCallback is null");
        });
    }

    /**
     * Delivers the array as received; an empty array still goes to success.
     */
    protected static void finishWithSuccess(@Nullable final DSSOperationsNetworkCallback callback, @NonNull final DSSOperation[] operations) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(operations);
            else
                Logger.warn("CallbackInvoker", "DSSOperationsNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSOperationsInfoCallback callback, @NonNull final DSSOperationInfo[] operations) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(operations);
            else
                Logger.warn("CallbackInvoker", "DSSOperationsInfoCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSSignResultNetworkCallback callback, @NonNull final DSSOperationsManager.SignResults[] results) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(results);
            else
                Logger.warn("CallbackInvoker", "DSSSignResultNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSPolicyNetworkCallback callback, @NonNull final DSSParams params) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(params);
            else
                Logger.warn("CallbackInvoker", "DSSPolicyNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSPolicySignServerNetworkCallback callback, @NonNull final DSSSignServerParams params) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(params);
            else
                Logger.warn("CallbackInvoker", "DSSPolicySignServerNetworkCallback is null");
        });
    }

    /**
     * Forwards the DSSQRCodeKinit object unchanged to success.
     */
    protected static void finishWithSuccess(@Nullable final DSSQRCodeCallback callback, @NonNull final DSSQRCodeKinit kInit) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(kInit);
            else
                Logger.warn("CallbackInvoker", "DSSQRCodeCallback is null");
        });
    }

    /**
     * The device approval result is the Action value itself, not a device object.
     */
    protected static void finishWithSuccess(@Nullable final DSSDeviceApprovalCallback callback, @NonNull final DSSDevicesManager.Action action) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(action);
            else
                Logger.warn("CallbackInvoker", "DSSDeviceApprovalCallback is null");
        });
    }

    /**
     * User and keyInfo arrive together in one success call.
     */
    protected static void finishWithSuccess(@Nullable final DSSKeyInfoCallback callback,
                                            @NonNull final DSSUser user,
                                            @NonNull final KeyInfo keyInfo) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(user, keyInfo);
            else
                Logger.warn("CallbackInvoker", "DSSKeyInfoCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSUserBackupCallback callback, @NonNull final String backup) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(backup);
            else
                Logger.warn("CallbackInvoker", "DSSUserBackupCallback is null");
        });
    }

    /**
     * Same shape as the user-backup overload; only the callback type differs, and it selects this
     * overload.
     */
    protected static void finishWithSuccess(@Nullable final DSSKeyInfoBackupCallback callback, @NonNull final String backup) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(backup);
            else
                Logger.warn("CallbackInvoker", "DSSKeyInfoBackupCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable final DSSKeyInfoRestorationCallback callback, @NonNull final KeyInfo keyInfo) {
        runOnMainThread(() -> {
            if (callback != null)
                callback.success(keyInfo);
            else
                Logger.warn("CallbackInvoker", "DSSKeyInfoRestorationCallback is null");
        });
    }



    /**
     * Callback of the operation this instance is running. It is written under the instance lock by
     * saveCallback and extractCallback, and read and cleared on the main thread by the
     * finishWithError methods.
     */
    private DSSAnyCallback savedCallback;

    /**
     * Reads the slot without clearing it and without taking the lock, unlike extractCallback.
     */
    @Nullable
    protected DSSAnyCallback getSavedCallback() {
        return savedCallback;
    }



    /**
     * Overwrites any previous callback, which then receives nothing from this instance. The
     * previous one is only logged for tracing.
     */
    protected synchronized void saveCallback(@Nullable final DSSAnyCallback callback) {
        Logger.debug("CallbackInvoker", "Saving callback " + (callback == null ? "null" : callback.getClass().getSimpleName()));
        Logger.debug("CallbackInvoker", "Previous callback was " + (savedCallback == null ? "null" : savedCallback.getClass().getSimpleName()));
        savedCallback = callback;
    }

    /**
     * Hands the callback out at most once by clearing the slot. A later finishWithError on this
     * instance then finds null and only logs an invalid callback.
     */
    protected synchronized DSSAnyCallback extractCallback() {
        if (savedCallback == null) {
            Logger.debug("CallbackInvoker", "Callback is null, returning null");
            return null;
        } else
            Logger.debug("CallbackInvoker", "Extracting callback of type " + savedCallback.getClass().getSimpleName());
        DSSAnyCallback callback = savedCallback;
        savedCallback = null;
        return callback;
    }

    /**
     * savedCallback is read inside the runnable, that is, when it runs on the main thread. A
     * saveCallback between this call and the post running changes which callback receives the
     * error.
     */
    protected void finishWithError(@NonNull final DSSNetworkError error) {
        Logger.debug("CallbackInvoker", "Finishing with error " + error);
        runOnMainThread(() -> {
            if (savedCallback instanceof DSSNetworkErrorHandler)
                ((DSSNetworkErrorHandler) savedCallback).error(error);
            else if (savedCallback instanceof DSSErrorsHandler)
                ((DSSErrorsHandler) savedCallback).error(error);
            else
                Logger.warn("CallbackInvoker", "Invalid callback " + savedCallback);
            // The slot is cleared whether or not a handler matched, so the same callback cannot
            // get a second result from this instance.
            savedCallback = null;
        });
    }

    /**
     * Only DSSSignCertificateRequestCallback can take the keys source. Any other saved callback
     * gets nothing, but it is still cleared.
     */
    protected void finishWithError(@NonNull final DSSNetworkError error, @Nullable final KeysSource selectedKeysSource) {
        Logger.debug("CallbackInvoker", "Finishing with error " + error);
        runOnMainThread(() -> {
            if (savedCallback instanceof DSSSignCertificateRequestCallback)
                ((DSSSignCertificateRequestCallback) savedCallback).error(error, selectedKeysSource);
            else
                Logger.warn("CallbackInvoker", "Invalid callback " + savedCallback);
            savedCallback = null;
        });
    }

    /**
     * Besides the two error-handler types, this also serves certificate-request callbacks, with
     * null as the keys source because none is known here.
     */
    protected void finishWithError(@NonNull final DSSError error) {
        Logger.debug("CallbackInvoker", "Finishing with error " + error);
        runOnMainThread(() -> {
            if (savedCallback instanceof DSSErrorHandler)
                ((DSSErrorHandler) savedCallback).error(error);
            else if (savedCallback instanceof DSSErrorsHandler)
                ((DSSErrorsHandler) savedCallback).error(error);
            else if (savedCallback instanceof DSSSignCertificateRequestCallback)
                ((DSSSignCertificateRequestCallback) savedCallback).error(error, null);
            else
                Logger.warn("CallbackInvoker", "Invalid callback " + savedCallback);
            // The slot is cleared after delivery, matching the other instance error methods.
            savedCallback = null;
        });
    }

    /**
     * A DSSError variant of the keys-source overload; a saved callback of any other type only
     * triggers the warning.
     */
    protected void finishWithError(@NonNull final DSSError error, @Nullable final KeysSource selectedKeysSource) {
        Logger.debug("CallbackInvoker", "Finishing with error " + error);
        runOnMainThread(() -> {
            if (savedCallback instanceof DSSSignCertificateRequestCallback)
                ((DSSSignCertificateRequestCallback) savedCallback).error(error, selectedKeysSource);
            else
                Logger.warn("CallbackInvoker", "Invalid callback " + savedCallback);
            savedCallback = null;
        });
    }
}
