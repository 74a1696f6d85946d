/*
 * Static entry points for a user's certificate lifecycle: requesting issuance, signing a pending
 * request with an on-device key container, installing the issued certificate, checking key
 * presence, and moving keys to and from a server PFX archive. Each operation validates its inputs
 * first and reports failures through the given callback. Key work goes through the native wrapper
 * and server work through NetworkManager. The shared state is StorageManager's KeyInfo records:
 * signing binds one to the request id, installing stores the certificate id on it, and import
 * creates one with both ids. Later steps find records by those ids, so signing precedes
 * installing, which precedes export.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.zaltevio.MpMyDSSSDK.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSCertificateNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDeletePfxCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSExportPfxCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSImportPfxCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPfxNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignCertificateRequestCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

/**
 * finishWithError, finishWithSuccess, notifyTaskCreated and runOnMainThread are inherited from
 * CallbackInvoker; every method is static, so the class keeps no per-instance state.
 */
abstract class CertificateManager extends CallbackInvoker {

    /**
     * Acquires new signature certificate for the given user
     *
     * @param dssUser              DSSUser object
     * @param templateId           The ID of the certificate template
     * @param dn                   A set of relative distinguished names, identifying the entity the
     *                             certificate should be issued for. The set is a dictionary containing
     *                             (RDN attribute, RDN value) pairs
     * @param isClient             {@code true} if a certificate to be issued is of general purpose, or
     *                             {@code false} if the certificate should be used for server
     *                             authentication.
     * @param requestCallback      This callback will receive the resulting certificate object
     *                             or any error occurred during the execution
     */
    public static void createCertificate(@NonNull DSSUser dssUser, int caId,
                                         @NonNull String templateId, @NonNull Map<String, String> dn,
                                         boolean isClient,
                                         @Nullable DSSCertificateNetworkCallback requestCallback) {
        Logger.debug("DSSCertificatesManagerNonQual", "createCertificate() for " + dssUser);
        // No local checks happen here; caId and the other arguments are forwarded unchanged to
        // NetworkManager together with requestCallback.
        NetworkManager.getInstance().createCertificate(dssUser, caId, templateId, dn,
                isClient, requestCallback);
    }

    /**
     * Signs the certificate request with a pre-generated key container
     *
     * @param dssUser     DSSUser object
     * @param dssCert the request object to be signed
     * @param keyInfo            A pair of keys to be used for signing. This parameter defines the
     *                           particular container
     * @param keysSource         key source
     * @param signRequestCallback    This callback will receive the signed certificate object if the
     *                           request is signed successfully or any error occurred during the
     *                           execution
     */
    public static void signCertificateRequest(@NonNull final DSSUser dssUser,
                                              @NonNull final DSSCertificate dssCert,
                                              @NonNull final KeyInfo keyInfo,
                                              @NonNull final KeysSource keysSource,
                                              @Nullable final DSSSignCertificateRequestCallback signRequestCallback) {
        // Checks run in a fixed order and the first failure ends the call via
        // finishSignRequestWithError: user readiness, key pair ownership, request state,
        // request-id binding, then PIN. Each check returns before the worker thread is started, so
        // a rejected call never reaches the native library.
        Logger.debug("DSSCertificatesManagerNonQual", "signCertificateRequest() for " + dssUser
                + "; request id = " + dssCert.requestId);

        //Checking DSSUser
        if (!dssUser.isReadyToSign()) {
            finishSignRequestWithError(signRequestCallback,
                    new DSSError(13), keysSource);
            return;
        }

        //Check that the passed keyInfo belongs to this user
        List<KeyInfo> keyInfoList = StorageManager.getInstance().findKeyPairsByUser(dssUser.dssUserId);
        // A key pair counts as the user's only if it equals, per KeyInfo.equals, one of the
        // records StorageManager holds for the user's id; with no stored records the check fails
        // with error 34.
        boolean keyInfoBelongsToUser = false;
        for (KeyInfo keyInfoItem : keyInfoList) {
            if (keyInfoItem.equals(keyInfo)) {
                keyInfoBelongsToUser = true;
                break;
            }
        }

        if (!keyInfoBelongsToUser) {
            finishSignRequestWithError(signRequestCallback,
                    new DSSError(34),
                    keysSource);
            return;
        }

        //Checking DSSCertificate
        if (!dssCert.keysOnDevice
                || dssCert.state != DSSCertificate.State.sign_wait
                || dssCert.type != DSSCertificate.Type.Req) {
            // Reached when the keys are not kept on the device, the request is not in sign_wait,
            // or the object is not of type Req; any one of these rejects it.
            finishSignRequestWithError(signRequestCallback,
                    new DSSError(34), keysSource);
            return;
        }
        // A key pair with a null requestId is still unbound and may sign any request; once bound
        // it may sign only the request with the same id. Example: keyInfo.requestId "A" with
        // dssCert.requestId "B" is rejected, while "A" with "A" passes, so signing the same
        // request again is allowed.
        if (keyInfo.requestId != null && !keyInfo.requestId.equals(dssCert.requestId)) {
            finishSignRequestWithError(signRequestCallback,
                    new DSSError(34), keysSource);
            return;
        }

        //Checking KeySource
        final String pin;
        // The PIN depends on the source type: local generic sources use the per-user default PIN,
        // pin-accessible sources supply their own, and any other type yields null.
        if (keysSource instanceof KeysSourceLocalGeneric) {
            pin = KeyInfo.getDefaultPin(dssUser.dssUserId);
        } else if (keysSource instanceof KeysSourcePinAccessible) {
            pin = ((KeysSourcePinAccessible) keysSource).getPin();
        } else {
            pin = null;
        }
        // A null or empty PIN is rejected here, before any native call.
        if (pin == null || pin.isEmpty()) {
            finishSignRequestWithError(signRequestCallback,
                    new DSSError(4), keysSource);
            return;
        }

        //Signing certificate request
        Logger.info("DSSCertificatesManagerNonQual", "Conditions checked, signing request");
        // Native signing, the storage update and the server call run on a new thread started at
        // the end of the method, so the method returns as soon as validation passes and all later
        // results arrive through the callback.
        final Runnable signAction = () -> {
            //Signing this request
            byte[] requestData = Base64Decoder.decode(dssCert.requestData);
            byte[] certificate;
            // Single-element array used as an out-parameter for the native error code; it is read
            // only when the native call returns null.
            int[] errorCodes = new int[1];
            // The decoded request bytes and their length go to the container chosen by provider
            // type, number and name, unlocked with the resolved PIN.
            certificate = DSSNativeLibraryWrapper.signCertificateRequest(keyInfo.providerType, keyInfo.containerNumber,
                    keyInfo.containerName, pin,
                    requestData, requestData.length,
                    errorCodes);
            // A null result means signing failed; the native code from errorCodes[0] is reported
            // as DSSError(37, code).
            if (certificate == null) {
                finishSignRequestWithError(signRequestCallback, new DSSError(37, errorCodes[0]), keysSource);
                return;
            }

            //Assigning request id to key info if it was not assigned before
            if (keyInfo.requestId == null) {
                // Binding happens after a successful signature and before the server call, so if
                // the server call then fails the pair stays bound to this request and a retry
                // passes the request-id check above. If the stored record cannot be updated, error
                // 6 is reported and nothing is sent to the server.
                keyInfo.requestId = dssCert.requestId;

                boolean updated = StorageManager.getInstance().updateKeyPair(keyInfo);
                if (!updated) {
                    finishSignRequestWithError(signRequestCallback,
                            new DSSError(6), keysSource);
                    return;
                }
            }

            Logger.info("DSSCertificatesManagerNonQual", "Signed certificate request: " +
                    Base64Decoder.encodeBase64(certificate));

            //Sending the signed request to the server
            NetworkManager.getInstance().createSignedCertificate(dssUser, dssCert.caId, dssCert.requestId, dssCert.subjectDn, certificate,
                    new DSSCertificateNetworkCallback() {
                        // The server's answer is relayed: success hands the returned certificate
                        // and the keys source to finishWithSuccess, a network error goes to
                        // finishSignRequestWithNetworkError, and the created task is passed on
                        // through notifyTaskCreated.
                        @Override
                        public void success(@NonNull DSSCertificate safeCert) {
                            Logger.info("DSSCertificatesManagerNonQual", "Got signed request data");
                            finishWithSuccess(signRequestCallback, dssUser, safeCert, keysSource);
                        }

                        @Override
                        public void error(@NonNull DSSNetworkError err) {
                            finishSignRequestWithNetworkError(signRequestCallback, err, keysSource);
                        }

                        @Override
                        public void onTaskCreated(@NonNull AsyncTask task) {
                            notifyTaskCreated(signRequestCallback, task);
                        }
                    });
        };
        new Thread(signAction).start();
    }

    /**
     * Installs the certificate into the key container described by the given key info.
     * This certificate must correspond to the pair of keys that are already present on the device.
     */
    public static void installCertificate(@NonNull final DSSUser dssUser,
                                          @NonNull final DSSCertificate dssCert,
                                          @NonNull final KeyInfo dssKeyInfo,
                                          @NonNull final KeysSource keysSource,
                                          @Nullable final DSSUserCallback userCallback) {
        // Checks run in the order certificate state, key pair ownership, then PIN; unlike
        // signCertificateRequest, user readiness is not checked.
        Logger.debug("DSSCertificatesManagerNonQual", "installCertificate() for " + dssUser
                + "; certificate id = " + dssCert.certificateId);

        //Checking DSSCertificate
        if (dssCert.certificateId == null || !dssCert.keysOnDevice
                || dssCert.state != DSSCertificate.State.active
                && dssCert.state != DSSCertificate.State.out_of_order) {
            // Because && binds tighter than ||, the condition rejects a missing certificate id,
            // keys not on the device, or a state that is neither active nor out_of_order. Example:
            // id present, keys on device and state sign_wait gives false || false || (true &&
            // true), so it is rejected.
            finishWithError(userCallback,
                    new DSSError(34));
            return;
        }

        //Check that the passed keyInfo belongs to this user
        List<KeyInfo> keyInfoList = StorageManager.getInstance().findKeyPairsByUser(dssUser.dssUserId);
        boolean keyInfoBelongsToUser = false;
        for (KeyInfo keyInfoItem : keyInfoList) {
            if (keyInfoItem.equals(dssKeyInfo)) {
                keyInfoBelongsToUser = true;
                break;
            }
        }

        if (!keyInfoBelongsToUser) {
            // Same ownership test as in signCertificateRequest, but failures go to a
            // DSSUserCallback without a keys source.
            finishWithError(userCallback,
                    new DSSError(34));
            return;
        }

        //Checking KeySource
        final String pin;
        if (keysSource instanceof KeysSourceLocalGeneric) {
            pin = KeyInfo.getDefaultPin(dssUser.dssUserId);
        } else if (keysSource instanceof KeysSourcePinAccessible) {
            pin = ((KeysSourcePinAccessible) keysSource).getPin();
        } else {
            pin = null;
        }
        if (pin == null || pin.isEmpty()) {
            finishWithError(userCallback,
                    new DSSError(4));
            return;
        }

        //Installing certificate
        Logger.info("DSSCertificatesManagerNonQual", "Conditions checked, installing certificate");
        // The native install and the record update run on a new thread; the caller returns right
        // after validation.
        final Runnable installAction = () -> {
            //Installing certificate
            byte[] content = Base64Decoder.decode(dssCert.getContent());
            // The certificate content is Base64-decoded and written into the key container; the
            // native call returns 0 on success, and any other code becomes DSSError(37, code).
            int errorCode = DSSNativeLibraryWrapper.installCertificate(dssKeyInfo.providerType, dssKeyInfo.containerNumber,
                    dssKeyInfo.containerName, pin,
                    content, content.length);
            Logger.info("DSSCertificatesManagerNonQual", "Installed certificate with result: " + errorCode);
            if (errorCode == 0) {
                //Assigning certificate id to keyInfo
                dssKeyInfo.certificateId = dssCert.certificateId;
                // The certificate id and keys source identifier are recorded on the pair and
                // persisted; the certificate id is what isCertificateInstalled and exportPfx match
                // on.
                dssKeyInfo.keysSourceIdentifier = keysSource.getIdentifier();
                boolean saved = StorageManager.getInstance().updateKeyPair(dssKeyInfo);
                if (saved) {
                    finishWithSuccess(userCallback, dssUser);
                } else {
                    finishWithError(userCallback, new DSSError(6));
                }
            } else {
                finishWithError(userCallback, new DSSError(37, errorCode));
            }
        };
        new Thread(installAction).start();
    }

    /**
     * Checks whether a certificate is already installed for this user
     *
     * @param dssUser DSSUser object
     * @param dssCert    A certificate to be checked
     * @return true if a stored key pair of this user has the certificate installed
     */
    public static boolean isCertificateInstalled(@NonNull DSSUser dssUser,
                                                 @NonNull DSSCertificate dssCert) {
        Logger.debug("DSSCertificatesManagerNonQual", "isCertificateInstalled() for " + dssUser
                + "; certificate id = " + dssCert.certificateId);

        // Linear scan of the user's stored pairs by certificate id; pairs without one are skipped,
        // and a certificate whose own id is null never matches, so the result is false.
        List<KeyInfo> keyInfoList = StorageManager.getInstance().findKeyPairsByUser(dssUser.dssUserId);
        for (KeyInfo keyInfo : keyInfoList) {
            if (keyInfo.certificateId != null && keyInfo.certificateId.equals(dssCert.certificateId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the signature keys of a certificate are accessible on this device:
     * <ul>
     * <li>if the signature keys are not stored on the device, then this check is always true</li>
     * <li>otherwise a stored key pair of this user must match the certificate request id</li>
     * </ul>
     *
     * @return true if the certificate is accessible on this device
     */
    public static boolean isCertificateAccessibleOnThisDevice(@NonNull DSSUser dssUser,
                                                              @NonNull DSSCertificate dssCert) {
        Logger.debug("DSSCertificatesManagerNonQual", "isCertificateAccessibleOnThisDevice() for " + dssUser
                + "; certificate id = " + dssCert.certificateId);

        if (!dssCert.keysOnDevice) {
            return true;
        } else {
            // Matching is by request id, not certificate id, so a pair that signed the request
            // counts as present even before the certificate is installed on it. A certificate with
            // keys on the device but no request id cannot be matched and yields false.
            if (dssCert.requestId == null) {
                Logger.warn("DSSCertificatesManagerNonQual", "Request id is null, cannot check certificate presence on the device");
                return false;
            }
            List<KeyInfo> keyInfoList = StorageManager.getInstance().findKeyPairsByUser(dssUser.dssUserId);
            for (KeyInfo keyInfo : keyInfoList) {
                if (keyInfo.requestId != null && keyInfo.requestId.equals(dssCert.requestId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Exports the signature keys of an installed certificate as PFX and sends them
     * to the server to be archived
     */
    public static void exportPfx(@NonNull final DSSUser dssUser,
                                 @NonNull final DSSCertificate dssCert,
                                 @Nullable String containerPin,
                                 @Nullable String pfxPassword,
                                 @Nullable final DSSExportPfxCallback exportPfxCallback) {
        // All checks, nonce generation and the native export run on the calling thread; only the
        // archive upload is handed to NetworkManager. Checks in order: readiness, type Crt, keys
        // on device, not yet exported, installed, then a matching exportable pair.
        Logger.debug("DSSCertificatesManagerNonQual", "exportPfx() for " + dssUser + "; certificate id = " + dssCert.certificateId);

        //Checking if the user is ready to sign
        if (!dssUser.isReadyToSign()) {
            finishWithError(exportPfxCallback,
                    new DSSError(13));
            return;
        }

        if (dssCert.type != DSSCertificate.Type.Crt) {
            Logger.error("DSSCertificatesManagerNonQual", "The passed object is a request: " + dssCert);
            finishWithError(exportPfxCallback,
                    new DSSError(34));
            return;
        }

        //Check if the certificate can be exported
        if (!dssCert.keysOnDevice) {
            Logger.error("DSSCertificatesManagerNonQual", "The signature keys are not stored on the device" +
                    " and thus cannot be exported");
            finishWithError(exportPfxCallback,
                    new DSSError(34));
            return;
        }
        if (dssCert.exported) {
            Logger.error("DSSCertificatesManagerNonQual", "The signature keys have already been exported"
                    + " and thus cannot be re-exported");
            finishWithError(exportPfxCallback,
                    new DSSError(34));
            return;
        }
        // Passing this check means dssCert.certificateId is non-null and some stored pair carries
        // it, which the search below relies on when calling equals on the certificate id.
        if (!isCertificateInstalled(dssUser, dssCert)) {
            Logger.error("DSSCertificatesManagerNonQual", "This certificate has not been installed yet"
                    + " and cannot be exported");
            finishWithError(exportPfxCallback,
                    new DSSError(34));
            return;
        }

        Logger.info("DSSCertificatesManagerNonQual", "Searching for keys");
        KeyInfo foundInfo = null;
        List<KeyInfo> keysList = StorageManager.getInstance().findKeyPairsByUser(dssUser.dssUserId);
        for (KeyInfo keyInfo : keysList) {
            if (dssCert.certificateId.equals(keyInfo.certificateId)) {
                foundInfo = keyInfo;
                break;
            }
        }
        // Given the check above, this branch is reached only if the stored pairs change between
        // the two lookups.
        if (foundInfo == null) {
            Logger.error("DSSCertificatesManagerNonQual", "KeyInfo for certificate " + dssCert.certificateId
                    + " is not found. Very awkward");
            finishWithError(exportPfxCallback,
                    new DSSError(35));
            return;
        }
        // The stored exportable flag is checked before any native work; the native export can
        // still refuse, and that refusal is mapped to the same error 47 below.
        if (!foundInfo.exportable) {
            Logger.error("DSSCertificatesManagerNonQual", "Found keys are not exportable");
            finishWithError(exportPfxCallback,
                    new DSSError(47));
            return;
        }

        //Generate nonce
        Logger.info("DSSCertificatesManagerNonQual", "Generating nonce");
        // A fresh 32-byte nonce is filled by the native library, where 0 means success; the same
        // bytes are passed to the native export and to the archive request.
        byte[] nonce = new byte[32];
        int result = DSSNativeLibraryWrapper.genNonce(nonce);
        if (result != 0) {
            Logger.error("DSSCertificatesManagerNonQual", "Failed to acquire nonce");
            finishWithError(exportPfxCallback,
                    new DSSError(37, result));
            return;
        }

        //Checking a pin
        if (containerPin == null) {
            // A null PIN falls back to the per-user default PIN; only null is rejected afterwards,
            // so an empty string is passed on to the native export as is.
            containerPin = KeyInfo.getDefaultPin(dssUser.dssUserId);
        }
        if (containerPin == null) {
            Logger.error("DSSCertificatesManagerNonQual", "PIN for container is null");
            finishWithError(exportPfxCallback,
                    new DSSError(4));
            return;
        }

        //Exporting PFX
        int[] errorCodes = new int[1];
        // The container identified by provider type, number and name is exported with the PIN, the
        // nonce and the pointer behind the user's configuration handle; a null result signals
        // failure with the code in errorCodes[0].
        byte[] pfx = DSSNativeLibraryWrapper.exportPFX(foundInfo.providerType, foundInfo.containerNumber, foundInfo.containerName,
                containerPin,
                nonce,
                HandleHelper.getPointer(dssUser.confHandle),
                errorCodes);
        if (pfx == null) {
            Logger.error("DSSCertificatesManagerNonQual", "Failed to get PFX with error " + errorCodes[0]);
            //Native error 241 means the keys are not exportable
            finishWithError(exportPfxCallback,
                    errorCodes[0] == 241
                            ? new DSSError(47)
                            : new DSSError(37, errorCodes[0]));
            return;
        }

        // The PFX, the nonce and the optional PFX password go to the server; from here the network
        // layer reports to exportPfxCallback directly.
        NetworkManager.getInstance().archiveCertificate(dssUser, dssCert.certificateId, pfx, nonce, pfxPassword,
                exportPfxCallback);
    }

    /**
     * Downloads the exported PFX back to this device and installs the certificate
     * into the imported container
     */
    public static void importPfx(@NonNull final DSSUser dssUser,
                                 @NonNull final DSSCertificate dssCert,
                                 @Nullable String containerPin,
                                 @Nullable String pfxPassword,
                                 @Nullable final DSSImportPfxCallback importPfxCallback) {
        // Checks in order: readiness, type Crt, keys once stored on a device, already exported,
        // and keys not present here; only then is a nonce generated and the PFX requested.
        Logger.debug("DSSCertificatesManagerNonQual", "importPfx() for " + dssUser + "; certificate id = " + dssCert.certificateId);

        //Checking if the user is ready to sign
        if (!dssUser.isReadyToSign()) {
            finishWithError(importPfxCallback,
                    new DSSError(13));
            return;
        }

        if (dssCert.type != DSSCertificate.Type.Crt) {
            Logger.error("DSSCertificatesManagerNonQual", "The passed object is a request: " + dssCert);
            finishWithError(importPfxCallback,
                    new DSSError(34));
            return;
        }

        //Checking if the certificate can be imported
        if (!dssCert.keysOnDevice) {
            Logger.error("DSSCertificatesManagerNonQual", "The signature keys have never been stored on"
                    + " the device and thus cannot be imported");
            finishWithError(importPfxCallback,
                    new DSSError(34));
            return;
        }
        if (!dssCert.exported) {
            Logger.error("DSSCertificatesManagerNonQual", "The signature keys have not been exported"
                    + " and thus cannot be imported");
            finishWithError(importPfxCallback,
                    new DSSError(34));
            return;
        }
        // Presence is judged by a stored pair with the certificate's request id. Example: a stored
        // pair whose requestId equals dssCert.requestId makes this true, and the import is
        // refused.
        if (isCertificateAccessibleOnThisDevice(dssUser, dssCert)) {
            Logger.error("DSSCertificatesManagerNonQual", "The signature keys are already available on this device"
                    + " and cannot be imported");
            finishWithError(importPfxCallback,
                    new DSSError(34));
            return;
        }

        //Generate nonce
        Logger.info("DSSCertificatesManagerNonQual", "Generating nonce");
        // Declared final so the success callback can pass the native import the same nonce that
        // was sent with the server request.
        final byte[] nonce = new byte[32];
        int result = DSSNativeLibraryWrapper.genNonce(nonce);
        if (result != 0) {
            Logger.error("DSSCertificatesManagerNonQual", "Failed to acquire nonce");
            finishWithError(importPfxCallback,
                    new DSSError(37, result));
            return;
        }

        //Checking a pin
        if (containerPin == null) {
            containerPin = KeyInfo.getDefaultPin(dssUser.dssUserId);
        }
        if (containerPin == null) {
            Logger.error("DSSCertificatesManagerNonQual", "PIN for container is null");
            finishWithError(importPfxCallback,
                    new DSSError(4));
            return;
        }
        // containerPin may be reassigned above, so it is copied into a final variable for capture
        // by the anonymous callback.
        final String finalContainerPin = containerPin;


        // The server returns the archived PFX; the native import, the certificate install and the
        // record save all happen inside the success callback.
        NetworkManager.getInstance().exportPfx(dssUser,
                dssCert.certificateId,
                nonce,
                pfxPassword,
                new DSSPfxNetworkCallback() {
                    @Override
                    public void success(@NonNull byte[] pfx) {
                        //Importing pfx
                        final KeyInfo keyInfo = new KeyInfo(dssUser.dssUserId);
                        // The new record carries the certificate's request and certificate ids, so
                        // isCertificateInstalled, isCertificateAccessibleOnThisDevice and the
                        // short installCertificate overload find it afterwards.
                        keyInfo.requestId = dssCert.requestId;
                        keyInfo.certificateId = dssCert.certificateId;
                        int[] contNumberHolder = new int[1];
                        int[] errorCodesHolder = new int[1];
                        // The native import starts from the record's containerName and exportable
                        // flag as set by its constructor. It returns the full container name,
                        // writes the container number into contNumberHolder and reports errors
                        // through errorCodesHolder, which is checked instead of the returned name.
                        String containerName = DSSNativeLibraryWrapper.importPFX(keyInfo.containerName,
                                finalContainerPin,
                                keyInfo.exportable,
                                nonce,
                                pfx,
                                pfx.length,
                                HandleHelper.getPointer(dssUser.confHandle),
                                contNumberHolder,
                                errorCodesHolder);
                        if (errorCodesHolder[0] != 0) {
                            Logger.error("DSSCertificatesManagerNonQual", "Failed to import PFX with result " + errorCodesHolder[0]);
                            finishWithError(importPfxCallback,
                                    new DSSError(37, errorCodesHolder[0]));
                            return;
                        }
                        Logger.info("DSSCertificatesManagerNonQual", "Assigned full container name " + containerName);
                        // The record takes the container the import actually produced before the
                        // install below targets it.
                        keyInfo.containerNumber = contNumberHolder[0];
                        keyInfo.containerName = containerName;

                        //Installing certificate
                        byte[] content = Base64Decoder.decode(dssCert.getContent());
                        // Installs into the newly imported container with the same PIN; a nonzero
                        // result stops the flow before anything is saved, so no record is stored.
                        int installResult = DSSNativeLibraryWrapper.installCertificate(keyInfo.providerType, keyInfo.containerNumber,
                                keyInfo.containerName, finalContainerPin,
                                content, content.length);
                        Logger.info("DSSCertificatesManagerNonQual", "Installed certificate with result: " + installResult);
                        if (installResult != 0) {
                            finishWithError(importPfxCallback,
                                    new DSSError(37, installResult));
                            return;
                        }

                        //Saving keys
                        boolean saved = StorageManager.getInstance().saveKeyPair(keyInfo);
                        // saveKeyPair adds a new record, whereas the other paths update an
                        // existing one with updateKeyPair.
                        if (saved) {
                            finishWithSuccess(importPfxCallback);
                        } else {
                            Logger.error("DSSCertificatesManagerNonQual", "Failed to save key info");
                            finishWithError(importPfxCallback,
                                    new DSSError(6));
                        }
                    }

                    @Override
                    public void error(@NonNull DSSNetworkError error) {
                        finishWithError(importPfxCallback, error);
                    }
                });
    }

    /**
     * Deletes the archived PFX of an exported certificate on the server
     */
    public static void deletePfx(@NonNull final DSSUser dssUser,
                                 @NonNull final DSSCertificate dssCert,
                                 @Nullable final DSSDeletePfxCallback deletePfxCallback) {
        // Only readiness, type Crt and the exported flag are checked; keys need not be on this
        // device, since the only action is the server call below.
        Logger.debug("DSSCertificatesManagerNonQual", "deletePfx() for " + dssUser + "; certificate id = " + dssCert.certificateId);

        //Checking if the user is ready to sign
        if (!dssUser.isReadyToSign()) {
            finishWithError(deletePfxCallback,
                    new DSSError(13));
            return;
        }

        if (dssCert.type != DSSCertificate.Type.Crt) {
            Logger.error("DSSCertificatesManagerNonQual", "The passed object is a request: " + dssCert);
            finishWithError(deletePfxCallback,
                    new DSSError(34));
            return;
        }

        //Checking if the certificate can be deleted
        if (!dssCert.exported) {
            Logger.error("DSSCertificatesManagerNonQual", "The signature keys have not been exported"
                    + " and thus cannot be deleted");
            finishWithError(deletePfxCallback,
                    new DSSError(34));
            return;
        }

        NetworkManager.getInstance().deleteArchivedPfx(dssUser, dssCert.certificateId, deletePfxCallback);
    }

    /**
     * Signs the certificate request with a key container from the given type of keys source.
     * Unlike {@link #signCertificateRequest(DSSUser, DSSCertificate, KeyInfo, KeysSource,
     * DSSSignCertificateRequestCallback)}, the processing is handed over to the UI coordinator.
     */
    public static void signCertificateRequest(@NonNull final DSSUser dssUser,
                                              @NonNull final DSSCertificate dssCert,
                                              @NonNull final KeysSourceIdentifier selectedStorage,
                                              @Nullable final DSSSignCertificateRequestCallback callback) {
        // Delegates with a null source activity.
        signCertificateRequest(null, dssUser, dssCert, selectedStorage, callback);
    }

    public static void signCertificateRequest(@Nullable Activity sourceActivity,
                                              @NonNull final DSSUser dssUser,
                                              @NonNull final DSSCertificate dssCert,
                                              @NonNull final KeysSourceIdentifier selectedStorage,
                                              @Nullable final DSSSignCertificateRequestCallback callback) {
        // Unlike the overload taking a KeyInfo, nothing is validated here: the callback is saved
        // on the shared coordinator instance, then the coordinator starts the
        // SignCertificateRequest action with the chosen storage type and the optional activity.
        Logger.debug("DSSCertificatesManagerNonQual", "signCertificateRequest() [default] for " + dssUser
                + "; request id = " + dssCert.requestId);

        ExternalCertificatesCoordinator.getInstance()
                .saveCallback(callback);
        ExternalCertificatesCoordinator.getInstance()
                .startCommonAction(sourceActivity,
                        dssUser,
                        BaseCoordinator.Action.SignCertificateRequest,
                        dssCert,
                        selectedStorage, false, false);
    }

    public static void installCertificate(@NonNull final DSSUser dssUser,
                                          @NonNull final DSSCertificate dssCert,
                                          @Nullable final DSSUserCallback callback) {
        Logger.debug("DSSCertificatesManagerNonQual", "installCertificate() for " + dssUser
                + "; certificate id = " + dssCert.certificateId);

        // The pair is found by request id because the certificate is not installed yet, so no
        // stored pair carries its certificate id; signCertificateRequest binds the request id to
        // the pair it signs with.
        KeyInfo keyPairToInstall = null;
        List<KeyInfo> keyPairs = StorageManager.getInstance().findKeyPairsByUser(dssUser.dssUserId);
        for (KeyInfo keyInfo : keyPairs) {
            if (keyInfo.requestId != null
                    && keyInfo.requestId.equals(dssCert.requestId)) {
                keyPairToInstall = keyInfo;
                break;
            }
        }
        if (keyPairToInstall == null) {
            Logger.error("DSSCertificatesManagerNonQual",
                    "No key container found to perform the operation");
            finishWithError(callback, new DSSError(35));
            return;
        }

        //Checking KeysSource
        if (keyPairToInstall.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric)) {
            // Local generic pairs are installed directly with a new KeysSourceLocalGeneric, which
            // resolves the same default PIN again; checking it here makes a missing PIN fail
            // before that call.
            String pin = KeyInfo.getDefaultPin(dssUser.dssUserId);
            if (pin == null || pin.isEmpty()) {
                finishWithError(callback, new DSSError(4));
                return;
            }
            installCertificate(dssUser,
                    dssCert,
                    keyPairToInstall,
                    new KeysSourceLocalGeneric(),
                    callback);
            return;
        }

        ExternalCertificatesCoordinator.getInstance()
                .saveCallback(callback);
        ExternalCertificatesCoordinator.getInstance()
                .startCommonAction(null,
                        dssUser,
                        BaseCoordinator.Action.InstallCertificate,
                        dssCert, null, false, false);
    }

    /**
     * Both error finishers log, then post the callback to the main thread; a null callback only
     * skips delivery. They differ only in the error type passed along with the keys source.
     */
    private static void finishSignRequestWithNetworkError(@Nullable final DSSSignCertificateRequestCallback callback,
                                                          @NonNull final DSSNetworkError error,
                                                          @NonNull final KeysSource selectedKeysSource) {
        Logger.error("DSSCertificatesManagerNonQual", "Finishing with error " + error);
        runOnMainThread(() -> {
            if (callback != null) {
                callback.error(error, selectedKeysSource);
            }
        });
    }

    private static void finishSignRequestWithError(@Nullable final DSSSignCertificateRequestCallback callback,
                                                   @NonNull final DSSError error,
                                                   @NonNull final KeysSource selectedKeysSource) {
        Logger.error("DSSCertificatesManagerNonQual", "Finishing with error " + error);
        runOnMainThread(() -> {
            if (callback != null) {
                callback.error(error, selectedKeysSource);
            }
        });
    }
}
