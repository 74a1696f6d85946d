package ru.zaltevio.MpMyDSSSDK.v2;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSAPIVersionsCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentIdNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSGetDocumentBinaryDataCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsHistoryCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsInfoCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignResultNetworkCallback;

/**
 * Static entry points for operation, document and signing requests. Each method only logs and
 * hands the call on to NetworkManager, DSSOperationsManagerNonQual or
 * ExternalCertificatesCoordinator, so results arrive only through the callbacks.
 */
public final class DSSOperationsManager extends CallbackInvoker {

    private static final String TAG = "DSSOperationsManager";

    //region Get operation(s)
    /**
     * Method to get list of operations associated with {@code user}.
     *
     * @param user user whose operations are requested
     * @param operationType Operation type to filter
     * @param operationId  Operation id if you want to get information for one particular operation
     * @param callback will be invoked when a response will arrive
     */
    public static void getOperationsList(@NonNull DSSUser user,
                                         @Nullable OperationType operationType,
                                         @Nullable String operationId,
                                         @Nullable DSSOperationsNetworkCallback callback) {
        Logger.debug(TAG, "getOperationsList() for " + user);
        // Filter by type and id; clientId is always null here. The overload below does the reverse
        // and passes only clientId.
        NetworkManager.getInstance().getOperations(user,
                operationType,
                operationId,
                null,
                callback);
    }
    /**
     * Method to get list of operations associated with {@code user}.
     *
     * @param user user whose operations are requested
     * @param clientId     client id to request operations for
     * @param callback          will be invoked when a response will arrive
     */
    public static void getOperationsList(@NonNull DSSUser user,
                                         @NonNull String clientId,
                                         @Nullable DSSOperationsNetworkCallback callback) {
        Logger.debug(TAG, "getOperationsList() for " + user);
        NetworkManager.getInstance().getOperations(user,
                null,
                null,
                clientId,
                callback);
    }
    /**
     * Get short information about available operations.
     *
     * @param user user whose operations are requested
     * @param callback  will be invoked when a response will arrive.
     */
    public static void getOperationsInfo(@NonNull DSSUser user, long interval,@Nullable String operationId,
                                         @Nullable DSSOperationsInfoCallback callback) {
        Logger.debug(TAG, "getOperationsInfo() for " + user);
        // interval and operationId are passed through unchanged; operationId may be null.
        NetworkManager.getInstance().getOperationsInfo(user, interval,operationId, callback);
    }

    /**
     * Get the records of what happened to the user's operations, {@code count} at a time from
     * {@code bookmark}, optionally only those with the given operation codes.
     */
    public static void getOperationsHistory(@NonNull DSSUser user, int count, int bookmark,
                                            @Nullable int[] operationCodes,
                                            @Nullable DSSOperationsHistoryCallback callback) {
        Logger.debug(TAG, "getOperationsHistory() for " + user);
        NetworkManager.getInstance().getOperationsHistory(user, count, bookmark, operationCodes, callback);
    }
    //endregion

    //region Confirm operation
    /**
     * Send operation confirmation result.
     * @param user      user who will confirm {@code approveRequest}
     * @param approveRequest result of user's interaction with transaction
     * @param callback   will be invoked when a response will arrive
     * @see DSSOperationsManagerNonQual
     */
    public static void confirmOperation(@NonNull DSSUser user,
                                        @NonNull ApproveRequest approveRequest,
                                        @Nullable DSSNetworkCallback callback) {
        Logger.debug(TAG, "confirmOperation() for " + user);
        // Only logs and delegates; the request must already carry its confirmation code or error
        // from the builder.
        DSSOperationsManagerNonQual.confirmOperation(user, approveRequest, callback);
    }

    /**
     * @param isSelectionEnabled Is certificate selection enabled
     * @param skipSnippet Whether the document snippet should be skipped
     * @see #confirmOperation(Activity, DSSUser, DSSOperation, SignMode, boolean, boolean, boolean, DSSApproveRequestNetworkCallback)
     */
    public static void confirmOperation(@NonNull DSSUser user,
                                        @NonNull DSSOperation operation,
                                        @Nullable SignMode signMode,
                                        boolean isSelectionEnabled,
                                        boolean skipSnippet,
                                        @Nullable DSSApproveRequestNetworkCallback callback) {
        // A null activity is passed, so the coordinator is started without a foreground activity.
        confirmOperation(null, user, operation, signMode, isSelectionEnabled, skipSnippet, false, callback);
    }

    /**
     * @param isSelectionEnabled Is certificate selection enabled
     * @param skipSnippet Whether the document snippet should be skipped
     * @see #confirmOperation(Activity, DSSUser, DSSOperation, SignMode, boolean, boolean, boolean, DSSApproveRequestNetworkCallback)
     */
    public static void confirmOperation(@NonNull DSSUser user,
                                        @NonNull DSSOperation operation,
                                        @Nullable SignMode signMode,
                                        boolean isSelectionEnabled,
                                        boolean skipSnippet,
                                        boolean checkCertificate,
                                        @Nullable DSSApproveRequestNetworkCallback callback) {
        confirmOperation(null, user, operation, signMode, isSelectionEnabled, skipSnippet, checkCertificate, callback);
    }

    /**
     * @param skipSnippet Whether the document snippet should be skipped
     * @see #confirmOperation(Activity, DSSUser, DSSOperation, SignMode, boolean, boolean, boolean, DSSApproveRequestNetworkCallback)
     */
    public static void confirmOperation(@Nullable Activity parentActivity,
                                        @NonNull DSSUser user,
                                        @NonNull DSSOperation operation,
                                        @Nullable SignMode signMode,
                                        boolean isSelectionEnabled,
                                        boolean skipSnippet,
                                        @Nullable DSSApproveRequestNetworkCallback callback)
    {

        Logger.debug(TAG, "confirmOperation() for " + user);
        // The callback goes to the coordinator rather than to startOperation, so it is saved
        // before the flow starts. Only the operation id of the DSSOperation is passed on.
        ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
        // This overload always starts without the certificate check; use the overload with
        // checkCertificate to enable it.
        ExternalCertificatesCoordinator.getInstance().startOperation(parentActivity, user, operation.operationId,
                signMode, isSelectionEnabled, skipSnippet, false);
    }

    /**
     * Confirm user's interactions with {@link DSSOperation}.
     * @param parentActivity Activity that is already in foreground or {@code null}
     * @param user      user who will confirm {@code operation}
     * @param operation result of user's interaction with transaction
     * @param signMode sign mode
     * @param isSelectionEnabled Is certificate selection enabled
     * @param skipSnippet Whether the document snippet should be skipped
     * @param checkCertificate Whether the user certificate should be checked or not.
     * @param callback   will be invoked when a response will arrive
     */
    public static void confirmOperation(@Nullable Activity parentActivity,
                                        @NonNull DSSUser user,
                                        @NonNull DSSOperation operation,
                                        @Nullable SignMode signMode,
                                        boolean isSelectionEnabled,
                                        boolean skipSnippet,
                                        boolean checkCertificate,
                                        @Nullable DSSApproveRequestNetworkCallback callback) {
        Logger.debug(TAG, "confirmOperation() for " + user);
        ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
        ExternalCertificatesCoordinator.getInstance().startOperation(parentActivity, user, operation.operationId,
                signMode, isSelectionEnabled, skipSnippet, checkCertificate);
    }
    //endregion

    //region Documents
    /**
     * Fetch general information about document from MyDSS service.
     *
     * @param user      user who will read document file
     * @param documentId   document id of user's document
     * @param callback will be invoked when a response will arrive
     */
    public static void getDocumentDescription(@NonNull DSSUser user,
                                              @NonNull String documentId,
                                              @Nullable DSSDocumentNetworkCallback callback) {
        Logger.debug(TAG, "getDocumentDescription() for " + user);
        NetworkManager.getInstance().getDocumentInfo(user, documentId, callback);
    }

    /**
     * Fetch document content from MyDSS service.
     * Checks first whether the operations endpoint supports API version 1.2
     * and passes the result on to the download.
     *
     * @param user      user who will read document file
     * @param docId   document id of user's document
     * @param callback will be invoked when a response will arrive
     */
    public static void getDocumentBinaryData(@NonNull final DSSUser user, @NonNull final String docId,
                                             @NonNull final DSSGetDocumentBinaryDataCallback callback) {
        Logger.debug(TAG, "getDocumentBinaryData() for " + user);
        // Supported versions are fetched on every call before the download starts. Only the
        // operations endpoint is queried.
        NetworkManager.getInstance().getApiVersions(user.serviceUrl, MyDss.DSSEndpoint.operations,
                new DSSAPIVersionsCallback() {
                    @Override
                    public void success(@NonNull String[] versions) {
                        boolean extendedFormat = false;
                        for (String version : versions) {
                            // Only an exact "1.2" entry enables the extended format. A list
                            // holding just "1.1" or "1.3" leaves it false, and the download still
                            // proceeds in the plain format.
                            if (version.equals("1.2")) {
                                extendedFormat = true;
                                break;
                            }
                        }
                        Logger.verbose(TAG, extendedFormat ?
                                "Allow to continue downloading" : "Deny to continue downloading");
                        NetworkManager.getInstance().getDocumentContent(user, docId, extendedFormat, callback);
                    }

                    @Override
                    public void error(@NonNull DSSNetworkError error) {
                        Logger.error(TAG, "Got an error while getting api versions: " + error.getMessage());
                        // A failed version lookup ends the call here with that error, and no
                        // download is attempted. The callback is non-null in this method and is
                        // called directly.
                        callback.error(error);
                    }
        });
    }

    /**
     * Upload document to MyDSS service.
     *
     * @param user      user who will upload document file
     * @param title document title
     * @param content document file as byte array
     * @param callback will be invoked when a response will arrive
     */
    public static void uploadDocument(@NonNull DSSUser user, @NonNull String title, @Nullable String snippetTemplate,
                                      @Nullable String previewTemplate,
                                      @NonNull byte[] content, @Nullable DSSDocumentIdNetworkCallback callback) {
        Logger.debug(TAG, "uploadDocument() for " + user);
        NetworkManager.getInstance().uploadDocument(user, title, snippetTemplate, previewTemplate,
                content, callback);
    }
    //endregion

    //region Sign
    /**
     * Method for signing documents.
     * @see DSSOperationsManagerNonQual#signDocuments(DSSUser, ApproveRequest, DSSSignResultNetworkCallback)
     *
    * @see #signDocuments(Activity, DSSUser, ArrayList, SignParams, DSSSignResultNetworkCallback)
     */
    public static void signDocuments(@NonNull DSSUser user, @NonNull ApproveRequest approveRequest,
                                     @Nullable DSSSignResultNetworkCallback callback) {
        Logger.debug(TAG, "signDocuments() for " + user);
        // Delegates the prepared request unchanged to the non-qualified manager.
        DSSOperationsManagerNonQual.signDocuments(user, approveRequest, callback);
    }

    /**
     * @param callback will be invoked when signing finishes
     */
    public static void signDocuments(@NonNull DSSUser user,
                                     @NonNull ArrayList<String> documentIds,
                                     @NonNull SignParams params,
                                     @Nullable DSSSignResultNetworkCallback callback) {
        signDocuments(null, user, documentIds, params, callback);
    }
    /**
     * @param callback will be invoked when signing finishes; gets an error if {@code documentIds} is empty
     */
    public static void signDocuments(@Nullable Activity parentActivity, @NonNull DSSUser user,
                                     @NonNull ArrayList<String> documentIds,
                                     @NonNull SignParams params,
                                     @Nullable DSSSignResultNetworkCallback callback) {
        Logger.debug(TAG, "signDocuments() for " + user);
        // An empty id list fails at once with error 34. The coordinator is then neither given the
        // callback nor started.
        if (documentIds.isEmpty()) {
            finishWithError(callback, new DSSError(34));
            return;
        }
        ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
        // The final false selects online signing; signDocumentsOffline passes true to the same
        // method.
        ExternalCertificatesCoordinator.getInstance()
                .startDocumentSigning(parentActivity, user, documentIds, params, false);
    }

    /**
     * @param documentIds document ids to sign
     * @param params   Signing parameters.
     * @param callback     will be invoked when signing finishes
     */
    public static void signDocumentsOffline(@NonNull DSSUser user,
                                            @NonNull ArrayList<String> documentIds,
                                            @NonNull SignParams params,
                                            @Nullable DSSApproveRequestNetworkCallback callback) {
        signDocumentsOffline(null, user, documentIds, params, callback);
    }

    /**
     * @param parentActivity     Activity that is already in foreground or {@code null}
     * @param documentIds  document ids to sign
     * @param params   Signing parameters.
     * @param callback     will be invoked when signing finishes; gets an error if {@code documentIds} is empty
     */
    public static void signDocumentsOffline(@Nullable Activity parentActivity,
                                            @NonNull DSSUser user,
                                            @NonNull ArrayList<String> documentIds,
                                            @NonNull SignParams params,
                                            @Nullable DSSApproveRequestNetworkCallback callback) {
        Logger.debug(TAG, "signDocumentsOffline() for " + user);
        // Same empty-list rule as the online variant: error 34 and no coordinator call.
        if (documentIds.isEmpty()) {
            finishWithResult(callback, (new ApproveRequest.Builder()).build(new DSSError(34)));
            return;
        }
        ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
        ExternalCertificatesCoordinator.getInstance()
                .startDocumentSigning(parentActivity, user, documentIds, params, true);
    }
    //endregion

    //region Classes

    public enum OperationType {
        /**
         * When confirming, DSSOperation.DSSOperationDataType is sent, not this enum; this one only
         * filters operation lists.
         */
        SecondaryAuthSignDocs, SignDocument, DecryptDocument, PrivateKeyAccess
    }

    /**
     * Chosen by the caller and passed unchanged to the coordinator when confirming.
     */
    public enum SignMode {
        Online,
        Offline
    }

    /**
     * Model class for sending approval result to MyDSS server.
     */
    public static class ApproveRequest {
        //region Private attributes
        protected String operationId;

        protected DSSOperation.DSSOperationDataType operationType;
        protected SignParams signParams;
        protected List<ConfirmedDocument> confirmedDocuments;
        protected List<DeclinedDocument> declinedDocuments;
        protected HashMap<String, String> parameters;

        protected long timestamp;
        protected String confirmationCode;
        protected DSSNetworkError networkError;

        protected DSSError error;
        //endregion

        //region Construct and build
        private ApproveRequest() {

        }

        @NonNull
        public static Builder builder() {
            return new Builder();
        }

        /**
         * On success only confirmationCode is set. Every failure path sets error instead
         * and returns early, leaving confirmationCode null, so callers must check getOfflineError
         * before using the code.
         */
        private void computeConfirmationCode(@NonNull DSSUser user) {
            // HMAC over key id, optional fingerprint and request JSON
            if (!user.isReadyToSign()) {
                // Nothing is hashed when the user cannot sign yet; error 13 is recorded instead.
                error = new DSSError(13);
                return;
            }

            // toRequestJSON calls buildJson again rather than reusing this text. The fields must
            // therefore not change after build, or the sent approvedOperation no longer matches
            // the hmac.
            String json = buildJson().toString();
            Logger.verbose(TAG, "ApproveRequest json: " + json);

            StringBuilder stringBuilder = new StringBuilder(user.myDssKeyId);
            if (user.fingerprintSet) {
                // Fingerprint mode with no stored encrypted fingerprint falls back to the current
                // device fingerprint.
                if (null == user.encryptedFingerprint) {
                    stringBuilder.append(MyDssCore.getInstance().getDeviceFingerprint());
                } else {
                    // Decrypts to the stored raw length. A null result aborts with error 11 rather
                    // than signing without the fingerprint part.
                    byte[] fingerprint = CryptoStoreManager.decrypt(user.encryptedFingerprint, user.rawFingerprintLength);
                    if (null != fingerprint) {
                        stringBuilder.append(new String(fingerprint));
                    } else {
                        error = new DSSError(11);
                        return;
                    }
                }
            }
            stringBuilder.append(json);

            // The HMAC input is the plain concatenation with no separators. For key id "k1",
            // fingerprint "fp" and JSON {"timeStamp":5} the signed text is k1fp{"timeStamp":5},
            // encoded as UTF-8.
            byte[] byteArrayToConfirm = stringBuilder.toString().getBytes(StandardCharsets.UTF_8);
            // generateHMAC writes its result into this fixed 32-byte buffer.
            byte[] hmacBuffer = new byte[32];
            Arrays.fill(hmacBuffer, (byte) 0);
            int res;
            // Any non-zero result is kept inside error 37 alongside the code, and confirmationCode
            // stays null.
            if ((res = DSSUser.generateHMAC(HandleHelper.getPointer(user.confHandle),
                    byteArrayToConfirm,
                    hmacBuffer)) != 0) {
                error = new DSSError(37, res);
                return;
            }
            confirmationCode = Base64Decoder.encodeBase64(hmacBuffer);
        }

        @NonNull
        private JSONObject buildJson() {
            JSONObject requestJson = new JSONObject();
            try {
                if (operationId != null) {
                    requestJson.put("id", operationId);
                }
                if (operationType != null) {
                    // The enum position is sent, not its name. Reordering or inserting
                    // DSSOperationDataType constants changes the number the server receives and
                    // the signed text.
                    requestJson.put("operationType", operationType.ordinal());
                }
                // Keys in parameters are written after the signParams JSON, so a parameters entry
                // named signTemplateId, certId or pinCode replaces the sign params value.
                if (signParams != null || parameters != null) {
                    JSONObject parametersObject;
                    if (signParams != null) {
                        parametersObject = signParams.toJSON();
                        if (parameters != null) {
                            for (String key : parameters.keySet()) {
                                // Values are added after the sign params entries.
                                parametersObject.put(key, parameters.get(key));
                            }
                        }
                    } else {
                        parametersObject = new JSONObject(parameters);
                    }
                    requestJson.put("parameters", parametersObject);
                }
                if (confirmedDocuments != null) {
                    JSONArray array = new JSONArray();
                    for (ConfirmedDocument document : confirmedDocuments) {
                        // Each document contributes only the fields its own toJSON writes. Null
                        // optional fields are left out, since put with null removes the key.
                        array.put(document.toJSON());
                    }
                    requestJson.put("confirmedDocuments", array);
                }
                if (declinedDocuments != null) {
                    JSONArray array = new JSONArray();
                    for (DeclinedDocument document : declinedDocuments) {
                        array.put(document.toJSON());
                    }
                    requestJson.put("declinedDocuments", array);
                }
                requestJson.put("timeStamp", timestamp);
            } catch (Exception e) {
                Logger.error(TAG, "Cannot construct JSON for ApproveRequest", e);
            }
            return requestJson;
        }

        /**
         * Setters return the builder for chaining. The build overloads all start from create, so
         * every result gets the same field copy and timestamp rule.
         */
        public static final class Builder {
            private String operationId;

            private DSSOperation.DSSOperationDataType operationType;
            private SignParams signParams;
            private List<ConfirmedDocument> confirmedDocuments;
            private List<DeclinedDocument> declinedDocuments;
            private HashMap<String, String> parameters;

            private long timestamp;

            @NonNull
            private ApproveRequest create() {
                final ApproveRequest approveRequest = new ApproveRequest();
                approveRequest.operationId = operationId;
                approveRequest.operationType = operationType;
                approveRequest.signParams = signParams;
                approveRequest.confirmedDocuments = confirmedDocuments;
                approveRequest.declinedDocuments = declinedDocuments;
                approveRequest.parameters = parameters;

                // A timestamp of 0 means "not set" and is replaced by the current time. An
                // explicit 0 can therefore never be sent. The value is fixed here once, so
                // repeated buildJson calls see the same timestamp.
                approveRequest.timestamp = (timestamp != 0) ? timestamp : MyDssCore.getCurrentTime();
                return approveRequest;
            }

            public Builder operationId(@NonNull String operationId) {
                this.operationId = operationId;
                return this;
            }

            public Builder operationType(@NonNull DSSOperation.DSSOperationDataType operationType) {
                this.operationType = operationType;
                return this;
            }

            public Builder signParams(@NonNull SignParams signParams) {
                this.signParams = signParams;
                return this;
            }

            /**
             * Allows confirmed documents to be used instead of `DSSOperation.DSSDocument` objects.
             * @param confirmedDocuments `ConfirmedDocument` objects list
             * @return this builder
             */
            public Builder preparedConfirmedDocuments(@NonNull List<ConfirmedDocument> confirmedDocuments) {
                // Stores the given list itself, not a copy. A later confirmedDocuments call
                // replaces it, since both setters write the same field.
                this.confirmedDocuments = confirmedDocuments;
                return this;
            }

            /**
             * Each document keeps only its id and hash. signedHash, signedDocId and decryptedDocId
             * stay null.
             */
            public Builder confirmedDocuments(@NonNull List<DSSOperation.DSSDocument> confirmedDocuments) {
                this.confirmedDocuments = new ArrayList<>();
                for (DSSOperation.DSSDocument document : confirmedDocuments) {
                    this.confirmedDocuments.add(new ConfirmedDocument(document.id, document.documentHash));
                }
                return this;
            }

            public Builder declinedDocuments(@NonNull List<DSSOperation.DSSDocument> declinedDocuments) {
                this.declinedDocuments = new ArrayList<>();
                for (DSSOperation.DSSDocument document : declinedDocuments) {
                    this.declinedDocuments.add(new DeclinedDocument(document.id, document.documentHash));
                }
                return this;
            }

            public Builder parameters(@NonNull HashMap<String, String> parameters) {
                this.parameters = parameters;
                return this;
            }

            public Builder timestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            @NonNull
            public ApproveRequest build(@NonNull DSSUser user) {
                // Always returns a request, even when computing the code fails. The failure is
                // carried in error.
                ApproveRequest result = create();
                result.computeConfirmationCode(user);
                return result;
            }

            @NonNull
            protected ApproveRequest build(@NonNull DSSError error) {
                ApproveRequest result = create();
                result.error = error;
                return result;
            }

            @NonNull
            protected ApproveRequest build(@NonNull DSSNetworkError error) {
                ApproveRequest result = create();
                result.networkError = error;
                return result;
            }
        }

        //endregion

        //region Getters
        @Nullable
        public String getOperationId() {
            return operationId;
        }

        @Nullable
        public DSSOperation.DSSOperationDataType getOperationType() {
            return operationType;
        }

        @Nullable
        public SignParams getSignParams() {
            return signParams;
        }

        @Nullable
        public List<ConfirmedDocument> getConfirmedDocuments() {
            return confirmedDocuments;
        }

        @Nullable
        public List<DeclinedDocument> getDeclinedDocuments() {
            return declinedDocuments;
        }

        @Nullable
        public HashMap<String, String> getParameters() {
            return parameters;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Nullable
        public DSSNetworkError getOnlineConfirmationResult() {
            return networkError;
        }

        @Nullable
        public DSSError getOfflineError() {
            return error;
        }

        public String getConfirmationCode() {
            return confirmationCode;
        }
        //endregion

        //region Additional
        @Override
        @NonNull
        public String toString() {
            return "ApproveRequest{" +
                    "transactionId='" + operationId + '\'' +
                    ", timestamp=" + timestamp +
                    ", confirmationCode='" + confirmationCode + '\'' +
                    '}';
        }

        @NonNull
        protected String toRequestJSON(boolean escape) {
            JSONObject requestJson = new JSONObject();
            try {
                // With escape true, approvedOperation holds the JSON as a string; otherwise it
                // holds a nested object. Either way the hmac was computed over the string form.
                requestJson.put("approvedOperation", escape ? buildJson().toString() : buildJson());
                // When confirmationCode is null, org.json's put with a null value removes the key,
                // so the request then carries no hmac entry at all.
                requestJson.put("hmac", confirmationCode);
            } catch (Exception e) {
                Logger.error(TAG, "Caught exception while converting ApproveRequest to json", e);
            }
            return requestJson.toString();
        }
        //endregion
    }

    /**
     * Request-side record of a rejected document. Only id and documentHash are serialised, so
     * declineReason never reaches the request JSON.
     */
    public static class DeclinedDocument {
        protected DeclinedDocument() { }

        public DeclinedDocument(@NonNull String id,
                                @NonNull String hash) {
            // Every document built through this constructor gets the same fixed reason, whatever
            // the caller wanted.
            this.declineReason = "not authorized";
            this.id = id;
            this.hash = hash;
        }

        protected String id;
        protected String hash;
        protected String declineReason;

        @NonNull
        public String getId() {
            return id;
        }

        @NonNull
        public String getHash() {
            return hash;
        }

        @NonNull
        public String getDeclineReason() {
            return declineReason;
        }

        //region Additional
        @Nullable
        protected JSONObject toJSON() {
            try {
                JSONObject object = new JSONObject();
                object.put("id", id);
                object.put("documentHash", hash);
                return object;
            } catch (Exception e) {
                Logger.error(TAG, "Failed to get JSON for document " + this, e);
            }
            return null;
        }
        //endregion
    }

    /**
     * Request-side record of an approved document. The constructor used decides which optional
     * fields are filled; the others stay null and are left out of the JSON.
     */
    public static class ConfirmedDocument {
        protected ConfirmedDocument() { }
        public ConfirmedDocument(@NonNull String id) { this.id = id; }
        public ConfirmedDocument(@NonNull String id, @NonNull String hash) {
            this.id = id;
            this.hash = hash;
        }

        public ConfirmedDocument(@NonNull String id, @NonNull String hash,
                                 @NonNull String decryptedDocId) {
            this.id = id;
            this.hash = hash;
            this.decryptedDocId = decryptedDocId;
        }

        public ConfirmedDocument(@NonNull String id, @NonNull String hash,
                                 @Nullable String signedHash, @Nullable String signedDocId) {
            this.id = id;
            this.hash = hash;
            this.signedHash = signedHash;
            this.signedDocId = signedDocId;
        }

        protected String id;
        protected String hash;
        protected String signedHash;
        protected String signedDocId;
        protected String decryptedDocId;

        @NonNull
        public String getId() {
            return id;
        }

        @NonNull
        public String getHash() {
            return hash;
        }

        @Nullable
        public String getSignedHash() {
            return signedHash;
        }

        @Nullable
        public String getSignedDocId() {
            return signedDocId;
        }

        @Nullable
        public String getDecryptedDocId() {
            return decryptedDocId;
        }

        //region Additional
        @Nullable
        protected JSONObject toJSON() {
            try {
                JSONObject object = new JSONObject();
                object.put("id", id);
                object.put("documentHash", hash);
                object.put("signedHash", signedHash);
                object.put("signedDocId", signedDocId);
                object.put("decryptedDocId", decryptedDocId);
                return object;
            } catch (Exception e) {
                Logger.error(TAG, "Failed to get JSON for document " + this, e);
            }
            return null;
        }

        //endregion
    }

    /**
     * Parsed server reply for one signed document. imported tells whether the JSON could be read at
     * all.
     */
    public static class SignResults extends ApiModel {
        protected SignResults() {}

        //region Private attributes
        private String refId;
        private String originalRefId;
        private String status;
        private String error;
        private String errorDescription;
        //endregion

        //region Getters
        public String getRefId() {
            return refId;
        }

        public String getOriginalRefId() { return  originalRefId; }

        public String getStatus() {
            return status;
        }

        @Nullable
        public String getError() {
            return error;
        }

        @Nullable
        public String getErrorDescription() {
            return errorDescription;
        }
        //endregion

        //region Additional
        @Override
        @NonNull
        public String toString() {
            return "SignResults{" +
                    "refId='" + refId + '\'' +
                    ", originalRefId='" + originalRefId + '\'' +
                    ", status='" + status + '\'' +
                    ", error='" + error + '\'' +
                    ", errorDescription='" + errorDescription + '\'' +
                    '}';
        }

        @Override
        @NonNull
        protected SignResults importFromAPI(@NonNull String json) {
            // On a parse failure, fields assigned before the exception keep their values, imported
            // becomes false, and this is still returned.
            try {
                JSONObject jsonObject = new JSONObject(json);
                refId = JsonUtils.getStringParam(jsonObject, "refId");
                originalRefId = JsonUtils.getStringParam(jsonObject, "originalRefId");
                status = JsonUtils.getStringParam(jsonObject, "status");
                error = JsonUtils.getStringParam(jsonObject, "error");
                errorDescription = JsonUtils.getStringParam(jsonObject, "errorDescription");
                imported = true;
            } catch (Exception e) {
                Logger.error(TAG, "Failed to import sign results", e);
                imported = false;
            }
            return this;
        }

        //endregion
    }

    /**
     * Serializable so it can be carried between components. toJSON also writes a pinCode entry
     * beside the two ids.
     */
    public static class SignParams implements Serializable {
        protected SignParams() { }
        public SignParams(@NonNull String signTemplateId, @NonNull String certId) {
            this.signTemplateId = signTemplateId;
            this.certId = certId;
        }

        //region Private attributes
        private String signTemplateId;
        private String certId;
        //endregion

        //region Getters
        @NonNull
        public String getSignTemplateId() {
            return signTemplateId;
        }

        @NonNull
        public String getCertId() {
            return certId;
        }
        //endregion

        //region Additional
        protected JSONObject toJSON() {
            JSONObject paramsJson = new JSONObject();
            try {
                paramsJson.put("signTemplateId", signTemplateId);
                paramsJson.put("certId", certId);
                paramsJson.put("pinCode", "");
            } catch (Exception e) {
                Logger.error(TAG, "Cannot construct JSON for SignParams", e);
            }
            return paramsJson;
        }
        //endregion
    }

    //endregion
}
