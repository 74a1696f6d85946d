package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.zaltevio.MpMyDSSSDK.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSAnyCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentIdNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSGetDocumentBinaryDataCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPDFNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignResultNetworkCallback;

/**
 * The type provides methods to perform document operations with user (sign documents, decrypt etc.).
 */
public final class DSSOperationsManagerNonQual extends CallbackInvoker {

	private static final String TAG = "DSSOperationsManagerNonQual";

	/**
	 * Returns the data of preview document for user's operation as a PDF file.
	 * @param user The user to get operation data.
	 * @param docId The ID of a document to get preview.
	 * @param networkCallback The callback, that will be called when the result is ready.
	 */
	public static void getDocumentPreview(@NonNull DSSUser user, @NonNull String docId,
										  @Nullable DSSPDFNetworkCallback networkCallback) {
		Logger.info(TAG, "getDocumentPreview() for " + user + ", document " + docId);

		NetworkManager.getInstance().getDocumentPreview(user, docId, networkCallback);
	}

	/**
	 * Returns the data of document from user's operation as a PDF file.
	 * @param user The user to get operation data.
	 * @param docId The ID of a document to get preview.
	 * @param offset Document page offset.
	 * @param pageCount Page count to be returned.
	 * @param networkCallback The callback, that will be called when the result is ready.
	 */
	public static void getDocumentRawPDF(@NonNull DSSUser user, @NonNull String docId,
										 int offset, int pageCount,
										 @Nullable DSSPDFNetworkCallback networkCallback) {
		Logger.info(TAG, "getDocumentRawPDF() for " + user + "; " + pageCount+" pages from "+offset+", document "+docId);

		NetworkManager.getInstance().getDocumentRawPdf(user, docId, pageCount, offset, networkCallback);
	}

	/**
	 * Asynchronously requests for operation data to sign documents.
	 * @param user The user to sign operation.
	 * @param confirmedDocs Documents confirmed for sign in operation.
	 * @param signParams Signature params.
	 * @param keysSource The sources of keys for signing data.
	 * @param networkCallback The callback, that will be called when the result is ready.
	 * @see #signDocumentsOffline(DSSUser, List, DSSOperationsManager.SignParams, DSSApproveRequestNetworkCallback) -
	 * the same for offline mode
	 */
	public static void signDocuments(@NonNull DSSUser user,
									 @NonNull List<DSSOperation.DSSDocument> confirmedDocs,
									 @NonNull DSSOperationsManager.SignParams signParams,
									 @NonNull KeysSource keysSource,
									 @Nullable DSSSignResultNetworkCallback networkCallback) {
		// Uses a locally stored key when one matches the certificate in signParams; otherwise the
		// whole signing is done on the server. Either way the result reaches networkCallback
		// asynchronously.
		Logger.info(TAG, "signDocuments() for " + user);

		String pin = null;

		// A user not ready to sign gets DSSError(13) before any storage lookup or network request.
		if(!user.isReadyToSign()) {
			finishWithError(networkCallback, new DSSError(13));
			return;
		}

		// Check if key is available in local storage
		var keyPairs = StorageManager.getInstance()
				.findKeyPairsByUser(user.dssUserId);
		KeyInfo keyPair = null;
		// The first key pair whose certificateId equals signParams.getCertId() wins. Key pairs
		// without a certificateId never match.
		for (var kp : keyPairs) {
			if (kp.certificateId != null && kp.certificateId.equals(signParams.getCertId())) {
				keyPair = kp;
				Logger.debug(TAG, "Found local key pair for certificate " + signParams.getCertId());
				break;
			}
		}

		// If not, do everything online
		if (keyPair == null) {
			DSSError error;
			// prepare.
			DSSOperationsManager.ApproveRequest request = (new DSSOperationsManager.ApproveRequest.Builder())
					.confirmedDocuments(confirmedDocs)
					.signParams(signParams)
					.build(user);

			// send now.
			if ((error = request.error) != null) {
				// there was an error - save network error object.
				finishWithError(networkCallback, error);
			} else {
				// Server-side signing: the request goes out as built, and NetworkManager reports
				// the result to networkCallback.
				NetworkManager.getInstance().signOperations(user, request, networkCallback);
			}
			return;
		}

		// Prepare confirmed docs
		var preparedDocWrappers = new ArrayList<DSSOperationsManager.ConfirmedDocument>();
		// Only document ids are sent. The server creates the operation and returns its documents,
		// which are the ones then signed locally.
		for (var doc : confirmedDocs) {
			preparedDocWrappers.add(new DSSOperationsManager.ConfirmedDocument(doc.id));
		}

		// Prepare request
		DSSError error;
		DSSOperationsManager.ApproveRequest request = (new DSSOperationsManager.ApproveRequest.Builder())
				.preparedConfirmedDocuments(preparedDocWrappers)
				.signParams(signParams)
				.build(user);

		if ((error = request.error) != null) {
			finishWithError(networkCallback, error);
			return;
		}

		// Get pin for sign
		if (keysSource instanceof KeysSourceLocalGeneric) {
			// A generic local source uses the PIN stored for the user, and a PIN-accessible source
			// supplies its own. Any other source leaves the PIN null.
			pin = KeyInfo.getDefaultPin(user.dssUserId);
		} else if (keysSource instanceof KeysSourcePinAccessible) {
			pin = ((KeysSourcePinAccessible) keysSource).getPin();
		}

		// A null or empty PIN ends with DSSError(4) before the operation is registered on the
		// server.
		if (pin == null || pin.isEmpty()) {
			finishWithError(networkCallback, new DSSError(4));
			return;
		}

		// Get signature for docs
		final KeyInfo finalKeyPair = keyPair;
		final String finalPin = pin;
		// The operation is registered on the server first, and the local signature is computed for
		// what the server returns. SignMode.Online is passed, so the offline restrictions in
		// signLocally never apply on this path.
		NetworkManager.getInstance().signOperationEx(user, request, new DSSOperationsNetworkCallback() {
			@Override
			public void success(@NonNull DSSOperation[] operations) {
				// Only the first returned operation is used, and its documents replace the
				// caller's confirmedDocs for signing.
				Logger.debug(TAG, "Got operation: " + operations[0].operationId);
				signLocally(user, finalKeyPair, finalPin, operations[0],
						Arrays.asList(operations[0].getDocuments()), null,
						DSSOperationsManager.SignMode.Online, networkCallback);
			} // success

			@Override
			public void error(@NonNull DSSNetworkError error) {
				finishWithError(networkCallback, error);
			} // error
		}); // completion
	} // signDocuments()

	/**
	 * Asynchronously sign document found in operation. The request data is a result of the method
	 * {@link #signDocumentsOffline(DSSUser, List, DSSOperationsManager.SignParams,
	 * DSSApproveRequestNetworkCallback)}.
	 * @param user The user to sign operation.
	 * @param approveRequest The data required for operation perform offline.
	 * @param networkCallback The callback, that will be called when the result is ready.
	 */
	public static void signDocuments(@NonNull DSSUser user,
									 @NonNull DSSOperationsManager.ApproveRequest approveRequest,
									 @Nullable DSSSignResultNetworkCallback networkCallback) {
		Logger.info(TAG, "signDocuments() for " + user);

		// The request is forwarded as is. Unlike confirmOperation, an error already stored in it
		// is not checked here.
		NetworkManager.getInstance().signOperations(user, approveRequest, networkCallback);
	}

	/**
	 * Asynchronously generates operation data to sign documents offline.
	 * @param user The user to sign operation.
	 * @param confirmedDocs Documents confirmed for sign in operation.
	 * @param signParams Signature params.
	 * @param networkCallback The callback, that will be called when the result is ready.
	 * @see #signDocuments(DSSUser, DSSOperationsManager.ApproveRequest, DSSSignResultNetworkCallback) -
	 * sends this data to server later
	 */
	public static void signDocumentsOffline(@NonNull DSSUser user,
											@NonNull List<DSSOperation.DSSDocument> confirmedDocs,
											@NonNull DSSOperationsManager.SignParams signParams,
											@Nullable DSSApproveRequestNetworkCallback networkCallback) {
		Logger.info(TAG, "signDocumentsOffline() for " + user);

		// Nothing is sent here. The built request, including any builder error inside it, is
		// handed to the callback to be sent later through signDocuments(user, approveRequest,
		// callback).
		finishWithResult(networkCallback, (new DSSOperationsManager.ApproveRequest.Builder())
				.confirmedDocuments(confirmedDocs)
				.signParams(signParams)
				.build(user));
	} // signDocumentsOffline()

	/**
	 * Asynchronously sends information about operation confirmation to the server.
	 * @param user The user with associated credentials to characterize as cause of operation
	 * confirmation.
	 * @param approveRequest The data required for operation confirmation perform with confirmed for
	 * signing documents and users dss user id.
	 * @param networkCallback The callback, that will be called when the result is ready.
	 */
	public static void confirmOperation(@NonNull DSSUser user,
										@NonNull DSSOperationsManager.ApproveRequest approveRequest,
										@Nullable DSSNetworkCallback networkCallback) {
		// A request that already carries an error is never sent. Its error is turned into a
		// network error and reported instead.
		Logger.info(TAG, "confirmOperation() for " + user);

		DSSNetworkError resultNetworkError = null;

		// check - maybe network error or error is already there?
		DSSError error;
		// A stored network error takes priority and is passed through unchanged.
		if (approveRequest.networkError != null) {
			resultNetworkError = approveRequest.networkError;
		} else if ((error = approveRequest.error) != null) {
			// Type 13, the code used when the user is not ready to sign, maps to network error 5.
			// Every other stored error maps to network error 3 and is logged.
			if (error.getType() == 13) {
				resultNetworkError = new DSSNetworkError(5);
			} else {
				Logger.error(TAG, "Approve request is already with error: " +
						approveRequest.error.getMessage());
				resultNetworkError = new DSSNetworkError(3);
			}
		}

		// check - maybe we already have an error?
		if (resultNetworkError != null) {
			finishWithError(networkCallback, resultNetworkError);
			return;
		}

		NetworkManager.getInstance().confirmOperation(user, approveRequest, networkCallback);
	}

	/**
	 * Asynchronously declines or confirms a definite operation, after which it is going to be
	 * processed.
	 * @param user The user with associated credentials to characterize as cause of operation
	 * confirmation.
	 * @param operation The operation which is being currently processed after confirmation.
	 * @param confirmedDocs Documents determined for signing in operation.
	 * @param declinedDocs Documents determined for decline in operation.
	 * @param signMode The signing mode.
	 * @param keysSource The sources of keys for signing data.
	 * @param networkCallback The callback, that will be called when the result is ready.
	 */
	public static void confirmOperation(@NonNull DSSUser user,
										@NonNull DSSOperation operation,
										@Nullable List<DSSOperation.DSSDocument> confirmedDocs,
										@Nullable List<DSSOperation.DSSDocument> declinedDocs,
										@Nullable DSSOperationsManager.SignMode signMode,
										@NonNull KeysSource keysSource,
										@Nullable DSSApproveRequestNetworkCallback networkCallback) {
		Logger.info(TAG, "confirmOperation() for " + user +
				"; on client side: " + operation.isClientSide);

		// The public entry only logs; all checks and dispatching happen in
		// confirmOperationInternal.
		confirmOperationInternal(user, operation, confirmedDocs, declinedDocs,
				signMode, keysSource, networkCallback);
	}

	/**
	 * Decides whether the operation needs the local key (sign, key agreement or decrypt) or can be
	 * approved or declined purely on the server. All outcomes, including failures, reach
	 * networkCallback asynchronously.
	 */
	static void confirmOperationInternal(@NonNull DSSUser user,
										 @NonNull DSSOperation operation,
										 @Nullable List<DSSOperation.DSSDocument> confirmedDocs,
										 @Nullable List<DSSOperation.DSSDocument> declinedDocs,
										 @Nullable DSSOperationsManager.SignMode signMode,
										 @NonNull KeysSource keysSource,
										 @Nullable DSSApproveRequestNetworkCallback networkCallback) {
		Logger.debug(TAG, "    Docs to confirm: " + (confirmedDocs == null ? "no" : confirmedDocs.size()));
		Logger.debug(TAG, "    Docs to decline: " + (declinedDocs == null ? "no" : declinedDocs.size()));
		Logger.debug(TAG, "    Signing mode: " + signMode);

		DSSError error = null;
		// Aborts with DSSError(34) when both lists are null, or when both are present and empty.
		if (!user.isReadyToSign()) {
			// user can't sign - abort.
			error = new DSSError(13);
		} else if ((confirmedDocs == null && declinedDocs == null) ||
				(confirmedDocs != null && confirmedDocs.isEmpty() &&
						declinedDocs != null && declinedDocs.isEmpty())) {
			// nothing to confirm or decline - abort.
			error = new DSSError(34);
		}

		// apply error, if appeared.
		if (error != null) {
			// Failures are delivered as a result whose request carries the error, not through an
			// error callback.
			finishWithResult(networkCallback, (new DSSOperationsManager.ApproveRequest.Builder()).build(error));
			return;
		}

		// check if we're in client-side signing situation.
		String operationType = operation.description == null ? null : operation.description.getType();
		Logger.debug(TAG, "    Operation type = " + operationType);

		// Local key work is needed only for these three operation types, with the client-side flag
		// set and at least one confirmed document. A decline-only call always goes to the server.
		boolean isClientSideSigning = operationType != null &&
				(operationType.equalsIgnoreCase(DSSOperationsManager.OperationType.SignDocument.name()) ||
						operationType.equalsIgnoreCase(DSSOperationsManager.OperationType.PrivateKeyAccess.name()) ||
						operationType.equalsIgnoreCase(DSSOperationsManager.OperationType.DecryptDocument.name()))
				&& operation.isClientSide && confirmedDocs != null && !confirmedDocs.isEmpty();

		// Operation requires the local key
		if (isClientSideSigning) {
			var kis = StorageManager.getInstance()
					.findKeyPairsByUser(user.dssUserId);
			KeyInfo keyInfo = null;
			for(var ki : kis) {
				Logger.verbose(TAG, "Found key info with certificate " + ki.certificateId);
				// The key is matched by the operation's certificate. If no stored key pair
				// matches, the call ends with DSSError(35).
				if (ki.certificateId != null && ki.certificateId.equals(operation.certificateId)) {
					keyInfo = ki;
					break;
				}
			}
			if (keyInfo == null) {
				// There is no key association for this certificate
				finishWithResult(networkCallback, (new DSSOperationsManager.ApproveRequest.Builder()).build(new DSSError(35)));
				return;
			}

			// Get PIN value
			String pin = null;
			// Same PIN rule as in signDocuments. A null or empty PIN ends with DSSError(4).
			if (keysSource instanceof KeysSourceLocalGeneric) {
				pin = KeyInfo.getDefaultPin(user.dssUserId);
			} else if (keysSource instanceof KeysSourcePinAccessible) {
				pin = ((KeysSourcePinAccessible) keysSource).getPin();
			}
			if (pin ==  null || pin.isEmpty()) {
				// There is no PIN code to access key
				finishWithResult(networkCallback, (new DSSOperationsManager.ApproveRequest.Builder()).build(new DSSError(4)));
				return;
			}

			// operationType is non-null here because isClientSideSigning requires it. The type
			// names are compared ignoring case.
			if (operationType.equalsIgnoreCase(DSSOperationsManager.OperationType.DecryptDocument.name())) {
				decryptDocuments(user, keyInfo, pin, operation, confirmedDocs, declinedDocs, signMode, networkCallback);
			} else if (operationType.equalsIgnoreCase(DSSOperationsManager.OperationType.PrivateKeyAccess.name())) {
				createAgreeKey(user, keyInfo, pin, operation, confirmedDocs, signMode, networkCallback);
			} else {
				signLocally(user, keyInfo, pin, operation, confirmedDocs, declinedDocs, signMode, networkCallback);
			}
		} else {
			Logger.debug(TAG, "No need to generate local signature");
			// there are no signatures in this case. Just send the data.
			NetworkManager.getInstance().approveOperation(user, operation, confirmedDocs, declinedDocs, signMode, networkCallback);
		}
	} // confirmOperationInternal()

	/**
	 * Signs confirmedDocs with the local key and sends the signatures to the server. With the full
	 * document, each file is downloaded or taken from cache, then signed and uploaded; otherwise
	 * the server-supplied hash is signed. The callback is either DSSApproveRequestNetworkCallback
	 * or DSSSignResultNetworkCallback. Any other type receives no failure report from the checks
	 * in this method.
	 */
	private static void signLocally(@NonNull DSSUser user,
									@NonNull KeyInfo keyInfo,
									@NonNull String pin,
									@NonNull DSSOperation operation,
									@NonNull List<DSSOperation.DSSDocument> confirmedDocs,
									@Nullable List<DSSOperation.DSSDocument> declinedDocs,
									@Nullable DSSOperationsManager.SignMode signMode,
									@Nullable DSSAnyCallback networkCallback) {
		Logger.debug(TAG, "Operation requires local signature");
		// Get signature type from operation
		DSSOperation.SignatureType signatureType;
		try {
			// signatureType must be present in the operation parameters. When it is missing, the
			// call ends with network error 111.
			if (operation.getParameters().containsKey("signatureType")) {
				String typeName = operation.getParameters().get("signatureType");
				signatureType = DSSOperation.SignatureType.valueOf(typeName);
			} else {
				DSSNetworkError resultNetworkError = new DSSNetworkError(111);
				Logger.error(TAG, "No 'signatureType' specified in operation parameters");
				// The approve callback gets a request carrying the error as its result, while the
				// sign-result callback gets the error directly. Every failure branch below follows
				// this split.
				if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
					finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
							new DSSOperationsManager.ApproveRequest.Builder().build(resultNetworkError));
				} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
					finishWithError((DSSSignResultNetworkCallback)networkCallback, resultNetworkError);
				}
				return;
			}
		} catch (Exception e) {
			// valueOf throws for a name that matches no constant exactly or for a null value, so
			// such parameters end up here as DSSError(1).
			Logger.error(TAG, "Caught exception trying to define signature type", e);
			DSSError resultError = new DSSError(1);
			if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
				finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
						new DSSOperationsManager.ApproveRequest.Builder().build(resultError));
			} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
				finishWithError((DSSSignResultNetworkCallback)networkCallback, resultError);
			}
			return;
		}
		// Offline mode only arrives from confirmOperationInternal, whose callback is a
		// DSSApproveRequestNetworkCallback, so the casts in this block hold.
		if (signMode == DSSOperationsManager.SignMode.Offline) {
			// Checks for offline mode
			if (operation.isFullDocRequired) {
				Logger.error(TAG, "Full document is required to be signed, but it cannot be done in offline mode");
				finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
						new DSSOperationsManager.ApproveRequest.Builder().
							build(new DSSError(34)));
				return;
			}
			// Offline signing supports neither the full-document path nor CMS or CAdES. Both cases
			// are rejected with DSSError(34) before any native call.
			if (signatureType == DSSOperation.SignatureType.CMS || signatureType == DSSOperation.SignatureType.CAdES) {
				Logger.error(TAG, "Neither CMS nor CAdES signatures can be used in offline mode");
				finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
						new DSSOperationsManager.ApproveRequest.Builder().
								build(new DSSError(34)));
				return;
			}
		}

		// Get signature detached
		boolean isDetached;
		try {
			// parseBoolean gives false for a missing key and for any text other than "true" in any
			// case, so absence means an attached signature.
			isDetached = Boolean.parseBoolean(operation.getParameters().get("isDetached"));
		} catch (Exception e) {
			Logger.error(TAG, "Cannot parse 'isDetached' flag from operation params", e);
			DSSNetworkError resultNetworkError = new DSSNetworkError(111);
			if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
				finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
						new DSSOperationsManager.ApproveRequest.Builder().build(resultNetworkError));
			} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
				finishWithError((DSSSignResultNetworkCallback)networkCallback, resultNetworkError);
			}
			return;
		}

		// Native calls and latch.await block, so the work runs off the caller's thread.
		new Thread(() -> {
			DSSOperationsManager.ApproveRequest.Builder approveRequestBuilder =
					DSSOperationsManager.ApproveRequest.builder();
			approveRequestBuilder.operationId(operation.operationId);
			if (declinedDocs != null) {
				approveRequestBuilder.declinedDocuments(declinedDocs);
			}
			var confirmedDocsWithSignatures = new ArrayList<DSSOperationsManager.ConfirmedDocument>();
			if (operation.isFullDocRequired) {
				// We need download full document(s) to sign
				Context context = MyDssCore.getContext();
				// Without an application context there is no cache directory; the call ends with
				// network error 3.
				if (context == null) {
					DSSNetworkError resultNetworkError = new DSSNetworkError(3);
					if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
						finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
								new DSSOperationsManager.ApproveRequest.Builder().build(resultNetworkError));
					} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
						finishWithError((DSSSignResultNetworkCallback)networkCallback, resultNetworkError);
					}
					return;
				}
				File docsDir = new File(context.getCacheDir(), MyDssCore.downloadedDocsDir);
				// Open container (we need a key for signing)
				long[] handles = new long[2];
				Logger.debug(TAG,  "--openContainer");
				// The container is opened once, and its handles are shared by every SignTask. It
				// must stay open until the latch reaches zero, because tasks sign on their own
				// threads.
				int res = DSSNativeLibraryWrapper.openContainer(keyInfo.containerName, keyInfo.providerType,
						keyInfo.providerName, pin, handles);
				// One count per document. Every listener path must count down exactly once, or
				// await below never returns.
				CountDownLatch latch = new CountDownLatch(confirmedDocs.size());
				// Prepare to store an error returned while signing, to show it on finish
				DSSError[] lastError = new DSSError[1];
				if (res == 0) {
					// Start signing docs
					for (var doc : confirmedDocs) {
						// Trying to find this document in store
						String fileName = doc.id + "_" + operation.expiresAt +
								MyDssCore.docFileExtension;
						File resultFile = new File(docsDir, fileName);
						DocumentOperationTask task = new SignTask(handles, user, resultFile,
								signatureType, keyInfo.providerType, isDetached, new DocumentProcessListener() {
									@Override
									public void success(@NonNull String downloadFileId) {
										// Document signed. We need to save id of file with signature
										confirmedDocsWithSignatures.add(new DSSOperationsManager.ConfirmedDocument(
												doc.id, doc.documentHash, null, downloadFileId));
										latch.countDown();
									} // success

									@Override
									public void error(@NonNull DSSNetworkError error) {
										Logger.error(TAG, "Failed to sign " + doc.id +
												": " + error.getMessage());
										latch.countDown();
									} // error

									@Override
									public void error(@NonNull DSSError error) {
										Logger.error(TAG, "Failed to sign " + doc.id +
												": " + error.getMessage());
										latch.countDown();
										// Store the error to show it on finish
										if (error.getNativeErrorCode() == -2146434967) {
											lastError[0] = new DSSError(37, error.getNativeErrorCode());
										}
									} // error

									@Override
									public void onTaskCreated(@NonNull AsyncTask task) {
										notifyTaskCreated(networkCallback, task);
									} // onTaskCreated
								});
						// A file cached by an earlier attempt is processed without downloading
						// again. Here the temporary file and the result file are the same.
						if (resultFile.exists()) {
							Logger.debug(TAG, "File exists, skip downloading");
							task.success(resultFile);
						} else {
							DSSOperationsManager.getDocumentBinaryData(user, doc.id, task);
						}
					}
					try {
						latch.await();
					} catch (InterruptedException e) {
						// Close container (free captured resources)
						Logger.debug(TAG, "--closeContainer");
						// The container is closed on every exit path to free native resources.
						DSSNativeLibraryWrapper.closeContainer(handles[0], handles[1]);
						Logger.error(TAG, "Caught exception while processing documents", e);
						DSSNetworkError resultNetworkError = new DSSNetworkError(109);
						if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
							finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
									new DSSOperationsManager.ApproveRequest.Builder().build(resultNetworkError));
						} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
							finishWithError((DSSSignResultNetworkCallback)networkCallback, resultNetworkError);
						}
						return;
					}
					// Close container (free captured resources)
					Logger.debug(TAG, "--closeContainer");
					DSSNativeLibraryWrapper.closeContainer(handles[0], handles[1]);
					// Check if all docs have been signed
					Logger.debug(TAG, confirmedDocsWithSignatures.size() + " of " + confirmedDocs.size() + " docs signed");
					// If any document lacks an uploaded signature, the whole operation fails and
					// nothing is sent to the server, including the documents that were signed.
					if (confirmedDocsWithSignatures.size() != confirmedDocs.size()) {
						if (lastError[0] == null) {
							DSSNetworkError resultNetworkError = new DSSNetworkError(110);
							if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
								finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
										new DSSOperationsManager.ApproveRequest.Builder().build(resultNetworkError));
							} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
								finishWithError((DSSSignResultNetworkCallback)networkCallback, resultNetworkError);
							}
						} else {
							// Apply the error returned while signing
							if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
								finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
										new DSSOperationsManager.ApproveRequest.Builder().build(lastError[0]));
							} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
								finishWithError((DSSSignResultNetworkCallback)networkCallback, lastError[0]);
							}
						}
						return;
					}
				} else {// if container opened
					// Apply the error returned while opening container
					reportOpenContainerError(res, networkCallback);
					return;
				}
			} else { // if full doc required
				// Use document hash and signature type from operation
				if (signatureType == DSSOperation.SignatureType.GOST3410) {
					// Without the full document, only GOST3410 can be signed, using the hash
					// supplied by the server.
					long[] handles = new long[2];
					// Open container (we need a key for signing)
					Logger.debug(TAG, "--openContainer");
					int res = DSSNativeLibraryWrapper.openContainer(keyInfo.containerName, keyInfo.providerType,
							keyInfo.providerName, pin, handles);
					if (res == 0) {
						// Start signing docs
						for (var doc : confirmedDocs) {
							// Get document hash
							byte[] hash = Base64Decoder.decode(doc.documentPreSignedHash);
							if (hash == null) {
								// Close container (free captured resources)
								Logger.debug(TAG, "--closeContainer");
								DSSNativeLibraryWrapper.closeContainer(handles[0], handles[1]);
								Logger.error(TAG, "No hash available for document " + doc.id);
								DSSNetworkError resultNetworkError = new DSSNetworkError(110);
								if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
									finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
											new DSSOperationsManager.ApproveRequest.Builder().build(resultNetworkError));
								} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
									finishWithError((DSSSignResultNetworkCallback)networkCallback, resultNetworkError);
								}
								return;
							}
							Logger.debug(TAG, "Hash to be signed: " + doc.documentPreSignedHash);
							// Sign hash
							int[] errorCode = new int[1]; //errorCode[0] - native error code if signing fails
							// The hash path passes true, while SignTask passes false with the full
							// document bytes. errorCode[0] is read only when null is returned.
							byte[] signature = DSSNativeLibraryWrapper.sign(keyInfo.providerType, handles[0], true, hash, hash.length, errorCode);
							if (signature == null) {
								// Close container (free captured resources)
								Logger.debug(TAG, "--closeContainer");
								DSSNativeLibraryWrapper.closeContainer(handles[0], handles[1]);
								Logger.error(TAG, "Signature for document " + doc.id + " was not calculated due to error " + errorCode[0]);
								// These two native codes are reported as DSSError(37) with the
								// code. Any other failure is reported as network error 110.
								if (errorCode[0] == -2146434967 ||
										errorCode[0] == -2146434965) {
									DSSError resultError = new DSSError(37, errorCode[0]);
									if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
										finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
												new DSSOperationsManager.ApproveRequest.Builder().build(resultError));
									} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
										finishWithError((DSSSignResultNetworkCallback)networkCallback, resultError);
									}
								} else {
									DSSNetworkError resultNetworkError = new DSSNetworkError(110);
									if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
										finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
												new DSSOperationsManager.ApproveRequest.Builder().build(resultNetworkError));
									} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
										finishWithError((DSSSignResultNetworkCallback)networkCallback, resultNetworkError);
									}
								}
								return;
							}
							Logger.debug(TAG, "Signature calculated for document with ID " + doc.id + ": " + signature.length + " bytes");
							// On this path, the signature travels Base64-encoded inside the
							// request and no file id is set; the full-document path sets only the
							// uploaded file id.
							confirmedDocsWithSignatures.add(new DSSOperationsManager.ConfirmedDocument(
									doc.id, doc.documentHash, Base64Decoder.encodeBase64(signature), null));
						}
						// Close container (free captured resources)
						Logger.debug(TAG, "--closeContainer");
						DSSNativeLibraryWrapper.closeContainer(handles[0], handles[1]);
					} else { // if container opened
						// Apply error returned while open container
						reportOpenContainerError(res, networkCallback);
						return;
					}
				} else { // other signature types can't be used without the full document
					// Without the full document, signature types other than GOST3410 are rejected
					// with DSSError(34).
					DSSError resultError = new DSSError(34);
					if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
						finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
								new DSSOperationsManager.ApproveRequest.Builder().build(resultError));
					} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
						finishWithError((DSSSignResultNetworkCallback)networkCallback, resultError);
					}
					return;
				}
			}
			approveRequestBuilder.preparedConfirmedDocuments(confirmedDocsWithSignatures);
			// Set autoSign parameters if requested
			if (operation.autoSignState == DSSOperation.AutoSignState.Aware ||
					operation.autoSignState == DSSOperation.AutoSignState.Enabled) {
				// Aware and Enabled auto-sign states both add AutoSignApproved=true to the request
				// parameters.
				HashMap<String, String> postbackParameters = new HashMap<>();
				postbackParameters.put("AutoSignApproved", "true");
				approveRequestBuilder.parameters(postbackParameters);
			}
			// Upload docs signatures
			DSSOperationsManager.ApproveRequest approveRequest = approveRequestBuilder.build(user);
			// For the approve callback, the request is always returned as the result, with a send
			// failure stored in networkError; in offline mode it is returned unsent. The sign-result
			// callback is handed straight to confirmOperationEx.
			if (signMode == DSSOperationsManager.SignMode.Offline) {
				finishWithResult((DSSApproveRequestNetworkCallback) networkCallback, approveRequest);
			} else if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
				NetworkManager.getInstance().confirmOperation(user, approveRequest, new DSSNetworkCallback() {
					@Override
					public void success() {
						finishWithResult((DSSApproveRequestNetworkCallback) networkCallback, approveRequest);
					} // success

					@Override
					public void error(@NonNull DSSNetworkError error) {
						// Storing the error in the request lets confirmOperation(user,
						// approveRequest, callback) pass it through unchanged if the request is
						// later resent.
						approveRequest.networkError = error;
						finishWithResult((DSSApproveRequestNetworkCallback) networkCallback, approveRequest);
					} // error
				}); // completion
			} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
				NetworkManager.getInstance().confirmOperationEx(user, approveRequest, (DSSSignResultNetworkCallback)networkCallback);
			}
		}).start();
	} // signLocally()

	// Display correct error details on open container failed
	private static void reportOpenContainerError(int openResult, DSSAnyCallback networkCallback) {
		// One native code maps to DSSError(5). Every other code is wrapped in DSSError(37) along
		// with the code.
		Logger.debug(TAG, "Failed open container with code: 0x" + Integer.toHexString(openResult));
		DSSError resultError;
		if (openResult == -2146434965) {
			resultError = new DSSError(5);
		} else {
			resultError = new DSSError(37, openResult);
		}
		if (networkCallback instanceof DSSApproveRequestNetworkCallback) {
			finishWithResult((DSSApproveRequestNetworkCallback)networkCallback,
					new DSSOperationsManager.ApproveRequest.Builder().build(resultError));
		} else if (networkCallback instanceof DSSSignResultNetworkCallback) {
			finishWithError((DSSSignResultNetworkCallback)networkCallback, resultError);
		}
	} // reportOpenContainerError

	/**
	 * Decrypts each confirmed document with the local key and uploads the decrypted data. Then it
	 * confirms the operation with the ids of the uploaded files. There is no hash path, so every
	 * document is downloaded or taken from cache.
	 */
	private static void decryptDocuments(@NonNull DSSUser user,
										 @NonNull KeyInfo keyInfo,
										 @NonNull String pin,
										 @NonNull DSSOperation operation,
										 @NonNull List<DSSOperation.DSSDocument> confirmedDocs,
										 @Nullable List<DSSOperation.DSSDocument> declinedDocs,
										 @Nullable DSSOperationsManager.SignMode signMode,
										 @Nullable DSSApproveRequestNetworkCallback networkCallback) {
		Logger.debug(TAG, "Operation requires decrypting document");
		// Checks for offline mode
		if (signMode == DSSOperationsManager.SignMode.Offline) {
			// Decryption always needs the full document, so offline mode is rejected with
			// DSSError(34).
			Logger.error(TAG, "Full document is required to be decrypted, but it cannot be done in offline mode");
			finishWithResult(networkCallback, new DSSOperationsManager.ApproveRequest.Builder().
					build(new DSSError(34)));
			return;
		}

		// Get encryption type
		DSSOperation.EncryptionType encryptionType = null;
		// Only XML or CMS, compared ignoring case, are accepted. A missing or other value ends
		// with DSSError(34).
		if (operation.getParameters().containsKey("encryptionType")) {
			String encryptionTypeName = operation.getParameters().get("encryptionType");
			if (DSSOperation.EncryptionType.XML.name().equalsIgnoreCase(encryptionTypeName)) {
				encryptionType = DSSOperation.EncryptionType.XML;
			} else if (DSSOperation.EncryptionType.CMS.name().equalsIgnoreCase(encryptionTypeName)) {
				encryptionType = DSSOperation.EncryptionType.CMS;
			}
		}
		if (encryptionType == null) {
			Logger.error(TAG, "Encryption type is undefined");
			finishWithResult(networkCallback, new DSSOperationsManager.ApproveRequest.Builder().
					build(new DSSError(34)));
			return;
		}
		boolean isXmlEncryption = encryptionType == DSSOperation.EncryptionType.XML;
		// The FSS scenario applies only to XML encryption, and only when its parameter is "true"
		// in any case.
		boolean useFssScenario = isXmlEncryption && "true".equalsIgnoreCase(operation.getParameters().get("useFssScenario"));

		new Thread(() -> {
			DSSOperationsManager.ApproveRequest.Builder approveRequestBuilder =
					DSSOperationsManager.ApproveRequest.builder();
			approveRequestBuilder.operationId(operation.operationId);
			if (declinedDocs != null) {
				approveRequestBuilder.declinedDocuments(declinedDocs);
			}
			var confirmedDocsWithDecrypted = new ArrayList<DSSOperationsManager.ConfirmedDocument>();
			Context context = MyDssCore.getContext();
			if (context == null) {
				finishWithResult(networkCallback, new DSSOperationsManager.ApproveRequest.Builder().
						build(new DSSNetworkError(3)));
				return;
			}
			File docsDir = new File(context.getCacheDir(), MyDssCore.downloadedDocsDir);
			// Open container (we need a key for decrypting)
			long[] handles = new long[2];
			Logger.debug(TAG,  "--openContainer");
			int res = DSSNativeLibraryWrapper.openContainer(keyInfo.containerName, keyInfo.providerType,
					keyInfo.providerName, pin, handles);
			// Prepare to store an error returned while decrypting, to show it on finish
			DSSError[] lastError = new DSSError[1];
			if (res == 0) {
				CountDownLatch latch = new CountDownLatch(confirmedDocs.size());
				for (var doc : confirmedDocs) {
					// Trying to find this document in store
					String docId = isXmlEncryption ? doc.documentPreDataId : doc.id;
					String fileName = docId + "_" + operation.expiresAt +
							MyDssCore.docFileExtension;
					File resultFile = new File(docsDir, fileName);
					// Start decrypting doc
					DocumentOperationTask task = new DecryptTask(handles, user, resultFile,
							doc.xmlEncryptedKey, useFssScenario, new DocumentProcessListener() {
								@Override
								public void success(@NonNull String downloadFileId) {
									// Document was decrypted. We need to save id of file with decrypted document
									confirmedDocsWithDecrypted.add(new DSSOperationsManager.ConfirmedDocument(
											doc.id, doc.documentHash, downloadFileId));
									latch.countDown();
								} // success

								@Override
								public void error(@NonNull DSSNetworkError error) {
									Logger.error(TAG, "Failed to decrypt " + doc.id +
											": " + error.getMessage());
									latch.countDown();
								} // error

								@Override
								public void error(@NonNull DSSError error) {
									Logger.error(TAG, "Failed to decrypt " + doc.id +
											": " + error.getMessage());
									latch.countDown();
									// Store the error to show it on finish
									if (error.getNativeErrorCode() == -2146434967) {
										lastError[0] = new DSSError(37, error.getNativeErrorCode());
									}
								} // error

								@Override
								public void onTaskCreated(@NonNull AsyncTask task) {
									notifyTaskCreated(networkCallback, task);
								} // onTaskCreated
							});
					if (resultFile.exists()) {
						Logger.debug(TAG,  "File exists, skip downloading");
						task.success(resultFile);
					} else {
						// The download uses the same id as the cache name, so a later retry finds
						// the renamed file.
						DSSOperationsManager.getDocumentBinaryData(user, docId, task);
					}
				}
				try {
					latch.await();
				} catch (InterruptedException e) {
					// Close container (free captured resources)
					Logger.debug(TAG, "--closeContainer");
					DSSNativeLibraryWrapper.closeContainer(handles[0], handles[1]);
					Logger.error(TAG, "Caught exception while processing documents", e);
					finishWithResult(networkCallback, new DSSOperationsManager.ApproveRequest.Builder().
							build(new DSSNetworkError(109)));
					return;
				}
				// Close container (free captured resources)
				Logger.debug(TAG, "--closeContainer");
				DSSNativeLibraryWrapper.closeContainer(handles[0], handles[1]);
				// Check if all docs have been decrypted
				Logger.debug(TAG, confirmedDocsWithDecrypted.size() + " of " + confirmedDocs.size() + " docs decrypted");
				if (confirmedDocsWithDecrypted.size() != confirmedDocs.size()) {
					if (lastError[0] == null) {
						finishWithResult(networkCallback, new DSSOperationsManager.ApproveRequest.Builder().
								build(new DSSNetworkError(110)));
					} else {
						// Apply the error returned while decrypting
						finishWithResult(networkCallback, new DSSOperationsManager.ApproveRequest.Builder().
								build(lastError[0]));
					}
					return;
				}
			} else { // if container opened
				// Apply the error returned while opening container
				Logger.debug(TAG, "Failed open container with code: 0x" + Integer.toHexString(res));
				DSSError resultError;
				// Same code mapping as reportOpenContainerError, reported through the
				// approve-request result.
				if (res == -2146434965) {
					resultError = new DSSError(5);
				} else {
					resultError = new DSSError(37, res);
				}
				finishWithResult(networkCallback, new DSSOperationsManager.ApproveRequest.Builder().
						build(resultError));
				return;
			}
			approveRequestBuilder.preparedConfirmedDocuments(confirmedDocsWithDecrypted);
			// Set autoSign parameters if requested
			if (operation.autoSignState == DSSOperation.AutoSignState.Aware ||
					operation.autoSignState == DSSOperation.AutoSignState.Enabled) {
				HashMap<String, String> postbackParameters = new HashMap<>();
				postbackParameters.put("AutoSignApproved", "true");
				approveRequestBuilder.parameters(postbackParameters);
			}
			// Upload decryption results
			DSSOperationsManager.ApproveRequest approveRequest = approveRequestBuilder.build(user);
			NetworkManager.getInstance().confirmOperation(user, approveRequest, new DSSNetworkCallback() {
				@Override
				public void success() {
					finishWithResult(networkCallback, approveRequest);
				} // success

				@Override
				public void error(@NonNull DSSNetworkError error) {
					// A send failure is stored in the request, and the request is still returned
					// as the result.
					approveRequest.networkError = error;
					finishWithResult(networkCallback, approveRequest);
				} // error

				@Override
				public void onTaskCreated(@NonNull AsyncTask task) {
					notifyTaskCreated(networkCallback, task);
				} // onTaskCreated
			}); // completion
		}).start();
	} // decryptDocuments()

	private static void createAgreeKey(@NonNull DSSUser user,
									   @NonNull KeyInfo keyInfo,
									   @NonNull String pin,
									   @NonNull DSSOperation operation,
									   @NonNull List<DSSOperation.DSSDocument> confirmedDocs,
									   @Nullable DSSOperationsManager.SignMode signMode,
									   @Nullable DSSApproveRequestNetworkCallback networkCallback) {
		Logger.debug(TAG, "Operation requires creating agree key");
		// Only the first confirmed document's agreement data is used. The list is non-empty,
		// because isClientSideSigning requires it.
		var confirmedDoc = confirmedDocs.get(0);
		if (confirmedDoc.agreeKeyUkm == null || confirmedDoc.agreeKeyPublicKey == null) {
			Logger.error(TAG, "No documents listed in an operation");
			finishWithResult(networkCallback, new DSSOperationsManager.ApproveRequest.Builder().
					build(new DSSNetworkError(111)));
			return;
		}
		new Thread(() -> {
			int[] error = new int[1];
			// createVKO takes the container name and PIN itself, so no container handles are
			// opened or closed here. error[0] is read only when null is returned.
			byte[] agreeKey = DSSNativeLibraryWrapper.createVKO(
					keyInfo.containerName, keyInfo.providerType, keyInfo.providerName,
					pin, confirmedDoc.agreeKeyPublicKey, confirmedDoc.agreeKeyPublicKey.length,
					confirmedDoc.agreeKeyUkm, confirmedDoc.agreeKeyUkm.length,
					confirmedDoc.agreeKeyVkoAlgId, error);
			if (agreeKey == null) {
				Logger.error(TAG, "Agree key not created due to error: " + error[0]);
				finishWithResult(networkCallback, new DSSOperationsManager.ApproveRequest.Builder().
						build(new DSSError(37, error[0])));
				return;
			}
			Logger.debug(TAG, "Created agree key with length of " + agreeKey.length + " bytes");
			// Build approve request with the agree key
			DSSOperationsManager.ApproveRequest.Builder approveRequestBuilder =
					DSSOperationsManager.ApproveRequest.builder();
			approveRequestBuilder.operationId(operation.operationId);
			approveRequestBuilder.confirmedDocuments(confirmedDocs); // docs from operation
			HashMap<String, String> postbackParameters = new HashMap<>();
			postbackParameters.put("AgreeKeyAgreeKey", Base64Decoder.encodeBase64(agreeKey));
			// Set autoSign parameters if requested
			if (operation.autoSignState == DSSOperation.AutoSignState.Aware ||
					operation.autoSignState == DSSOperation.AutoSignState.Enabled) {
				postbackParameters.put("AutoSignApproved", "true");
			}
			DSSOperationsManager.ApproveRequest approveRequest =
					approveRequestBuilder.parameters(postbackParameters).build(user);
			// for offline mode - finish now, otherwise send it.
			if (signMode == DSSOperationsManager.SignMode.Offline) {
				// Offline mode returns the request for a later send; online mode sends it now.
				finishWithResult(networkCallback, approveRequest);
			} else { // if signMode != Offline
				NetworkManager.getInstance().confirmOperation(user, approveRequest, new DSSNetworkCallback() {
					@Override
					public void success() {
						finishWithResult(networkCallback, approveRequest);
					}

					@Override
					public void error(@NonNull DSSNetworkError error) {
						approveRequest.networkError = error;
						finishWithResult(networkCallback, approveRequest);
					}
				}); // completion
			}
		}).start();
	} // createAgreeKey()

	/**
	 * Reverses the cache naming "docId_expiresAt" plus the extension. For "a_b_1700" plus the
	 * extension, it gives ("a_b", 1700). If nothing follows the last "_" up to the extension,
	 * expiresAt is null. With no "_" the id is the name before the extension, and with neither "_"
	 * nor the extension the id is null. Never returns null itself.
	 */
	static Pair<String, Long> splitDocumentFileName(File resultFile) {
		String fileName = resultFile.getName();
		// lastIndexOf keeps underscores inside the id, and only the final segment is treated as
		// expiresAt.
		int docIdBorder = fileName.lastIndexOf("_");
		int expBorder = fileName.lastIndexOf(MyDssCore.docFileExtension);

		Pair<String,Long> pairDocAndExpiresAt = null;
		if (docIdBorder != -1){ // First element is docId
			String docId = fileName.substring(0, docIdBorder);
			// The extension must come after the last "_". Otherwise the whole part before the last
			// "_" is taken as the id, without expiresAt.
			if (expBorder != -1 && expBorder > docIdBorder) {
				Long expiresAt = null;
				// Now obtain expiresAt
				try {
					// A non-numeric segment keeps the id, but expiresAt becomes null.
					expiresAt = Long.parseLong(fileName.substring(docIdBorder + 1, expBorder));
					pairDocAndExpiresAt = new Pair<>(docId, expiresAt);
				} catch (NumberFormatException e) {
					Logger.error(TAG, "Cannot parse expiresAt in file: " + fileName, e);
					pairDocAndExpiresAt = new Pair<>(docId, null);
				}
			} else {
				// File without expired at differed by documentID
				pairDocAndExpiresAt = new Pair<>(docId, null);
			}
		} else { // Not differed by DocumentID
			String docId = null;
			if (expBorder != -1) {
				// File without expired at differed without documentID by extension
				docId = fileName.substring(0, expBorder);
				pairDocAndExpiresAt = new Pair<>(docId, null);
			} else {
				// Difference of file impossible
				pairDocAndExpiresAt = new Pair<>(docId, null);
			}
		}
		Logger.verbose(TAG, "Pair docId And ExpiresAt: " + pairDocAndExpiresAt);

		return pairDocAndExpiresAt;
	}

	/**
	 * Represents listener for asynchronous methods.
	 */
	private interface DocumentProcessListener {

		/**
		 * Called if the processed data has been successfully uploaded.
		 * @param downloadFileId The ID of handled file.
		 */
		void success(@NonNull String downloadFileId);

		/**
		 * Called on network error while loading.
		 * @param error The network error object.
		 */
		void error(@NonNull DSSNetworkError error);

		/**
		 * Called on  error while process file.
		 * @param error The error object.
		 * @see DSSError
		 */
		void error(@NonNull DSSError error);

		/**
		 * Lets the caller's callback see each network task as it is created.
		 */
		void onTaskCreated(@NonNull AsyncTask task);

	}

	/**
	 * Download callback for one document. When the download succeeds, it moves the file to its
	 * cache name, transforms the bytes with the shared container handles and uploads the result.
	 * Every outcome must reach the listener exactly once, because the caller waits on a latch
	 * counted per document.
	 */
	abstract static class DocumentOperationTask implements DSSGetDocumentBinaryDataCallback {

		protected final long [] handles;
		private final DSSUser user;
		protected final File resultFile;
		protected final String documentId;
		protected final DocumentProcessListener listener;

		public DocumentOperationTask(@NonNull long [] handles, @NonNull DSSUser user,
									 @NonNull File resultFile, @NonNull DocumentProcessListener listener){
			this.handles = handles;
			this.user = user;
			this.resultFile = resultFile;
			// The id is taken from the cache file name, so it may be null for a name with neither
			// "_" nor the extension.
			this.documentId = DSSOperationsManagerNonQual.splitDocumentFileName(resultFile).first;
			this.listener = listener;
		}

		/** Perform document operation (sign, decrypt) with preloaded file.
		 * @param documentAsByteArray Bytearay for process.
		 * @return Result of such operations
		 */
		abstract byte[] transform(byte[] documentAsByteArray);

		@Override
		public void success(@NonNull File fileTmp) {
			// Reading, native transforming and uploading run on a separate thread, so the download
			// callback returns at once.
			new Thread(() -> {
				Logger.debug(TAG, "Downloaded document with ID " + documentId);
				// Preload bytearray for process
				byte [] byteArray = FileUtils.readFile(fileTmp);
				// The temporary file is moved to its cache name, so a retry finds it through
				// resultFile.exists(). Failure is only logged, because the bytes are already in
				// memory.
				if (!resultFile.exists()) {//rename
					boolean res;
					try {
						res = fileTmp.renameTo(resultFile);
						Logger.debug(TAG, "Download file " + fileTmp.getName() + " was renamed to: " + resultFile.getName() + ": " + res);
					} catch (SecurityException e) {
						Logger.error(TAG, "Failed to rename download file", e);
					}
				}

				// Make postprocess file. This differ by operations sign or decrypt
				byte[] byteArrayForUpload = transform(byteArray);

				// A null result means transform has already reported the error to the listener, so
				// nothing is uploaded.
				if (byteArrayForUpload != null) {
					// The upload uses the temporary file's name. It equals the cache name only
					// when the cached file was reused.
					DSSOperationsManager.uploadDocument(user, fileTmp.getName(), null, null, byteArrayForUpload,
							new DSSDocumentIdNetworkCallback() {
								@Override
								public void success(@NonNull String documentId) {// on success
									Logger.debug(TAG, "For document " + DocumentOperationTask.this.documentId + " signed doc id is " + documentId);
									listener.success(documentId);
								}

								@Override
								public void error(@NonNull DSSNetworkError error) {// on error
									Logger.error(TAG, "Got an error while uploading: " + error.getMessage());
									listener.error(error);
								}// on error

								@Override
								public void onTaskCreated(@NonNull AsyncTask task) {// on task created
									listener.onTaskCreated(task);
								}

							});
				}
			}).start();
		}

		@Override
		public void error(@NonNull DSSNetworkError error) {
			Logger.error(TAG, "Got an error while downloading document content: " + error.getMessage());
			// On error types 2 or 102, a downloaded file without expiresAt in its name is renamed
			// to the cache name plus the part suffix. That part file is kept, and an existing part
			// file is not overwritten.
			if (error.getType() == 2 ||
					error.getType() == 102) {
				File fileTmp = NetworkManager.getInstance().resolveDownloadFile(resultFile);
				File tmp = fileTmp;
				Pair<String, Long> docIdAndExpiresAt = splitDocumentFileName(tmp);
				if (fileTmp.exists() && null == docIdAndExpiresAt.second) {
					fileTmp = new File(tmp.getParentFile(), resultFile.getName() + MyDssCore.partFileSuffix);
					if (!fileTmp.exists()) {
						boolean res = tmp.renameTo(fileTmp);

						Logger.debug(TAG, "Downloading file " + tmp.getName() + " was renamed to: " + fileTmp.getName() + ": " + res);
					} else {
						Logger.debug(TAG, "Downloading file exists");
					}


				} else {// File has death time in its name, or does not exist.
					Logger.debug(TAG, "Download file not exist or contain part with death time: " + tmp.getName());

				}

			}
			// The listener is always told, whether or not a partial file was kept, so the caller's
			// latch is counted down.
			listener.error(error);
		}
	}

	/**
	 * Signs downloaded documents.
	 */
	private static class SignTask extends DocumentOperationTask {

		private final DSSOperation.SignatureType signatureType;
		private final int provType;
		private final boolean isSignatureDetached;

		public SignTask(@NonNull long [] handles, @NonNull DSSUser user, @NonNull File resultFile,
						@NonNull DSSOperation.SignatureType signatureType, int provType,
						boolean isSignatureDetached, @NonNull DocumentProcessListener listener){
			super(handles, user, resultFile, listener);

			this.signatureType = signatureType;
			this.provType = provType;
			this.isSignatureDetached = isSignatureDetached;
		}

		/** Make sign from bytearray.
		 * @param documentAsByteArray Bytearay for follow sign.
		 * @return Result of sign (bytearay of signature).
		 */
		@Override
		byte[] transform(byte[] documentAsByteArray) {
			// GOST3410 signs the raw bytes, and CMS or CAdES build a signature container, attached
			// or detached as configured. Any other type reports DSSError(34) and returns null.
			byte[] signature = null;
			int[] errorCode = new int[1]; //errorCode[0] - native error code if signing fails
			if (signatureType == DSSOperation.SignatureType.GOST3410) {
				signature = DSSNativeLibraryWrapper.sign(provType,
						handles[0], false, documentAsByteArray, documentAsByteArray.length,
						errorCode);
			} else if (signatureType == DSSOperation.SignatureType.CMS || signatureType == DSSOperation.SignatureType.CAdES) {
				signature = DSSNativeLibraryWrapper.signCms(handles[0], handles[1],
						isSignatureDetached, documentAsByteArray,
						documentAsByteArray.length, errorCode);
			} else {
				listener.error(new DSSError(34));
				return null;
			}
			if (signature == null) {
				Logger.error(TAG, "Signature was not calculated for document with ID " + documentId + " due to error " + errorCode[0]);
				// Native failures are reported as DSSError(37) with the native code. That code is
				// what the caller inspects to choose its final error.
				listener.error(new DSSError(37, errorCode[0]));
				return null;
			}

			Logger.debug(TAG, "Signature calculated for doc " + documentId + ": "
					+ signature.length + " bytes");

			return signature;
		}
	}

	/**
	 * Decrypts downloaded documents.
	 */
	private static class DecryptTask extends DocumentOperationTask {

		private final @Nullable byte[] xmlEncryptedKey;
		private final boolean useFssScenario;

		public DecryptTask(@NonNull long [] handles, @NonNull DSSUser user, @NonNull File resultFile,
						   @Nullable byte[] xmlEncryptedKey, boolean useFssScenario,
						   @NonNull DocumentProcessListener listener){
			super(handles, user, resultFile, listener);

			this.xmlEncryptedKey = xmlEncryptedKey;
			this.useFssScenario = useFssScenario;
		}

		/** Make decrypt from bytearray.
		 * @param documentAsByteArray Bytearray for follow decrypt.
		 * @return Result of decrypt (decrypted bytearray).
		 */
		@Override
		byte[] transform(byte[] documentAsByteArray) {
			byte[] decryptedData;
			int[] errorCode = new int[1]; //errorCode[0] - native error code if decrypting fails
			// The decryption method is chosen only by whether an XML encrypted key is present:
			// without it, CMS decryption is used. The FSS flag is passed to the native call as 1
			// or 0.
			if (xmlEncryptedKey == null) {
				Logger.debug(TAG, "Decrypting CMS-encrypted document");
				decryptedData = DSSNativeLibraryWrapper.decryptCms(handles[0], handles[1],
						documentAsByteArray, documentAsByteArray.length, errorCode);
			} else {
				Logger.debug(TAG, "Decrypting XML-encrypted document, encrypted key = " +
						Base64Decoder.encodeBase64(xmlEncryptedKey));
				decryptedData = DSSNativeLibraryWrapper.decryptXml(handles[0], handles[1],
						useFssScenario ? 1 : 0, documentAsByteArray, documentAsByteArray.length,
						xmlEncryptedKey, xmlEncryptedKey.length, errorCode);
			}
			if (decryptedData == null) {
				Logger.error(TAG, "Document " + documentId + " was not decrypted due to error " + errorCode[0]);
				// Returning null after reporting stops the upload; the listener has already been
				// told, so the latch is counted down once.
				listener.error(new DSSError(37, errorCode[0]));
				return null;
			}
			Logger.debug(TAG, "Decrypted data for doc " + documentId + ": "
					+ decryptedData.length + " bytes");
			return decryptedData;
		}
	}
}
