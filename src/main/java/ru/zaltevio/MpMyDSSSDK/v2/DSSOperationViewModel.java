/*
 * Drives a screen that either shows a server-side operation so the user can confirm or decline it,
 * or signs documents listed by id. initialize picks the mode from intent extras, and
 * resolveNextState then either loads the operation or fetches the document descriptions, moving
 * the screen through integer states. While a document is open, downloadPage fills per-document
 * maps keyed by document id, and renderPage turns those files into bitmaps. In raw view each page
 * is its own PDF file; in preview the document is one PDF that shares pdfRenderer. Confirming,
 * declining or signing picks a key source: the local generic key goes straight to the request, a
 * local PIN key continues in provideKeysPin, and any other source asks for a PIN and finishes in
 * actionAfterDetectedTag with the card key source. Each result is handed to the
 * ExternalCertificatesCoordinator singleton after temporary page files are deleted.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSGetDocumentBinaryDataCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPDFNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignResultNetworkCallback;

public class DSSOperationViewModel extends NfcModel {
    /**
     * A non-null value from the intent selects operation mode. loadOperation matches fetched
     * operations against it.
     */
    private String operationId;
    private DSSOperation operation;
    /**
     * Parsed with SignMode.valueOf in initialize and passed unchanged to every
     * confirmOperationInternal call.
     */
    private DSSOperationsManager.SignMode signMode;
    /**
     * Fallback read by isSelectionEnabled when the operation itself does not force a selection
     * mode.
     */
    private boolean selectionEnabled = false;
    private boolean skippingSnippet = false;
    private boolean checkCertificate = false;
    private boolean showingOperation = false;
    /**
     * Chooses which list the selected documents go into, confirmed or declined, and which action
     * nextActionRunnable repeats.
     */
    private boolean operationConfirmed = false;
    /**
     * Ids for signing mode. Their count is the target that downloadDocuments waits for before it
     * sets state 1.
     */
    private ArrayList<String> documentIds = null;
    private DSSOperationsManager.SignParams signParams = null;
    private boolean signingOffline = false;
    /**
     * Stays null until downloadDocuments starts. resolveNextState checks for null so the
     * descriptions are fetched only once.
     */
    private List<DSSOperation.DSSDocument> documentsToSign = null;
    /**
     * A set, so selecting the same document twice still counts once in selectedDocumentsCounter.
     */
    private Set<DSSOperation.DSSDocument> selectedDocuments = null;
    private MutableLiveData<Integer> selectedDocumentsCounter = null;
    private List<DSSOperation.Caption> captionList = null;
    private DSSOperation.DSSDocument currentDocument = null;
    /**
     * True: each page is a separate one-page PDF fetched on demand. False: one preview PDF holds
     * every page.
     */
    private boolean rawView = false;
    /**
     * Tasks for the open document only. closeDocument cancels them, and it is null while no
     * document is open.
     */
    private ArrayList<AsyncTask> downloadTasks = null;
    /**
     * Renderer over the single preview file, kept open across renderPage calls. Raw view opens a
     * short-lived renderer per page instead.
     */
    private PdfRenderer pdfRenderer = null;
    /**
     * Page totals by document id. A value of 0 means the total is not known yet.
     */
    private HashMap<String, Integer> totalPageCounts = null;
    private HashMap<String, MutableLiveData<Integer>> downloadedPagesCounts = null;
    /**
     * Downloaded page files by document id. In raw view the list index equals the page index.
     */
    private Map<String, List<File>> pdfPages = null;
    /**
     * Set by downloadDoc's background save just before state 5 is posted, and read back through
     * getFile.
     */
    private File downloadedFile = null;

    /**
     * Fetches the operation, checks that each of its documents is viewable, builds captions, and
     * selects every document before going on.
     */
    private void loadOperation() {
        setState(-2);
        // The call is filtered by operationId, but the results are still searched for an exact id
        // match. If none matches, the screen closes with DSSNetworkError(41).
        DSSOperationsManager.getOperationsList(this.user, null, this.operationId, new DSSOperationsNetworkCallback() {
            @Override
            public void success(@NonNull DSSOperation[] operations) {
                for (DSSOperation operation : operations) {
                    if (DSSOperationViewModel.this.operationId.equals(operation.operationId)) {
                        Logger.info("DSSOperationViewModel", "Reloaded operation, moving to showing");
                        DSSOperationViewModel.this.operation = operation;
                        // One document with neither a snippet nor a raw view aborts the whole
                        // operation, even when the other documents are viewable.
                        for (DSSOperation.DSSDocument document : DSSOperationViewModel.this.operation.getDocuments()) {
                            if (!document.isSnippetViewAvailable && !document.isRawViewAvailable) {
                                DSSOperationViewModel.this.closeWithError(new DSSNetworkError(13));
                                return;
                            }
                        }
                        DSSOperation.DSSOperationDescription description = DSSOperationViewModel.this.operation.getDescription();
                        if (description != null) {
                            // Copied into a mutable list so that the fallback entry below can be
                            // added.
                            DSSOperationViewModel.this.captionList = new ArrayList<>(description.parseCaption());
                            if (DSSOperationViewModel.this.captionList.isEmpty()) {
                                Logger.warn("DSSOperationViewModel", "Failed to parse caption");
                                // Fallback: the unparsed caption becomes one entry under the
                                // operation-info label. A null or empty caption leaves the list
                                // empty.
                                if (description.getCaption() != null && !description.getCaption().isEmpty()) {
                                    DSSOperationViewModel.this.captionList.add(new DSSOperation.Caption(DSSOperationViewModel.this.getString(R.string.dsssdk_label_operation_info), description.getCaption()));
                                }
                            }
                        } else {
                            // getCaptionList later replaces the null with a fresh empty list.
                            DSSOperationViewModel.this.captionList = null;
                        }
                        // Every document starts selected, so an operation with 3 documents starts
                        // the counter at 3.
                        DSSOperationViewModel.this.getSelectedDocuments().addAll(Arrays.asList(DSSOperationViewModel.this.operation.getDocuments()));
                        DSSOperationViewModel.this.getSelectedDocumentsCounter().setValue(DSSOperationViewModel.this.getSelectedDocuments().size());
                        DSSOperationViewModel.this.setState(-3);
                        // operation is now non-null, so resolveNextState picks state 1 or 2
                        // instead of loading again.
                        DSSOperationViewModel.this.resolveNextState();
                        return;
                    }
                }
                Logger.warn("DSSOperationViewModel", "Operation with id " + DSSOperationViewModel.this.operationId + " not found, quitting");
                DSSOperationViewModel.this.closeWithError(new DSSNetworkError(41));
            }

            @Override
            public void error(@NonNull DSSNetworkError error) {
                DSSOperationViewModel.this.closeWithError(error);
            }

            @Override
            public void onTaskCreated(@NonNull AsyncTask task) {
                DSSOperationViewModel.this.addTask(task);
            }
        });
    }

    /**
     * Sends all description requests at once. Each success appends in completion order, so
     * documentsToSign need not follow the order of documentIds.
     */
    private void downloadDocuments() {
        setState(-2);
        // Created before any request so that resolveNextState no longer sees null and does not
        // start a second download.
        this.documentsToSign = new ArrayList<>();
        for (final String documentId : this.documentIds) {
            DSSOperationsManager.getDocumentDescription(this.user, documentId, new DSSDocumentNetworkCallback() {
                @Override
                public void success(@NonNull DSSOperation.DSSDocument document) {
                    DSSOperationViewModel.this.documentsToSign.add(document);
                    Logger.info("DSSOperationViewModel", "Downloaded " + DSSOperationViewModel.this.documentsToSign.size() + " documents");
                    // With 3 ids, only the third success sets state 1. After any error the screen
                    // closes, so the count never reaches the target.
                    if (DSSOperationViewModel.this.documentsToSign.size() == DSSOperationViewModel.this.documentIds.size()) {
                        DSSOperationViewModel.this.setState(1);
                    }
                }

                @Override
                public void error(@NonNull DSSNetworkError error) {
                    DSSOperationViewModel.this.closeWithError(error);
                }

                @Override
                public void onTaskCreated(@NonNull AsyncTask task) {
                    DSSOperationViewModel.this.addTask(task);
                }
            });
        }
    }

    /**
     * Retry resets the state and calls downloadPage for the same index. Close on page 0 moves to
     * state 6, and on later pages only resets the state.
     */
    private void showPageLoadError(String message, final int pageIndex) {
        setMessage(new UiMessage().setTitleId(R.string.dsssdk_dialog_failed_to_load_document).setDescription(message).setPrimaryAction(getString(R.string.dsssdk_action_retry), new Runnable() {
            @Override
            public void run() {
                DSSOperationViewModel.this.retryPageLoad(pageIndex);
            }
        }).setSecondaryAction(getString(R.string.dsssdk_action_close), new Runnable() {
            @Override
            public void run() {
                DSSOperationViewModel.this.closePageLoadError(pageIndex);
            }
        }));
    }

    /**
     * Retry runs nextActionRunnable, which repeats the confirm, decline or sign action chosen
     * last.
     */
    private void showProcessError(@NonNull String message) {
        setMessage(new UiMessage().setTitleId(R.string.dsssdk_dialog_failed_to_load_document).setDescription(message).setPrimaryAction(getString(R.string.dsssdk_action_retry), new Runnable() {
            @Override
            public void run() {
                DSSOperationViewModel.this.retryProcess();
            }
        }).setSecondaryAction(getString(R.string.dsssdk_action_close), new Runnable() {
            @Override
            public void run() {
                DSSOperationViewModel.this.closeProcessError();
            }
        }));
    }

    /**
     * Deletes every file named in pdfPages across all documents, whether or not its delete
     * succeeds. The map entries themselves are left in place.
     */
    private void deleteTempFiles() {
        for (String documentId : getPdfPages().keySet()) {
            Logger.debug("DSSOperationViewModel", "Removing files for: " + documentId);
            List<File> list = getPdfPages().get(documentId);
            if (list != null) {
                for (File file : list) {
                    Logger.debug("DSSOperationViewModel", file.getAbsolutePath() + " deleted: " + file.delete());
                }
            }
        }
    }

    /**
     * Handles a key-related DSSError from the card path: either asks for the PIN again, or closes
     * the screen.
     */
    private void handleKeyError(@NonNull DSSError error, String certificateId) {
        Logger.info("DSSOperationViewModel", "Key pair does not exist");
        // Only the card key source with error type 5 gets a second PIN attempt. Every other error
        // closes the screen.
        if ((this.keysSource instanceof KeysSourceRutokenNFC) && error.getType() == 5) {
            Logger.info("DSSOperationViewModel", "Password for card incorrect");
            KeyInfo keyInfo = findKeyInfo(certificateId);
            if (keyInfo == null) {
                Logger.warn("DSSOperationViewModel", "Key pair does not exist");
            } else if (StorageManager.getInstance().removeProtectionItem(getSerialNumber(keyInfo.containerName))) {
                this.needsReencryption = true;
                setMessage(new UiMessage().setTitleId(R.string.dsssdk_dialog_internal_error_password_incorrect).setPrimaryAction(getString(R.string.dsssdk_action_ok), new Runnable() {
                    @Override
                    public void run() {
                        DSSOperationViewModel.this.requestPinAgain();
                    }
                }));
                return;
            }
        }
        closeWithError(error);
    }

    /**
     * Saves pinProtection under the serial number of the key's container. It returns with nothing
     * saved when pinProtection is null, the key is not found, or no serial number is resolved.
     */
    private void rememberFingerprint(String certificateId) {
        if (this.pinProtection == null) {
            return;
        }
        KeyInfo keyInfo = findKeyInfo(certificateId);
        if (keyInfo == null) {
            Logger.warn("DSSOperationViewModel", "Key pair does not exist");
            return;
        }
        String serialNumber = getSerialNumber(keyInfo.containerName);
        if (serialNumber == null) {
            Logger.warn("DSSOperationViewModel", "Failed to get serial number for " + keyInfo.containerName);
            return;
        }
        this.pinProtection.setSerialNumber(serialNumber);
        StorageManager.getInstance().saveProtectionItem(this.pinProtection);
    }

    /**
     * Returns the operation set by loadOperation; before that succeeds the field is still null.
     */
    @NonNull
    protected DSSOperation getOperation() {
        return this.operation;
    }

    /**
     * Worked cases: no operation or at most 1 document gives false; ForcePartialPackageOperation
     * gives true; ForceEntirePacketOperation gives false; any other non-None mode logs a warning
     * and uses the intent flag; a null or None mode also uses the intent flag.
     */
    protected boolean isSelectionEnabled() {
        DSSOperation current = this.operation;
        if (current == null || current.getDocuments().length <= 1) {
            return false;
        }
        if (this.operation.getDocumentSelectionMode() != null && this.operation.getDocumentSelectionMode() != DSSOperation.PackageOperationConfirmationMode.None) {
            if (this.operation.getDocumentSelectionMode() == DSSOperation.PackageOperationConfirmationMode.ForcePartialPackageOperation) {
                return true;
            }
            if (this.operation.getDocumentSelectionMode() == DSSOperation.PackageOperationConfirmationMode.ForceEntirePacketOperation) {
                return false;
            }
            Logger.warn("DSSOperationViewModel", "Unknown value of packageOperationConfirmationMode = " + this.operation.getDocumentSelectionMode() + ", continue with flag isSelectionEnabled = " + this.selectionEnabled);
            return this.selectionEnabled;
        }
        return this.selectionEnabled;
    }

    /**
     * Only meaningful in operation mode, where an operation has been loaded.
     */
    protected boolean isSkippingSnippet() {
        return this.operation != null && this.skippingSnippet;
    }

    protected boolean getCheckCertificate() {
        return this.checkCertificate;
    }

    protected boolean isShowingOperation() {
        return this.showingOperation;
    }

    /**
     * Created lazily, so callers never see null, even before loadOperation.
     */
    @NonNull
    protected Set<DSSOperation.DSSDocument> getSelectedDocuments() {
        if (this.selectedDocuments == null) {
            this.selectedDocuments = new HashSet<>();
        }
        return this.selectedDocuments;
    }

    @NonNull
    protected MutableLiveData<Integer> getSelectedDocumentsCounter() {
        if (this.selectedDocumentsCounter == null) {
            this.selectedDocumentsCounter = new MutableLiveData<>();
        }
        return this.selectedDocumentsCounter;
    }

    @NonNull
    protected List<DSSOperation.Caption> getCaptionList() {
        if (this.captionList == null) {
            this.captionList = new ArrayList<>();
        }
        return this.captionList;
    }

    @NonNull
    protected List<DSSOperation.DSSDocument> getDocumentsToSign() {
        if (this.documentsToSign == null) {
            this.documentsToSign = new ArrayList<>();
        }
        return this.documentsToSign;
    }

    protected DSSOperation.DSSDocument getCurrentDocument() {
        return this.currentDocument;
    }

    @NonNull
    protected HashMap<String, Integer> getTotalPageCounts() {
        if (this.totalPageCounts == null) {
            this.totalPageCounts = new HashMap<>();
        }
        return this.totalPageCounts;
    }

    /**
     * Expects an open document. An unseen id is stored as 0, which downloadPage reads as "total
     * unknown".
     */
    protected int getTotalPageCountForCurrentDocument() {
        if (!getTotalPageCounts().containsKey(this.currentDocument.id)) {
            getTotalPageCounts().put(this.currentDocument.id, 0);
        }
        Integer num = getTotalPageCounts().get(this.currentDocument.id);
        return num == null ? 0 : num;
    }

    @NonNull
    protected HashMap<String, MutableLiveData<Integer>> getDownloadedPagesCount() {
        if (this.downloadedPagesCounts == null) {
            this.downloadedPagesCounts = new HashMap<>();
        }
        return this.downloadedPagesCounts;
    }

    /**
     * The first access for a document creates a counter that starts at 0, so the requireNonNull
     * below finds the entry just ensured.
     */
    @NonNull
    protected MutableLiveData<Integer> getDownloadedPagesCountForCurrentDocument() {
        if (!getDownloadedPagesCount().containsKey(this.currentDocument.id)) {
            getDownloadedPagesCount().put(this.currentDocument.id, new MutableLiveData<>(0));
        }
        return Objects.requireNonNull(getDownloadedPagesCount().get(this.currentDocument.id));
    }

    @NonNull
    protected Map<String, List<File>> getPdfPages() {
        if (this.pdfPages == null) {
            this.pdfPages = new HashMap<>();
        }
        return this.pdfPages;
    }

    /**
     * Returns the live list stored in the map. downloadPage's callback appends to this same
     * object, so the map sees new pages without another put.
     */
    @NonNull
    protected List<File> getPdfPagesForCurrentDocument() {
        if (!getPdfPages().containsKey(this.currentDocument.id)) {
            getPdfPages().put(this.currentDocument.id, new ArrayList<>());
        }
        return Objects.requireNonNull(getPdfPages().get(this.currentDocument.id));
    }

    protected File getFile() {
        return this.downloadedFile;
    }

    // QR codes are not handled on this screen
    @Override
    protected void checkRecognizedQR(@NonNull DSSQRCode code) {
    }

    /**
     * Reads the mode and its options from the intent. When both an operation id and document ids
     * are present, operation mode wins.
     */
    @Override
    protected boolean initialize(Intent intent) {
        if (super.initialize(intent)) {
            try {
                this.operationId = intent.getStringExtra("dsssdk_extra_operation_id");
                this.documentIds = intent.getStringArrayListExtra("dsssdk_extra_document_ids");
                if (this.operationId == null && this.documentIds == null) {
                    Logger.error("DSSOperationViewModel", "Suddenly, both operation id and document ids are null");
                    return false;
                }
                if (this.operationId != null) {
                    this.showingOperation = true;
                    // valueOf throws for a missing or unknown mode name. The catch below turns
                    // that into a failed initialization.
                    this.signMode = DSSOperationsManager.SignMode.valueOf(intent.getStringExtra("dsssdk_extra_sign_mode"));
                    this.selectionEnabled = intent.getBooleanExtra("dsssdk_extra_is_selection_enabled", false);
                    this.skippingSnippet = intent.getBooleanExtra("dsssdk_extra_is_skipping_snippet", false);
                    this.checkCertificate = intent.getBooleanExtra("dsssdk_extra_check_certificate", false);
                } else {
                    this.showingOperation = false;
                    // A wrong type for this extra fails the cast, which is caught the same way.
                    this.signParams = (DSSOperationsManager.SignParams) intent.getSerializableExtra("dsssdk_extra_sign_params");
                    this.signingOffline = intent.getBooleanExtra("dsssdk_extra_is_signing_offline", false);
                }
                return true;
            } catch (Exception e) {
                Logger.error("DSSOperationViewModel", "Failed to parse given intent", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Moves the screen on from whatever data is loaded so far. It is called again by loadOperation
     * once the operation arrives.
     */
    @Override
    protected void resolveNextState() {
        Logger.info("DSSOperationViewModel", "Resolving state, current state: " + getStateValue());
        if (this.showingOperation) {
            if (this.operation == null) {
                loadOperation();
            } else if (this.operation.getDocuments().length == 1 && this.skippingSnippet && (this.operation.getDocuments()[0].isRawViewAvailable || this.operation.getDocuments()[0].isPrintableViewAvailable)) {
                this.currentDocument = this.operation.getDocuments()[0];
                this.rawView = this.operation.getDocuments()[0].isRawViewAvailable;
                this.downloadTasks = new ArrayList<>();
                setState(2);
            } else {
                setState(1);
            }
        } else if (this.documentIds != null && this.documentsToSign == null) {
            downloadDocuments();
        }
    }

    @Override
    protected void onWorkInterrupted() {
        super.onWorkInterrupted();
        // Page files of an interrupted session are removed, just as they are on a finished one.
        deleteTempFiles();
    }

    @Override
    protected boolean isResultDeliveredAsApproveRequest() {
        // Operation mode and offline signing finish with an ApproveRequest. Online signing
        // finishes with SignResults.
        return this.showingOperation || this.signingOffline;
    }

    /**
     * Each change re-publishes the set size so observers of the counter stay in step with the set.
     */
    protected void selectDocument(DSSOperation.DSSDocument document) {
        Logger.info("DSSOperationViewModel", "Selected document " + document.id);
        getSelectedDocuments().add(document);
        getSelectedDocumentsCounter().setValue(getSelectedDocuments().size());
    }

    protected void unselectDocument(DSSOperation.DSSDocument document) {
        Logger.info("DSSOperationViewModel", "Unselected document " + document.id);
        getSelectedDocuments().remove(document);
        getSelectedDocumentsCounter().setValue(getSelectedDocuments().size());
    }

    /**
     * Drops the previous renderer reference and starts a new task list before state 3, so
     * downloads for this document are tracked apart from others.
     */
    protected void openDocument(@NonNull DSSOperation.DSSDocument document, boolean isRawView) {
        Logger.info("DSSOperationViewModel", "Opened document with id " + document.id + ", raw mode: " + isRawView);
        this.currentDocument = document;
        this.rawView = isRawView;
        this.pdfRenderer = null;
        this.downloadTasks = new ArrayList<>();
        setState(3);
    }

    protected void confirmOperation() {
        this.operationConfirmed = true;
        process();
    }

    /**
     * Declining first asks a yes/no question. No does nothing, and Yes sends the decline through
     * declineConfirmed.
     */
    protected void declineOperation() {
        this.operationConfirmed = false;
        setMessage(new UiMessage().setTitleId(R.string.dsssdk_dialog_question_decline_docs).setPrimaryAction(getString(R.string.dsssdk_action_yes), new Runnable() {
            @Override
            public void run() {
                DSSOperationViewModel.this.declineConfirmed();
            }
        }).setSecondaryAction(getString(R.string.dsssdk_action_no), new Runnable() {
            @Override
            public void run() {
            }
        }));
    }

    /**
     * Sends the confirm or decline once checkKey passes. A null key source or the local generic
     * one signs here; any other source first asks for a PIN and continues in provideKeysPin.
     */
    protected void process() {
        if (checkKey()) {
            KeysSourceIdentifier keysSourceIdentifier = DSSKeysManagerNonQual.getKeysSourceIdentifier(this.user, this.operation.certificateId);
            this.keysSourceIdentifier = keysSourceIdentifier;
            if (keysSourceIdentifier != null && !keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric)) {
                requestPinForKeys(DSSViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS);
                return;
            }
            setState(-2);
            ArrayList<DSSOperation.DSSDocument> documents = new ArrayList<>(this.selectedDocuments);
            // Confirmed: the selected documents go as the first list and null as the second.
            // Declined: the order is swapped.
            DSSOperationsManagerNonQual.confirmOperationInternal(this.user, this.operation, this.operationConfirmed ? documents : null, this.operationConfirmed ? null : documents, this.signMode, new KeysSourceLocalGeneric(), new DSSApproveRequestNetworkCallback() {
                @Override
                public void success(@NonNull DSSOperationsManager.ApproveRequest approveRequest) {
                    DSSOperationViewModel.this.finishWithSuccess(approveRequest);
                }

                @Override
                public void error(@NonNull DSSOperationsManager.ApproveRequest approveRequest) {
                    // An ApproveRequest that carries a DSSError is delivered as a result. One with
                    // only a network error shows a retry dialog and leaves the screen open.
                    if (approveRequest.error != null) {
                        DSSOperationViewModel.this.finishWithError(approveRequest);
                    } else {
                        DSSOperationViewModel.this.showProcessError(approveRequest.networkError.getMessage());
                    }
                }

                @Override
                public void onTaskCreated(@NonNull AsyncTask task) {
                    DSSOperationViewModel.this.addTask(task);
                }
            });
        }
    }

    /**
     * Signs documentsToSign once checkKey passes. Offline signing skips the key-source lookup and
     * returns an ApproveRequest; online signing follows the same key-source rule as process.
     */
    protected void signDocuments() {
        if (checkKey()) {
            if (this.signingOffline) {
                setState(-2);
                DSSOperationsManagerNonQual.signDocumentsOffline(this.user, this.documentsToSign, this.signParams, new DSSApproveRequestNetworkCallback() {
                    @Override
                    public void success(@NonNull DSSOperationsManager.ApproveRequest approveRequest) {
                        DSSOperationViewModel.this.finishWithSuccess(approveRequest);
                    }

                    @Override
                    public void error(@NonNull DSSOperationsManager.ApproveRequest approveRequest) {
                        DSSOperationViewModel.this.finishWithError(approveRequest);
                    }

                    @Override
                    public void onTaskCreated(@NonNull AsyncTask task) {
                        DSSOperationViewModel.this.addTask(task);
                    }
                });
                return;
            }
            KeysSourceIdentifier keysSourceIdentifier = DSSKeysManagerNonQual.getKeysSourceIdentifier(this.user, this.signParams.getCertId());
            this.keysSourceIdentifier = keysSourceIdentifier;
            if (keysSourceIdentifier != null && !KeysSourceIdentifier.localGeneric.equals(keysSourceIdentifier)) {
                requestPinForKeys(DSSViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS);
                return;
            }
            setState(-2);
            DSSOperationsManagerNonQual.signDocuments(this.user, this.documentsToSign, this.signParams, new KeysSourceLocalGeneric(), new DSSSignResultNetworkCallback() {
                @Override
                public void success(@NonNull DSSOperationsManager.SignResults[] signResults) {
                    DSSOperationViewModel.this.finishWithSuccess(signResults);
                }

                @Override
                public void error(@NonNull DSSError dssError) {
                    // A signing DSSError ends the screen, while a network error below leaves it
                    // open with a retry option.
                    DSSOperationViewModel.this.closeWithError(dssError);
                }

                @Override
                public void error(@NonNull DSSNetworkError dssNetworkError) {
                    DSSOperationViewModel.this.showProcessError(dssNetworkError.getMessage());
                }

                @Override
                public void onTaskCreated(@NonNull AsyncTask task) {
                    DSSOperationViewModel.this.addTask(task);
                }
            });
        }
    }

    /**
     * Each finish deletes page files, sets state -1 and only then hands the result to the
     * coordinator singleton.
     */
    protected void finishWithSuccess(@NonNull DSSOperationsManager.SignResults[] signResults) {
        deleteTempFiles();
        setState(-1);
        ExternalCertificatesCoordinator.getInstance().onSignResults(signResults);
    }

    protected void finishWithSuccess(@NonNull DSSOperationsManager.ApproveRequest approveRequest) {
        deleteTempFiles();
        setState(-1);
        ExternalCertificatesCoordinator.getInstance().onApproveSuccess(approveRequest);
    }

    protected void finishWithError(@NonNull DSSOperationsManager.ApproveRequest approveRequest) {
        deleteTempFiles();
        setState(-1);
        ExternalCertificatesCoordinator.getInstance().onApproveError(approveRequest);
    }

    /**
     * Loads page data for the open document. Raw view fetches one page per call; preview fetches
     * the whole file once.
     */
    protected void downloadPage(final int pageIndex) {
        if (getCurrentDocument() == null) {
            Logger.debug("DSSOperationViewModel", "CurrentDocument is null");
            return;
        }
        final MutableLiveData<Integer> downloadedPagesCountForCurrentDocument = getDownloadedPagesCountForCurrentDocument();
        final int downloadedCount = downloadedPagesCountForCurrentDocument.getValue() == null ? 0 : downloadedPagesCountForCurrentDocument.getValue();
        Logger.debug("DSSOperationViewModel", "Currently downloaded " + downloadedCount + " pages");
        int totalPageCountForCurrentDocument = getTotalPageCountForCurrentDocument();
        // A total of 0 means it is unknown, so this check stops requests only after a total was
        // learned. With a total of 5, index 5 returns here and index 4 goes on.
        if (totalPageCountForCurrentDocument != 0 && pageIndex >= totalPageCountForCurrentDocument) {
            Logger.debug("DSSOperationViewModel", "All pages have been downloaded");
            return;
        }
        final List<File> pdfPagesForCurrentDocument = getPdfPagesForCurrentDocument();
        // Preview: any file in the list means the whole document is already present. Raw: an index
        // below the list size is already downloaded.
        if (!pdfPagesForCurrentDocument.isEmpty()) {
            if (this.rawView && pageIndex < pdfPagesForCurrentDocument.size()) {
                Logger.debug("DSSOperationViewModel", "Page with index " + pageIndex + " was already downloaded");
                return;
            } else if (!this.rawView) {
                Logger.debug("DSSOperationViewModel", "Already downloaded entire file");
                return;
            }
        }
        Logger.info("DSSOperationViewModel", "Loading page with index " + pageIndex + " for " + (this.rawView ? "raw view" : "preview"));
        // The callback captures downloadedCount and the page list as they were when the call
        // started.
        DSSPDFNetworkCallback callback = new DSSPDFNetworkCallback() {
            @Override
            public void success(@NonNull File file, int pageCount) {
                // The file is appended before it is opened, at the next list position.
                pdfPagesForCurrentDocument.add(file);
                if (DSSOperationViewModel.this.rawView) {
                    Logger.info("DSSOperationViewModel", "Raw document contains " + pageCount + " pages");
                    // Raw view advances the counter by one from the captured value, e.g. 2 to 3,
                    // and takes the total from the server's page count.
                    downloadedPagesCountForCurrentDocument.setValue(downloadedCount + 1);
                    DSSOperationViewModel.this.getTotalPageCounts().put(DSSOperationViewModel.this.currentDocument.id, pageCount);
                } else {
                    try {
                        // The renderer is created once per opened document and reused by
                        // renderPage for every preview page.
                        if (DSSOperationViewModel.this.pdfRenderer == null) {
                            DSSOperationViewModel.this.pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                        }
                        int previewPageCount = DSSOperationViewModel.this.pdfRenderer.getPageCount();
                        Logger.info("DSSOperationViewModel", "Document preview contains " + previewPageCount + " pages");
                        DSSOperationViewModel.this.getTotalPageCounts().put(DSSOperationViewModel.this.currentDocument.id, previewPageCount);
                        // Preview arrives whole, so the downloaded count jumps straight to the
                        // total, e.g. 7 pages set both to 7.
                        downloadedPagesCountForCurrentDocument.setValue(previewPageCount);
                    } catch (Exception e) {
                        Logger.error("DSSOperationViewModel", "Caught exception while opening PDF", e);
                        DSSOperationViewModel.this.showPageLoadError(DSSOperationViewModel.this.getString(R.string.dsssdk_error_opening_pdf), pageIndex);
                    }
                }
            }

            @Override
            public void error(@NonNull DSSNetworkError dssNetworkError) {
                Logger.error("DSSOperationViewModel", "Failed download PDF with " + dssNetworkError.getMessage());
                // A failure on the first page moves to state 6 without a dialog. Failures on later
                // pages offer retry and close.
                if (pageIndex == 0) {
                    DSSOperationViewModel.this.setState(6);
                } else {
                    DSSOperationViewModel.this.showPageLoadError(dssNetworkError.getMessage(), pageIndex);
                }
            }

            @Override
            public void onTaskCreated(@NonNull AsyncTask task) {
                DSSOperationViewModel.this.addTask(task);
                // Also kept in downloadTasks so that closeDocument can cancel a download still in
                // flight.
                DSSOperationViewModel.this.downloadTasks.add(task);
            }
        };
        if (this.rawView) {
            // The raw request is built from downloadedCount and 1, not from pageIndex.
            DSSOperationsManagerNonQual.getDocumentRawPDF(this.user, this.currentDocument.id, downloadedCount, 1, callback);
        } else {
            DSSOperationsManagerNonQual.getDocumentPreview(this.user, this.currentDocument.id, callback);
        }
    }

    /**
     * Renders one page into an ARGB_8888 bitmap scaled to the page's aspect ratio and hands it to
     * the listener on the calling thread.
     */
    protected void renderPage(final int pageIndex, float maxWidth, PageRenderingListener listener) {
        Logger.debug("DSSOperationViewModel", "Rendering page with index " + pageIndex + " to fit width of " + maxWidth + "px");
        PdfRenderer renderer;
        int rendererPageIndex;
        try {
            if (this.rawView) {
                // A page that was never downloaded makes get throw, which the catch below reports
                // as an opening error.
                File file = getPdfPagesForCurrentDocument().get(pageIndex);
                Logger.debug("DSSOperationViewModel", "Trying to render first (and only) page from " + file.getAbsolutePath());
                renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                rendererPageIndex = 0;
            } else {
                Logger.debug("DSSOperationViewModel", "Trying to render page " + pageIndex + " from the only file");
                // A preview kept from an earlier opening is not fetched again, so its renderer opens here.
                if (this.pdfRenderer == null) this.pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(getPdfPagesForCurrentDocument().get(0), ParcelFileDescriptor.MODE_READ_ONLY));
                renderer = this.pdfRenderer;
                rendererPageIndex = pageIndex;
            }
        } catch (Exception e) {
            Logger.error("DSSOperationViewModel", "Caught exception while opening PDF", e);
            showPageLoadError(getString(R.string.dsssdk_error_opening_pdf), pageIndex);
            return;
        }
        PdfRenderer.Page openPage = null;
        try {
            openPage = renderer.openPage(rendererPageIndex);
            Logger.debug("DSSOperationViewModel", "page size: " + openPage.getWidth() + 'x' + openPage.getHeight());
            // Rendering starts at twice the requested width. For example, maxWidth 540 gives width =
            // 1080 px.
            float width = maxWidth * 2.0f;
            Bitmap bitmap = null;
            // Halve the width until the bitmap fits into the size limit and into memory
            do {
                // Height keeps the page's aspect ratio and is truncated to whole pixels. For a
                // 612x792 page at width = 8000, height is 10352, and 8000*10352*4 = 331,264,000 bytes
                // is over the limit. After one halving, width = 4000 gives height 5176 and 82,816,000
                // bytes, which fits.
                float height = (int) (width / openPage.getWidth() * openPage.getHeight());
                Logger.debug("DSSOperationViewModel", "Calculated page size: " + width + 'x' + height);
                // 4 bytes per ARGB_8888 pixel
                if (width * height * 4.0f > 1.048576E8f) {
                    Logger.debug("DSSOperationViewModel", "Size larger than MAX_BITMAP_SIZE = 104857600");
                } else {
                    try {
                        // An OutOfMemoryError here is treated like an oversized bitmap: the loop
                        // halves width and tries again.
                        bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                        // With no clip and no transform, the page is scaled to fill the whole bitmap.
                        openPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        // The loop ends on the first bitmap that is created and rendered. bitmap
                        // stays null only if no width produced one.
                        break;
                    } catch (OutOfMemoryError e) {
                        Logger.error("DSSOperationViewModel", "Very large renderedPage", e);
                    }
                }
                width /= 2.0f;
            } while (width > 0.0f);
            // The page is closed before the listener runs, leaving the shared preview renderer
            // free for the next page.
            openPage.close();
            openPage = null;
            listener.onPageRendered(bitmap);
        } catch (Exception e) {
            Logger.error("DSSOperationViewModel", "Caught exception while rendering PDF", e);
            showPageLoadError(getString(R.string.dsssdk_error_rendering_pdf), pageIndex);
            // A page left open would keep the renderer from opening any other
            if (openPage != null) openPage.close();
        } finally {
            // Raw-view renderers belong to this call and are closed here. The preview renderer
            // stays open for later pages.
            try {
                if (this.rawView) {
                    renderer.close();
                }
            } catch (Exception e) {
                Logger.error("DSSOperationViewModel", "Caught exception trying to close renderer", e);
            }
        }
    }

    /**
     * Closes the preview renderer, cancels pending downloads and moves to state 4. It expects an
     * open document: if currentDocument or downloadTasks is null, the exception is only logged and
     * no state is set.
     */
    protected void closeDocument() {
        try {
            PdfRenderer pdfRenderer = this.pdfRenderer;
            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
            Iterator<AsyncTask> it = this.downloadTasks.iterator();
            while (it.hasNext()) {
                it.next().cancel();
            }
            // Page lists and downloaded counts are keyed by document id alone, not by view mode.
            // When a document offers both views, they are cleared so that reopening it in the
            // other mode does not reuse pages fetched for the first. Only this document's files go;
            // the other documents keep the pages that their lists still name.
            if (this.currentDocument.isRawViewAvailable && this.currentDocument.isPrintableViewAvailable) {
                for (File file : getPdfPagesForCurrentDocument()) file.delete();
                getDownloadedPagesCount().remove(this.currentDocument.id);
                getPdfPages().remove(this.currentDocument.id);
            }
            this.currentDocument = null;
            this.downloadTasks = null;
            Logger.debug("DSSOperationViewModel", "current document set to null");
            setState(4);
        } catch (Exception e) {
            Logger.error("DSSOperationViewModel", "Failed to close document", e);
        }
    }

    /**
     * Fetches the document's binary data and copies it into a cache subdirectory under the name
     * given by documentInfo.
     */
    public void downloadDoc() {
        setState(-2);
        final String fileName = this.currentDocument.documentInfo;
        DSSOperationsManager.getDocumentBinaryData(this.user, this.currentDocument.id, new DSSGetDocumentBinaryDataCallback() {
            @Override
            public void success(final @NonNull File file) {
                // Copying happens off the callback's thread, which is why saveDownloadedFile posts
                // its state and messages instead of setting them.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveDownloadedFile(fileName, file);
                    }
                }).start();
            }

            // Runs on a background thread, so state and messages are posted
            void saveDownloadedFile(String fileName, File file) {
                File directory = new File(DSSOperationViewModel.this.getContext().getCacheDir(), "dsssdk_downloaded_docs");
                if (!directory.exists() && !directory.mkdir()) {
                    Logger.error("DSSOperationViewModel", "Cannot create documents directory");
                    DSSOperationViewModel.this.postState(-3);
                    DSSOperationViewModel.this.postMessage(new UiMessage().setTitleId(R.string.dsssdk_dialog_error_downloading_document).setPrimaryAction(DSSOperationViewModel.this.getString(R.string.dsssdk_action_close), new Runnable() {
                        @Override
                        public void run() {
                        }
                    }));
                    return;
                }
                // The name comes from the server, so the canonical-path check below rejects any
                // name that resolves outside the directory.
                File targetFile = new File(directory, fileName);
                // The source is read whole and written out. A rejected path and a failed write
                // give the same error dialog.
                if (!DSSOperationViewModel.isInsideDirectory(directory, targetFile) || !FileUtils.writeFile(targetFile, FileUtils.readFile(file))) {
                    Logger.error("DSSOperationViewModel", "Cannot create file");
                    DSSOperationViewModel.this.postState(-3);
                    DSSOperationViewModel.this.postMessage(new UiMessage().setTitleId(R.string.dsssdk_dialog_error_downloading_document).setPrimaryAction(DSSOperationViewModel.this.getString(R.string.dsssdk_action_close), new Runnable() {
                        @Override
                        public void run() {
                        }
                    }));
                    return;
                }
                // Set before state 5 is posted, so the file is in place when that state is
                // delivered.
                DSSOperationViewModel.this.downloadedFile = targetFile;
                DSSOperationViewModel.this.postState(5);
            }

            @Override
            public void error(@NonNull DSSNetworkError dssNetworkError) {
                // Download failure resets to state -3 and shows a dialog whose close action does
                // nothing.
                DSSOperationViewModel.this.setState(-3);
                DSSOperationViewModel.this.setMessage(new UiMessage().setTitleId(R.string.dsssdk_dialog_error_downloading_document).setPrimaryAction(DSSOperationViewModel.this.getString(R.string.dsssdk_action_close), new Runnable() {
                    @Override
                    public void run() {
                    }
                }));
            }
        });
    }

    /**
     * Looks up the first certificate with this id and type Crt. It returns true when none is
     * found, when it is not active, or when the current time is outside its validity range.
     */
    public boolean isProblemCertificate(@NonNull final String certificateId, @NonNull DSSCertificate[] certificates) {
        Optional<DSSCertificate> certificate = Arrays.stream(certificates).filter(new Predicate<DSSCertificate>() {
            @Override
            public boolean test(DSSCertificate candidate) {
                return Objects.equals(candidate.id, certificateId) && candidate.type == DSSCertificate.Type.Crt;
            }
        }).findFirst();
        if (certificate.isPresent()) {
            // The time is divided by 1000 before the comparison, e.g. 5,000,999 becomes 5,000.
            long currentTime = MyDssCore.getCurrentTime() / 1000;
            // Both bounds count as valid: with validFrom 100 and validTo 200, time 200 passes and
            // 201 is a problem.
            return certificate.get().state != DSSCertificate.State.active || currentTime > certificate.get().validTo || currentTime < certificate.get().validFrom;
        }
        return true;
    }

    /**
     * Only state -25 is handled here. It looks up the key for the operation's certificate or the
     * sign parameters' certificate, depending on the mode.
     */
    @Override
    protected boolean canAccessKeyForPasswordDecryption() {
        Logger.info("DSSOperationViewModel", "canAccessKeyForPasswordDecryption() getStateValue = " + getStateValue());
        if (getStateValue() != -25) {
            return super.canAccessKeyForPasswordDecryption();
        }
        KeyInfo keyInfo = findKeyInfo(this.showingOperation ? this.operation.certificateId : this.signParams.getCertId());
        if (keyInfo != null) {
            return resolvePinProtection(keyInfo);
        }
        // No key for the certificate closes the screen with DSSError(35) rather than asking again.
        closeWithError(new DSSError(35));
        return false;
    }

    /**
     * Receives the PIN. Local PIN keys send the request right away; any other source is treated as
     * a card, and its request is sent later from actionAfterDetectedTag.
     */
    @Override
    protected void provideKeysPin(String pin) {
        if (this.keysSourceIdentifier.equals(KeysSourceIdentifier.localPin)) {
            setState(-2);
            this.keysSource = new PinKeysSource(pin);
            if (isShowingOperation()) {
                ArrayList<DSSOperation.DSSDocument> documents = new ArrayList<>(this.selectedDocuments);
                DSSOperationsManagerNonQual.confirmOperationInternal(this.user, this.operation, this.operationConfirmed ? documents : null, this.operationConfirmed ? null : documents, this.signMode, this.keysSource, new DSSApproveRequestNetworkCallback() {
                    @Override
                    public void success(@NonNull DSSOperationsManager.ApproveRequest approveRequest) {
                        DSSOperationViewModel.this.finishWithSuccess(approveRequest);
                    }

                    @Override
                    public void error(@NonNull DSSOperationsManager.ApproveRequest approveRequest) {
                        if (approveRequest.error != null) {
                            DSSOperationViewModel.this.finishWithError(approveRequest);
                        } else {
                            DSSOperationViewModel.this.showProcessError(approveRequest.networkError.getMessage());
                        }
                    }

                    @Override
                    public void onTaskCreated(@NonNull AsyncTask task) {
                        DSSOperationViewModel.this.addTask(task);
                    }
                });
                return;
            } else {
                // In this branch a DSSError closes the screen directly and does not go through
                // handleKeyError.
                DSSOperationsManagerNonQual.signDocuments(this.user, this.documentsToSign, this.signParams, this.keysSource, new DSSSignResultNetworkCallback() {
                    @Override
                    public void success(@NonNull DSSOperationsManager.SignResults[] signResults) {
                        DSSOperationViewModel.this.finishWithSuccess(signResults);
                    }

                    @Override
                    public void error(@NonNull DSSError dssError) {
                        DSSOperationViewModel.this.closeWithError(dssError);
                    }

                    @Override
                    public void error(@NonNull DSSNetworkError dssNetworkError) {
                        DSSOperationViewModel.this.showProcessError(dssNetworkError.getMessage());
                    }

                    @Override
                    public void onTaskCreated(@NonNull AsyncTask task) {
                        DSSOperationViewModel.this.addTask(task);
                    }
                });
                return;
            }
        }
        // The card key source is stored for actionAfterDetectedTag to use.
        this.keysSource = new KeysSourceRutokenNFC(pin);
        // The non-short-circuit OR always calls isFingerprintForPin and never clears a flag that
        // is already set, e.g. true from handleKeyError stays true even when a fingerprint is
        // found.
        this.needsReencryption = !isFingerprintForPin() | this.needsReencryption;
        // State -30 is chosen only when a new fingerprint is needed and biometrics are available;
        // otherwise -26.
        if (this.needsReencryption && CryptoManager.getInstance().isBiometricAvailable()) {
            setState(-30);
        } else {
            setState(-26);
        }
    }

    /**
     * Sends the pending confirm, decline or sign with the card key source stored by
     * provideKeysPin.
     */
    @Override
    protected void actionAfterDetectedTag() {
        Logger.info("DSSOperationViewModel", "Action after detected tag");
        if (isShowingOperation()) {
            ArrayList<DSSOperation.DSSDocument> documents = new ArrayList<>(this.selectedDocuments);
            DSSOperationsManagerNonQual.confirmOperationInternal(this.user, this.operation, this.operationConfirmed ? documents : null, this.operationConfirmed ? null : documents, this.signMode, this.keysSource, new DSSApproveRequestNetworkCallback() {
                @Override
                public void success(@NonNull DSSOperationsManager.ApproveRequest approveRequest) {
                    // The protection item is saved only after the card operation succeeds, so a
                    // wrong PIN never stores a fresh one.
                    if (DSSOperationViewModel.this.needsReencryption) {
                        Logger.info("DSSOperationViewModel", "New fingerprint was required");
                        DSSOperationViewModel.this.rememberFingerprint(DSSOperationViewModel.this.operation.certificateId);
                    }
                    DSSOperationViewModel.this.finishWithSuccess(approveRequest);
                }

                @Override
                public void error(@NonNull DSSOperationsManager.ApproveRequest approveRequest) {
                    DSSError dssError = approveRequest.error;
                    if (dssError != null) {
                        // Key errors may lead to another PIN prompt instead of closing, as
                        // handleKeyError decides.
                        DSSOperationViewModel.this.handleKeyError(dssError, DSSOperationViewModel.this.operation.certificateId);
                    } else {
                        DSSOperationViewModel.this.showProcessError(approveRequest.networkError.getMessage());
                    }
                }

                @Override
                public void onTaskCreated(@NonNull AsyncTask task) {
                    DSSOperationViewModel.this.addTask(task);
                }
            });
        } else {
            DSSOperationsManagerNonQual.signDocuments(this.user, this.documentsToSign, this.signParams, this.keysSource, new DSSSignResultNetworkCallback() {
                @Override
                public void success(@NonNull DSSOperationsManager.SignResults[] signResults) {
                    if (DSSOperationViewModel.this.needsReencryption) {
                        Logger.info("DSSOperationViewModel", "New fingerprint is required");
                        DSSOperationViewModel.this.rememberFingerprint(DSSOperationViewModel.this.signParams.getCertId());
                    }
                    DSSOperationViewModel.this.finishWithSuccess(signResults);
                }

                @Override
                public void error(@NonNull DSSError dssError) {
                    DSSOperationViewModel.this.handleKeyError(dssError, DSSOperationViewModel.this.signParams.getCertId());
                }

                @Override
                public void error(@NonNull DSSNetworkError dssNetworkError) {
                    DSSOperationViewModel.this.showProcessError(dssNetworkError.getMessage());
                }

                @Override
                public void onTaskCreated(@NonNull AsyncTask task) {
                    DSSOperationViewModel.this.addTask(task);
                }
            });
        }
    }

    /**
     * Always true in this view model.
     */
    @Override
    boolean isCryptoAvailable() {
        return true;
    }

    /**
     * True only when biometrics are available and a protection item is stored for the key
     * container's serial number. A missing key gives false.
     */
    @Override
    protected boolean isFingerprintForPin() {
        StorageManager storageManager = StorageManager.getInstance();
        KeyInfo keyInfo = isShowingOperation() ? findKeyInfo(this.operation.certificateId) : findKeyInfo(this.signParams.getCertId());
        if (keyInfo != null) {
            return CryptoManager.getInstance().isBiometricAvailable() && storageManager.findProtectionItem(getSerialNumber(keyInfo.containerName)) != null;
        }
        Logger.warn("DSSOperationViewModel", "Key pair does not exist");
        return false;
    }

    /**
     * Runs after Yes in the decline dialog and sends the decline with the selected documents.
     */
    private void declineConfirmed() {
        this.operationConfirmed = false;
        process();
    }

    /**
     * Resets the state before retrying, so the page request starts from state -3.
     */
    private void retryPageLoad(int pageIndex) {
        Logger.debug("DSSOperationViewModel", "Dialog notify about downloading pdf preview error set action is retry");
        setState(-3);
        downloadPage(pageIndex);
    }

    /**
     * Without the first page nothing can be shown, so closing that error moves to state 6. Later
     * pages only reset the state.
     */
    private void closePageLoadError(int pageIndex) {
        Logger.debug("DSSOperationViewModel", "Dialog notify about downloading pdf preview error set action is close");
        if (pageIndex == 0) {
            Logger.debug("DSSOperationViewModel", "First page is corrupted");
            setState(6);
            return;
        }
        setState(-3);
    }

    private void retryProcess() {
        Logger.debug("DSSOperationViewModel", "Dialog notify about process error set action is retry");
        // Repeats the confirm, decline or sign that failed on the network.
        this.nextActionRunnable.run();
    }

    private void closeProcessError() {
        Logger.debug("DSSOperationViewModel", "Dialog notify about process error set action is close");
        setState(-3);
    }

    // Repeats the last user action after a process error
    private final Runnable nextActionRunnable = new Runnable() {
        @Override
        public void run() {
            if (DSSOperationViewModel.this.isShowingOperation()) {
                if (DSSOperationViewModel.this.operationConfirmed) {
                    DSSOperationViewModel.this.confirmOperation();
                } else {
                    // A retried decline asks the yes/no question again rather than sending the
                    // decline at once.
                    DSSOperationViewModel.this.declineOperation();
                }
            } else {
                DSSOperationViewModel.this.signDocuments();
            }
        }
    };

    /**
     * Reached from the wrong-password dialog. The new PIN arrives in provideKeysPin with
     * needsReencryption already set.
     */
    private void requestPinAgain() {
        requestPinForKeys(DSSViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS);
    }

    /**
     * Compares canonical paths, which resolve ".." and links, so a name like "../x.pdf" fails the
     * check.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator stops a sibling such as "dsssdk_downloaded_docs2" from
            // passing the prefix test, and rejects the directory itself.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Logger.error("DSSOperationViewModel", "Cannot resolve file path", e);
            return false;
        }
    }

    /**
     * Receives renderPage's bitmap on the thread that called renderPage. The value may be null.
     */
    protected interface PageRenderingListener {
        void onPageRendered(@Nullable Bitmap bitmap);
    }
}
