package ru.zaltevio.MpMyDSSSDK.v2;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zaltevio.MpMyDSSSDK.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDeviceNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserBackupCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

/**
 * Static entry points for registering, storing, verifying, backing up and renewing users. Every
 * outcome goes to the callback through CallbackInvoker, and errors are passed to finishWithError
 * rather than thrown.
 */
public final class DSSUsersManagerNonQual extends CallbackInvoker {

	private static final String LOG_TAG = "DSSUsersManagerNonQual";

	public static void createDSSUser(@Nullable String externalId, @Nullable String alias,
									 @NonNull String serviceUrl, @NonNull String deviceName,
									 @Nullable PushNotificationData pushData,
									 @Nullable DSSUserCallback callback) {
		Logger.debug(LOG_TAG, "createDSSUser() at " + serviceUrl);
		NetworkManager.getInstance().getPolicy(serviceUrl, new DSSPolicyNetworkCallback() {
			@Override
			public void success(@NonNull DSSParams params) {
				Logger.verbose(LOG_TAG, "Received DSSParams: " + params);

				// The policy is checked before anything is registered, so no device is created on
				// a service that disallows self-registration.
				if (!params.isSelfRegistrationEnabled()) {
					CallbackInvoker.finishWithError(callback, new DSSNetworkError(10));
					return;
				}

				// There is no kInit and no uid here, so this is plain self-registration.
				NetworkManager.getInstance().registerDevice(params, null, serviceUrl, externalId, deviceName, alias, pushData,  null, callback);
			}

			@Override
			public void error(@NonNull DSSNetworkError error) {
				CallbackInvoker.finishWithError(callback, error);
			}

			@Override
			public void onTaskCreated(@NonNull AsyncTask task) {
				// Forwarded so the caller receives the running task while the request is in
				// flight.
				CallbackInvoker.notifyTaskCreated(callback, task);
			}
		});
	}

	/**
	 * The QR code and its kInit import result are checked locally, before any network call. Unlike
	 * the other create methods, the policy is not checked for self-registration here, and the
	 * policy task is not forwarded to the callback.
	 */
	public static void createDSSUserWithInitQR(@Nullable String externalId, @Nullable String alias,
											   @NonNull DSSQRCodeKinit qrCodeKinit,
											   @NonNull String serviceUrl, @NonNull String deviceName,
											   @Nullable PushNotificationData pushData,
											   @Nullable DSSUserCallback callback) {
		Logger.debug(LOG_TAG, "createDSSUserWithInitQR() at " + serviceUrl);

		// check initial QR
		if (!qrCodeKinit.isActivated()) {
			//noinspection ThrowableNotThrown
			CallbackInvoker.finishWithError(callback, new DSSError(10));
			return;
		}

		final DSSUser.KeyImportResult init = qrCodeKinit.getContent().getInit();
		if (init == null) {
			Logger.error(LOG_TAG, "kInit value is null, cannot continue");
			//noinspection ThrowableNotThrown
			CallbackInvoker.finishWithError(callback, new DSSError(34));
			return;
		}

		// check kInit import result
		if (init.errorCode != 0) {
			// A failed import result is reported as the error type itself, not mapped to another
			// code.
			Logger.error(LOG_TAG, "kInit was imported with result " + init.errorCode);
			//noinspection ThrowableNotThrown
			CallbackInvoker.finishWithError(callback, new DSSError(init.errorCode));
			return;
		}

		// fetch params
		NetworkManager.getInstance().getPolicy(serviceUrl, new DSSPolicyNetworkCallback() {
			@Override
			public void success(@NonNull DSSParams params) {
				// imported kInit is passed
				NetworkManager.getInstance().registerDevice(params, init, serviceUrl, externalId, deviceName, alias, pushData, null, callback);
			}

			@Override
			public void error(@NonNull DSSNetworkError error) {
				CallbackInvoker.finishWithError(callback, error);
			}
		});
	}

	/**
	 * Same flow as createDSSUser, but the uid is passed to registerDevice. renew() uses this to
	 * register a second device for an existing user.
	 */
	public static void createDSSUserWithApproval(@Nullable String externalId, @Nullable String alias,
												 @NonNull String serviceUrl, @NonNull String deviceName,
												 @Nullable PushNotificationData pushData,
												 @NonNull String uid, @Nullable DSSUserCallback callback){
		Logger.debug(LOG_TAG, "createDSSUserWithApproval() at " + serviceUrl);

		NetworkManager.getInstance().getPolicy(serviceUrl, new DSSPolicyNetworkCallback() {
			@Override
			public void success(@NonNull DSSParams params) {
				Logger.verbose(LOG_TAG, "Received DSSParams: " + params);

				if (!params.isSelfRegistrationEnabled()) {
					CallbackInvoker.finishWithError(callback, new DSSNetworkError(10));
					return;
				}

				NetworkManager.getInstance().registerDevice(params, null, serviceUrl, externalId, deviceName, alias, pushData, uid, callback);
			}

			@Override
			public void error(@NonNull DSSNetworkError error) {
				CallbackInvoker.finishWithError(callback, error);
			}

			@Override
			public void onTaskCreated(@NonNull AsyncTask task) {
				CallbackInvoker.notifyTaskCreated(callback, task);
			}
		});
	}

	/***
	 * Stores a prepared user, protecting its key with the password.
	 */
	public static void store(@NonNull DSSUser user, @NonNull String name, @NonNull String password, @Nullable DSSUserCallback callback) {
		// When the server confirms a fresh store, the user is refreshed from the device info.
		// Users restored from backup finish without contacting the server.
		Logger.debug(LOG_TAG, "store() " + user + " with name " + name);

		// prevent user storing twice
		if (user.id != null) {
			Logger.warn(LOG_TAG, "Trying to save user which has already been saved, quitting");
			CallbackInvoker.finishWithSuccess(callback, user);
			return;
		}

		// keep user's previous state
		DSSUser previousState = new DSSUser();
		// The snapshot lets the user object be rolled back if storing or confirmation fails.
		previousState.update(user);

		// store with key
		DSSError dssError = StorageManager.getInstance().storeRecord(user, name, password, false);
		// if failed to save user - finish
		if (dssError.getType() != 0) {
			Logger.error(LOG_TAG, "Failed to store user with error " + dssError.getType());
			// restore previous state
			user.update(previousState);
			CallbackInvoker.finishWithError(callback, dssError);
		} else if (user.wasRestored) {
			// Only a successful storeRecord reaches this branch, so restored users are still saved
			// locally.
			Logger.info(LOG_TAG, "DSSUser is restored from backup, withdraw sending event to server");
			CallbackInvoker.finishWithSuccess(callback, user);
		// else if user was stored successfully - send confirmation event on server
		} else {
			NetworkManager.getInstance().confirmDevice(user, new DSSDeviceNetworkCallback() {
				@Override
				public void success(@NonNull DSSDevice dssDevice) {
					if (dssDevice.getStatus() == DSSDevice.DSSDeviceStatus.Inactive
							|| dssDevice.getStatus() == DSSDevice.DSSDeviceStatus.Rejected
							|| dssDevice.getStatus() == DSSDevice.DSSDeviceStatus.Expired) {
						// A device the server will not accept is removed from local storage, so it
						// is never left stored. Only the network-error path below also rolls the
						// object back to its snapshot.
						boolean deleted = StorageManager.getInstance().deleteRecord(user.id);
						Logger.warn(LOG_TAG, "Device status is invalid, user is deleted from storage: " + deleted);
						//noinspection ThrowableNotThrown
						CallbackInvoker.finishWithError(callback, new DSSError(19));
					} else if (user.updateFromDeviceInfo(dssDevice)) {
						CallbackInvoker.finishWithSuccess(callback, user);
					} else {
						Logger.error(LOG_TAG, "Failed to update " + user + " from device info");
						//noinspection ThrowableNotThrown
						CallbackInvoker.finishWithError(callback, new DSSError(6));
					}
				}

				@Override
				public void error(@NonNull DSSNetworkError error) {
					// The record is deleted first and the object restored afterwards. This returns
					// both storage and object to their state before store().
					boolean removed = StorageManager.getInstance().deleteRecord(user.id);
					Logger.warn(LOG_TAG, "Operation failed, user is deleted from storage: " + removed);
					// restore previous state; update() keeps the id, which named the deleted record
					user.update(previousState);
					user.id = null;
					CallbackInvoker.finishWithError(callback, error);
				}

				@Override
				public void onTaskCreated(@NonNull AsyncTask task) {
					CallbackInvoker.notifyTaskCreated(callback, task);
				}
			});
		}
	}

	public static void store(@NonNull DSSUser user, @NonNull String name, @Nullable DSSUserCallback callback) {
		// A null activity is passed on to the backup-restore overload.
		store(null, user, name, callback);
	}

	/**
	 * Stores a user restored from backup: stored users with the same key id and user id
	 * are deleted, then the restore-from-backup flow is started.
	 * @param user which was got
	 * @param name user's name
	 */
	public static void store(@Nullable Activity parentActivity, @NonNull DSSUser user, @NonNull String name, @Nullable DSSUserCallback callback) {
		// The name is set before the duplicate scan and before the coordinator starts.
		user.keyName = name;
		// A stored user is removed only when both its key id and a non-null dssUserId match. A
		// matching key id with a different user id is kept.
		for (DSSUser dssUser : StorageManager.getInstance().listUsers()) {
			if (dssUser.myDssKeyId.equals(user.myDssKeyId)) {
				String dssUserId = dssUser.dssUserId;
				if (dssUserId != null && dssUserId.equals(user.dssUserId)) {
					Logger.warn(LOG_TAG, "User with kid " + user.myDssKeyId + ", uid " + user.dssUserId + " exists");
					// delete user from storage
					boolean deleted = DSSUsersManager.delete(dssUser);
					Logger.info(LOG_TAG, "Deleted old key: " + deleted);
				}
			}
		}

		// prepare coordinator
		ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
		// start restore from backup process
		ExternalCertificatesCoordinator.getInstance().startCommonAction(parentActivity, user, BaseCoordinator.Action.RestoreFromBackup, null, null, false, false);
	}

	/***
	 * Submit the password that protects private key.
	 */
	public static DSSError submitPassword(@NonNull DSSUser user, @NonNull String password) {
		// An empty password is rejected with error 4 before any key material is read. Decryption
		// and checksum failures both return error 11, so a caller cannot tell them apart.
		Logger.debug(LOG_TAG, "submitPassword() for " + user);

		if (password.length() == 0) {
			//noinspection ThrowableNotThrown
			return new DSSError(4);
		}

		// get the user data (encrypted key)
		byte[] encryptedKey = CryptoStoreManager.decrypt(user.keyConf, 81);
		// if decryption failed - finish
		if (encryptedKey == null) {
			Logger.error(LOG_TAG, "    Hardware decryption failed");
			//noinspection ThrowableNotThrown
			return new DSSError(11);
		}
		// The decrypted data is verified against the stored checksum before it is used for the
		// import.
		if(!user.validateCheckSum(user.checksumKeyConf, encryptedKey)) {
			Logger.error(LOG_TAG, "    Checksums do not match");

			//noinspection ThrowableNotThrown
			return new DSSError(11);
		}

		// import key with password
		DSSError importResult = user.importEncryptedKey(encryptedKey, password, 1, false);
		if (importResult.getType() == 0) {
			// Recalculate checksums if missing
			if (user.checksumKeyConf == null
					|| user.checksumKeyAuth == null) {
				// Checksums are computed only after a successful import, so they are derived from
				// data the password just unlocked.
				Logger.warn(LOG_TAG, "Missing checksum for at least one of symmetric keys, calculating new ones");
				user.saveChecksum();
			}
		} else {
			Logger.info(LOG_TAG, "Failed to import encrypted key with given password");
			return importResult;
		}
		//noinspection ThrowableNotThrown
		return new DSSError(0);
	}

	/***
	 * Save new password to key storage.
	 */
	public static @NonNull DSSError changePassword(@NonNull DSSUser user, @NonNull String newPassword) {
		Logger.debug(LOG_TAG, "changePassword() for " + user);

		// The error from storeRecord is returned unchanged. A null name is passed, so the stored
		// key name stays as it is.
		return StorageManager.getInstance().storeRecord(user, null, newPassword, true);
	}

	/***
	 * Completes procedure of verification of user's keys.
	 * Updates the user object and returns it with the callback. Use the 'status' field to
	 * determine the current state of user's account.
	 * In order to generate entropy source, seed value should be present in qrCodeVerification parameter
	 */
	public static void acceptAccountChanges(@NonNull DSSUser user, @Nullable DSSQRCodeVerification qrCodeVerification, @Nullable DSSUserCallback callback) {
		// Preconditions checked in order: status NotVerified with a profile (error 19), ready to
		// sign (13). When a nonce is required, a QR code is also needed (34) and must match the
		// user (20). The nonce stays null when it is not required.
		Logger.info(LOG_TAG, "Accepting account changes for " + user);

		if (!(user.status == DSSDevice.DSSDeviceStatus.NotVerified && user.profile != null)) {
			//noinspection ThrowableNotThrown
			CallbackInvoker.finishWithError(callback, new DSSError(19));
			return;
		}

		if (!user.isReadyToSign()) {
			//noinspection ThrowableNotThrown
			CallbackInvoker.finishWithError(callback, new DSSError(13));
			return;
		}

		String nonce = null;
		if (user.nonceRequired) {
			// Qr code is required to accept nonce and entropy source
			if (qrCodeVerification == null) {
				//noinspection ThrowableNotThrown
				CallbackInvoker.finishWithError(callback, new DSSError(34));
				return;
			}

			// Checks that key id, user id and service URL from QR match the saved user
			if (!(user.myDssKeyId.equalsIgnoreCase(qrCodeVerification.kid) && user.dssUserId.equalsIgnoreCase(qrCodeVerification.uid) && user.serviceUrl.equalsIgnoreCase(qrCodeVerification.serviceURL))) {
				//noinspection ThrowableNotThrown
				CallbackInvoker.finishWithError(callback, new DSSError(20));
				return;
			}

			// Adding entropy source to pool
			int result = DSSNativeLibraryWrapper.addEntropy(Base64Decoder.decode(qrCodeVerification.seed));

			// Entropy is added before verifyDevice. The native result code travels as the second
			// argument of error 37.
			if (result != 0) {
				Logger.error(LOG_TAG, "Failed adding entropy, error code = " + result);
				//noinspection ThrowableNotThrown
				CallbackInvoker.finishWithError(callback, new DSSError(37, result));
				return;
			}
			nonce = qrCodeVerification.nonce;
		}

		NetworkManager.getInstance().verifyDevice(user, nonce, user.profile, new DSSDeviceNetworkCallback() {
			@Override
			public void success(@NonNull DSSDevice dssDevice) {
				// A successful response still fails with error 19 unless the device came back
				// Active.
				if(dssDevice.status != DSSDevice.DSSDeviceStatus.Active) {
					//noinspection ThrowableNotThrown
					CallbackInvoker.finishWithError(callback, new DSSError(19));
					return;
				}
				if (user.updateFromDeviceInfo(dssDevice)) {
					CallbackInvoker.finishWithSuccess(callback, user);
				} else {
					Logger.error(LOG_TAG, "Failed to update " + user + " from device info");
					//noinspection ThrowableNotThrown
					CallbackInvoker.finishWithError(callback, new DSSError(6));
				}
			}

			@Override
			public void error(@NonNull DSSNetworkError error) {
				CallbackInvoker.finishWithError(callback, error);
			}

			@Override
			public void onTaskCreated(@NonNull AsyncTask task) {
				CallbackInvoker.notifyTaskCreated(callback, task);
			}
		});
	}

	/**
	 * The method must be called when status of user is APPROVE_REQUIRED.
	 * The operation updates user status. Use the 'status' field to
	 * determine the current state of user's account.
	 */
	public static void checkApprovalStatus(@NonNull DSSUser user, @Nullable DSSUserCallback callback) {
		// An Active user succeeds without a network call. A Created user has not been stored yet
		// and is rejected with error 19.
		if (user.status == DSSDevice.DSSDeviceStatus.Active) {
			Logger.warn(LOG_TAG, "Device has already been confirmed, nothing will be checked");
			CallbackInvoker.finishWithSuccess(callback, user);
			return;
		}

		if (user.status == DSSDevice.DSSDeviceStatus.Created) {
			Logger.error(LOG_TAG, "User must be saved before running this operation");
			//noinspection ThrowableNotThrown
			CallbackInvoker.finishWithError(callback, new DSSError(19));
			return;
		}

		Logger.info(LOG_TAG, "Checking device approval status");
		NetworkManager.getInstance().checkDevice(user, new DSSDeviceNetworkCallback() {
			@Override
			public void success(@NonNull DSSDevice dssDevice) {
				if (dssDevice.status == null) {
					//noinspection ThrowableNotThrown
					CallbackInvoker.finishWithError(callback, new DSSNetworkError(11));
					return;
				}

				// The user is updated before the status switch. So after ApproveRequired or
				// Rejected, the object already holds the new status even though an error is
				// reported.
				if (!user.updateFromDeviceInfo(dssDevice)) {
					Logger.error(LOG_TAG, "Failed to update " + user + " from device info");
					//noinspection ThrowableNotThrown
					CallbackInvoker.finishWithError(callback, new DSSError(6));
					return;
				}

				// Mapping: ApproveRequired gives network error 8, Rejected gives 9, Active
				// succeeds, and any other status gives 11.
				switch (dssDevice.status) {
					case ApproveRequired:
						CallbackInvoker.finishWithError(callback, new DSSNetworkError(8));
						break;
					case Rejected:
						CallbackInvoker.finishWithError(callback, new DSSNetworkError(9));
						break;
					case Active:
						CallbackInvoker.finishWithSuccess(callback, user);
						break;
					default:
						CallbackInvoker.finishWithError(callback, new DSSNetworkError(11));
				}
			}

			@Override
			public void error(@NonNull DSSNetworkError error) {
				CallbackInvoker.finishWithError(callback, error);
			}

			@Override
			public void onTaskCreated(@NonNull AsyncTask task) {
				CallbackInvoker.notifyTaskCreated(callback, task);
			}
		});
	}

	/**
	 * Deletes the user's device on the server.
	 */
	public static void revoke(@NonNull DSSUser user, @Nullable DSSNetworkCallback callback) {
		// Only the server side is touched, using the user's own key id. The local record stays in
		// storage.
		NetworkManager.getInstance().deleteDevice(user, user.myDssKeyId, callback);
	}

	/****************
	 * Handling backup.
	 ***************/

	/**
	 * Creates backup for provided user.
	 *
	 * @param user user from whom backup must be created
	 * @param recoveryPassword recovery password of the backup
	 * @param callback returns backup as object when it's completed
	 */
	public static void createBackup(
			@NonNull DSSUser user,
			@NonNull String recoveryPassword,
			@NonNull final DSSUserBackupCallback callback
	) {
		Logger.debug(LOG_TAG, "createBackup() for " + user);
		// Both checks run on the calling thread. The backup itself runs on a newly started thread.
		if (!user.isReadyToSign()) {
			//noinspection ThrowableNotThrown
			CallbackInvoker.finishWithError(callback, new DSSError(13));
			return;
		}

		if (recoveryPassword.isEmpty()) {
			//noinspection ThrowableNotThrown
			CallbackInvoker.finishWithError(callback, new DSSError(4));
			return;
		}

		new Thread(() -> BackupsManager.backupUser(user, recoveryPassword, callback)).start();
	}

	/** Restores user from backup and returns him with callback.
	 * @param backup to load from
	 * @param recoveryPassword recovery password of the backup
	 * @param callback returns user as object when it's restored
	 */
	public static void restoreBackup(
		@NonNull String backup,
		@NonNull String recoveryPassword,
		@NonNull DSSUserCallback callback
	) {
		// No input is validated here. The whole restore runs on a newly started thread.
		new Thread(() -> BackupsManager.restoreUser(backup, recoveryPassword, callback)).start();
	}

	/**
	 * Replaces old user by a new one registered with the same credentials.
	 * The new user's device is approved by the old user, then the old user is revoked and deleted.
	 */
	public static void renew(
			@NonNull DSSUser user,
			@Nullable String keyName,
			@NonNull String deviceName,
			@NonNull String password,
			@Nullable DSSUserCallback callback
	) {

		// The new key is stored under the requested name, or under the old user's name when none
		// is given. The chain is RenewUserCallback, then StoredUserCallback, then
		// ApprovalDeviceListCallback. Approval comes next, then RenewApprovalCallback, which ends
		// in revokeOldAndRename.
		final String originalName = keyName == null ? user.keyName : keyName;
		DSSUserCallback renewUserCallback = new RenewUserCallback(originalName, password, user, deviceName, callback);

		// create new user
		createDSSUserWithApproval(
				user.externalId,
				user.alias,
				user.serviceUrl,
				deviceName,
				new PushNotificationData(user.deviceToken),
				user.dssUserId,
				renewUserCallback
		);
	}

	static void revokeOldAndRename(DSSUser oldUser, DSSUser clonedUser, String name, String newName, @Nullable DSSUserCallback callback) {
		// The rename goes ahead whether or not the server revokes the old device. A revoke failure
		// is only logged.
		revoke(oldUser, new DSSNetworkCallback() {
			@Override
			public void success() {
				completeRename(oldUser, clonedUser, name, newName, callback);
			}

			@Override
			public void error(@NonNull DSSNetworkError dssNetworkError) {
				Logger.error(LOG_TAG, "Old user not revoke with error: " + dssNetworkError);
				completeRename(oldUser, clonedUser, name, newName, callback);
			}
		});
	}

	private static void completeRename(DSSUser oldUser, DSSUser clonedUser, String name, String newName, @Nullable DSSUserCallback callback) {
		// This runs while oldUser still holds its key name, before it is deleted and reset.
		if (!StorageManager.getInstance().renameProtectionItem(oldUser.keyName, clonedUser.keyName)) {
			Logger.error(LOG_TAG, "Failed to rename protection method for key, it might result in inability to use biometry instead of password");
		}
		// remove user
		boolean deleted = DSSUsersManager.delete(oldUser);
		if (!deleted) {
			Logger.error(LOG_TAG, "Failed to delete oldUser: " + oldUser);
		}
		oldUser.reset();

		DSSError renameError;
		// The clone is renamed only when its storage name differs from the requested one. Example:
		// the old user holds "Work", so the clone is stored under a random UUID. Once the old user
		// is deleted, the clone is renamed to "Work".
		if (!newName.equals(name)) {
			renameError = DSSUsersManager.rename(clonedUser, newName);
		} else {
			renameError = new DSSError(0);
		}
		if (renameError.getType() != 0) {
			Logger.error(LOG_TAG, "Failed to rename clonedUser: " + clonedUser + "to name: " + newName);
		}

		// The callback always gets the clone as a success. Failures in the steps above are only
		// logged.
		CallbackInvoker.finishWithSuccess(callback, clonedUser);
	}

	static void failAndDeleteClone(DSSUser clonedUser, DSSNetworkError cause, @Nullable DSSUserCallback callback) {
		// revoke cloned user
		DSSUsersManager.revoke(clonedUser, new DSSUserCallback() {
			@Override
			public void success(@NonNull DSSUser clonedUser) {
				DSSUsersManager.delete(clonedUser);
				CallbackInvoker.finishWithError(callback, cause);
			}

			@Override
			public void error(@NonNull DSSError dssError) {
				// Cloned user was not revoked due to {error}
				DSSUsersManager.delete(clonedUser);
				Logger.error(LOG_TAG, "Failed to revoke cloned user " + clonedUser + " with error: " + dssError);
				CallbackInvoker.finishWithError(callback, cause);
			}

			@Override
			public void error(@NonNull DSSNetworkError dssError) {
				// Cloned user was not revoked due to {error}
				DSSUsersManager.delete(clonedUser);
				Logger.error(LOG_TAG, "Failed to revoke cloned user " + clonedUser + " with error: " + dssError);
				CallbackInvoker.finishWithError(callback, cause);
			}
		});
	}

	static void failAndDeleteClone(DSSUser clonedUser, DSSError cause, @Nullable DSSUserCallback callback) {
		// revoke cloned user
		DSSUsersManager.revoke(clonedUser, new DSSUserCallback() {
			@Override
			public void success(@NonNull DSSUser clonedUser) {
				DSSUsersManager.delete(clonedUser);
				CallbackInvoker.finishWithError(callback, cause);
			}

			@Override
			public void error(@NonNull DSSError dssError) {
				// Cloned user was not revoked due to {error}
				DSSUsersManager.delete(clonedUser);
				Logger.error(LOG_TAG, "Failed to revoke cloned user " + clonedUser + " with error: " + dssError);
				CallbackInvoker.finishWithError(callback, cause);
			}

			@Override
			public void error(@NonNull DSSNetworkError dssError) {
				// Cloned user was not revoked due to {error}
				DSSUsersManager.delete(clonedUser);
				Logger.error(LOG_TAG, "Failed to revoke cloned user " + clonedUser + " with error: " + dssError);
				CallbackInvoker.finishWithError(callback, cause);
			}
		});
	}

	/****************
	 * The same jobs on the SDK's screens.
	 ***************/

	/**
	 * Opens the registration screen: the user is registered online, then protected.
	 */
	public static void createDSSUser(@Nullable Activity parentActivity, @Nullable String externalId,
									 @Nullable String alias, @NonNull String keyName, @NonNull String serviceUrl,
									 @NonNull String deviceName, @Nullable PushNotificationData pushData,
									 boolean isPasswordRequired, @Nullable DSSUserCallback callback) {
		ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
		ExternalCertificatesCoordinator.getInstance().startRegistration(parentActivity, externalId, alias, keyName,
				serviceUrl, deviceName, pushData, isPasswordRequired, null, 0f,
				BaseCoordinator.RegistrationWay.Online, null);
	}

	/**
	 * Opens the registration screen with a kinit QR code; without one, the screen scans it.
	 */
	public static void createDSSUserWithInitQR(@Nullable Activity parentActivity, @Nullable String externalId,
											   @Nullable String alias, @NonNull String keyName,
											   @Nullable DSSQRCodeKinit qrCodeKinit, @NonNull String deviceName,
											   @Nullable PushNotificationData pushData, boolean isPasswordRequired,
											   @Nullable DSSUserCallback callback) {
		ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
		ExternalCertificatesCoordinator.getInstance().startRegistration(parentActivity, externalId, alias, keyName,
				null, deviceName, pushData, isPasswordRequired, null, 0f,
				BaseCoordinator.RegistrationWay.KInit, qrCodeKinit);
	}

	/**
	 * Opens the registration screen for another device of an existing user, which then waits for
	 * approval, rechecked every secondsToCheckStatus seconds (0: no rechecks).
	 */
	public static void createDSSUserWithApproval(@Nullable Activity parentActivity, @Nullable String externalId,
												 @Nullable String alias, @NonNull String keyName,
												 @NonNull String serviceUrl, @NonNull String deviceName,
												 @Nullable PushNotificationData pushData, @NonNull String uid,
												 boolean isPasswordRequired, float secondsToCheckStatus,
												 @Nullable DSSUserCallback callback) {
		ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
		ExternalCertificatesCoordinator.getInstance().startRegistration(parentActivity, externalId, alias, keyName,
				serviceUrl, deviceName, pushData, isPasswordRequired, uid, secondsToCheckStatus,
				BaseCoordinator.RegistrationWay.AnotherDevice, null);
	}

	/**
	 * Opens the screen that waits for this device to be approved.
	 */
	public static void checkApprovalStatus(@Nullable Activity parentActivity, @NonNull DSSUser user,
										   float secondsToCheckStatus, @Nullable DSSUserCallback callback) {
		ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
		ExternalCertificatesCoordinator.getInstance().startApprovalCheck(parentActivity, user, secondsToCheckStatus);
	}

	/**
	 * Opens the renew screen.
	 */
	public static void renew(@Nullable Activity parentActivity, @NonNull DSSUser user, @NonNull String keyName,
							 @NonNull String deviceName, @Nullable DSSUserCallback callback) {
		ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
		ExternalCertificatesCoordinator.getInstance().startRenew(parentActivity, user, keyName, deviceName);
	}

	/**
	 * Opens the screen that asks for the password and unlocks the user.
	 */
	public static void submitPassword(@Nullable Activity parentActivity, @NonNull DSSUser user,
									  @Nullable DSSUserCallback callback) {
		startCommonAction(parentActivity, user, BaseCoordinator.Action.SubmitPassword, false, false, callback);
	}

	/**
	 * Opens the screen that changes the password or the protection method.
	 */
	public static void changePassword(@Nullable Activity parentActivity, @NonNull DSSUser user,
									  boolean isPasswordRequired, boolean shouldUpdatePolicy,
									  @Nullable DSSUserCallback callback) {
		startCommonAction(parentActivity, user, BaseCoordinator.Action.ChangeProtectionMethod,
				isPasswordRequired, shouldUpdatePolicy, callback);
	}

	/**
	 * Opens the screen that shows the changed profile to confirm or decline.
	 */
	public static void acceptAccountChanges(@Nullable Activity parentActivity, @NonNull DSSUser user,
											@Nullable DSSUserCallback callback) {
		startCommonAction(parentActivity, user, BaseCoordinator.Action.AcceptAccountChanges, false, false, callback);
	}

	/**
	 * Opens the screen that revokes the user's device.
	 */
	public static void revoke(@Nullable Activity parentActivity, @NonNull DSSUser user,
							  @Nullable DSSUserCallback callback) {
		startCommonAction(parentActivity, user, BaseCoordinator.Action.Revoke, false, false, callback);
	}

	private static void startCommonAction(@Nullable Activity parentActivity, @NonNull DSSUser user,
										  @NonNull BaseCoordinator.Action action, boolean isPasswordRequired,
										  boolean shouldUpdatePolicy, @Nullable DSSUserCallback callback) {
		ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
		ExternalCertificatesCoordinator.getInstance().startCommonAction(parentActivity, user, action, null, null,
				isPasswordRequired, shouldUpdatePolicy);
	}
}
