package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Objects;

import ru.zaltevio.MpMyDSSSDK.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoBackupCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoRestorationCallback;

/**
 * Менеджер ключевых контейнеров, поддерживающих только неквалифицированную электронную подпись. Поддерживает только {@link KeysSourceLocalGeneric}, {@link KeysSourcePinAccessible}, {@link KeysSourcePukInitializable}, {@link KeysSourceMediaQuerable}
 */
public final class DSSKeysManagerNonQual extends CallbackInvoker {

	/**
	 * Возвращает список ключевых контейнеров, сохраненных в хранилище
	 *
	 * @return список всех сохраненных {@link KeyInfo}
	 */
	@NonNull
	public static List<KeyInfo> listKeys() {
		Logger.debug("DSSKeysManagerNonQual", "listKeys()");
		return StorageManager.getInstance().getKeyPairs();
	}

	/**
	 * Возвращает источник создания ключевых контейнеров
	 *
	 * @param user         {@link DSSUser}, для которого выполняется запрос
	 * @param certificateId идентификатор сертификата
	 * @return {@link KeysSourceIdentifier}, используемый для создания ключевого контейнера
	 */
	@Nullable
	public static KeysSourceIdentifier getKeysSourceIdentifier(DSSUser user, String certificateId) {
		// Returns the source of the first stored key for this user whose certificateId equals the
		// argument, or null when none matches. Because Objects.equals is used, a null
		// certificateId matches keys stored without one.
		return getKeysForUser(user)
				.stream()
				.filter(keyInfo -> Objects.equals(keyInfo.certificateId, certificateId))
				.findFirst()
				.map(KeyInfo::getKeysSourceIdentifier)
				.orElse(null);
	}

	/**
	 * Возвращает список ключевых контейнеров, сохраненных в хранилище для конкретного {@link DSSUser}
	 *
	 * @param user {@link DSSUser}, для которого выполняется запрос
	 * @return список {@link KeyInfo}, связанных с {@link DSSUser}
	 */
	@NonNull
	public static List<KeyInfo> getKeysForUser(@NonNull DSSUser user) {
		Logger.debug("DSSKeysManagerNonQual", "getKeysForUser() for " + user);
		return StorageManager.getInstance().findKeyPairsByUser(user.dssUserId);
	}

	/**
	 * Создает ключевую пару
	 *
	 * @param user      {@link DSSUser}, для которого выполняется операция
	 * @param keyInfo   {@link KeyInfo}
	 * @param keysSource {@link KeysSource}
	 * @param callback  {@link DSSKeyInfoCallback}
	 */
	public static void createKeyPair(@NonNull DSSUser user, @NonNull KeyInfo keyInfo, @NonNull KeysSource keysSource, @Nullable DSSKeyInfoCallback callback) {
		Logger.debug("DSSKeysManagerNonQual", "createKeyPair() for " + user);

		// All native work runs on a new thread, so this method returns before the key exists. The
		// outcome is reported only through the callback.
		new Thread(() -> {
			Logger.info("DSSKeysManagerNonQual", "Creating key with provider " + keyInfo.providerName + " of type " + keyInfo.providerType + " in container named " + keyInfo.containerName);

			// A single-element array serves as an out-parameter: the native call writes its status
			// code into result[0].
			int[] result = new int[1];

			// The PIN depends on the key source type. Local generic sources use the user's default
			// PIN and PIN-accessible sources use the supplied PIN. Any other source yields null
			// and fails below with DSSError(4) before any native call.
			final String pin;
			if (keysSource instanceof KeysSourceLocalGeneric) {
				pin = KeyInfo.getDefaultPin(user.dssUserId);
			} else if (keysSource instanceof KeysSourcePinAccessible) {
				pin = ((KeysSourcePinAccessible) keysSource).getPin();
			} else {
				pin = null;
			}

			if (pin == null || pin.isEmpty()) {
				finishWithError(callback, new DSSError(4));
				return;
			}

			// The PUK is optional, and a null PUK is passed through to the native call unchanged.
			final String puk;
			if (keysSource instanceof KeysSourcePukInitializable) {
				puk = ((KeysSourcePukInitializable) keysSource).getPuk();
				if (puk != null) {
					Logger.info("DSSKeysManagerNonQual", "Creating key with set PUK-code");
				}
			} else {
				puk = null;
			}

			final String mediaFilter;
			if(keysSource instanceof KeysSourceMediaQuerable){
				mediaFilter = ((KeysSourceMediaQuerable) keysSource).getMediaFilter();
				Logger.info("DSSKeysManagerNonQual", "Creating key with media filter: " + mediaFilter);
			} else{
				mediaFilter = null;
			}

			String containerName = DSSNativeLibraryWrapper.createKey(keyInfo.providerName, keyInfo.providerType, keyInfo.keyParameters, keyInfo.containerName, pin, puk, mediaFilter, result);
			Logger.info("DSSKeysManagerNonQual", "Generated key pair with result: 0x" + Integer.toHexString(result[0]));

			// Коды ошибок нативной библиотеки сопоставляются с кодами DSSError
			if (result[0] == 0) {
				Logger.info("DSSKeysManagerNonQual", "Assigned full container name " + containerName);
				// The caller's keyInfo takes the full container name from the native layer and the
				// source's identifier before saving, so it keeps them even if saving fails.
				keyInfo.containerName = containerName;
				keyInfo.keysSourceIdentifier = keysSource.getIdentifier();

				// A key that was created natively but could not be stored is reported as
				// DSSError(6).
				if (StorageManager.getInstance().saveKeyPair(keyInfo)) {
					finishWithSuccess(callback, user, keyInfo);
				} else {
					finishWithError(callback, new DSSError(6));
				}
			} else if (result[0] == -2146434961) {
				finishWithError(callback, new DSSError(51));
			} else if (result[0] == -2146434965) {
				finishWithError(callback, new DSSError(5));
			} else if (result[0] == -2146434962) {
				finishWithError(callback, new DSSError(21));
			} else {
				// Any status not mapped above is passed on as DSSError(37) together with the raw
				// native code.
				finishWithError(callback, new DSSError(37, result[0]));
			}
		}).start();
	}

	/**
	 * Создает ключевую пару по умолчанию
	 *
	 * @param user      {@link DSSUser}, для которого выполняется операция
	 * @param callback  {@link DSSKeyInfoCallback}
	 */
	public static void createKeyPair(@NonNull DSSUser user, @Nullable DSSKeyInfoCallback callback) {
		Logger.debug("DSSKeysManagerNonQual", "createKeyPair() [default] for " + user);
		// Uses a fresh KeyInfo for the user and a local generic source, so the key is protected by
		// the user's default PIN.
		createKeyPair(user, new KeyInfo(user.dssUserId), new KeysSourceLocalGeneric(), callback);
	}

	/**
	 * Удаляет ключевую пару
	 *
	 * @param keyInfo {@link KeyInfo}
	 * @return {@link DSSError}
	 */
	@NonNull
	public static DSSError deleteKeyPair(@NonNull KeyInfo keyInfo) {
		Logger.debug("DSSKeysManagerNonQual", "deleteKeyPair() for " + keyInfo);

		// Runs synchronously on the caller's thread, unlike key creation.
		int result = DSSNativeLibraryWrapper.deleteKeyPair(keyInfo.providerName, keyInfo.providerType, keyInfo.containerName);

		Logger.info("DSSKeysManagerNonQual", "Deleted key with result: " + result);

		if (result == 0) {
			return new DSSError(0);
		} else {
			return new DSSError(37, result);
		}
	}

	/**
	 * Выполняет бэкап {@link KeyInfo}
	 *
	 * @param keyInfo     {@link KeyInfo}
	 * @param password    пароль для восстановления бэкапа
	 * @param callback    {@link DSSKeyInfoBackupCallback}
	 */
	public static void createBackup(@NonNull KeyInfo keyInfo, @NonNull String password, @NonNull final DSSKeyInfoBackupCallback callback) {
		createBackup(keyInfo, password, null, callback);
	}

	/**
	 * Выполняет бэкап {@link KeyInfo}
	 *
	 * @param keyInfo     {@link KeyInfo}
	 * @param password    пароль для восстановления бэкапа
	 * @param pin         PIN-код, соответствующий {@link KeyInfo}
	 * @param callback    {@link DSSKeyInfoBackupCallback}
	 */
	public static void createBackup(@NonNull KeyInfo keyInfo, @NonNull String password, @Nullable String pin, @NonNull final DSSKeyInfoBackupCallback callback) {
		Logger.debug("DSSKeysManagerNonQual", "createBackup() for " + keyInfo);

		// The checks run in order: empty password, unsupported key source, then PIN. Each failure
		// is reported through the callback and starts no thread.
		if (password.isEmpty()) {
			finishWithError(callback, new DSSError(4));
			return;
		}

		// Only keys from the local generic or local PIN-accessible sources can be backed up; any
		// other source gets DSSError(34).
		if (!(keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric) || keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.localPin))) {
			finishWithError(callback, new DSSError(34));
			return;
		}

		// A null PIN falls back to the user's default PIN. An empty PIN supplied by the caller is
		// not replaced and fails below.
		if (pin == null) {
			pin = KeyInfo.getDefaultPin(keyInfo.userId);
		}

		if (pin == null || pin.isEmpty()) {
			finishWithError(callback, new DSSError(4));
			return;
		}

		// The lambda needs an effectively final copy because pin may be reassigned above.
		final String finalPin = pin;

		new Thread(() -> BackupsManager.backupKeyInfo(keyInfo, finalPin, password, callback)).start();
	}

	/**
	 * Перенесет {@link KeyInfo} из бэкапа на устройство
	 *
	 * @param backup          строка бэкапа, сохраненная ранее
	 * @param backupPassword  пароль, который был установлен при создании бэкапа
	 * @param pinForKey     PIN-код для ключевого контейнера
	 * @param callback        {@link DSSKeyInfoRestorationCallback}
	 */
	public static void restoreBackup(@NonNull String backup, @NonNull final String backupPassword, @Nullable String pinForKey, @NonNull final DSSKeyInfoRestorationCallback callback) {
		Logger.debug("DSSKeysManagerNonQual", "importFromBackup()");

		// Only the backup password is checked here. An empty backup string is passed on, and a
		// null pinForKey reaches the restore step as is.
		if (backupPassword.isEmpty()) {
			finishWithError(callback, new DSSError(4));
			return;
		}

		new Thread(() -> BackupsManager.restoreKeyInfo(backup, backupPassword, pinForKey, callback)).start();
	}

	/**
	 * Перенесет {@link KeyInfo} из бэкапа на устройство
	 *
	 * @param backup          строка бэкапа, сохраненная ранее
	 * @param backupPassword  пароль, который был установлен при создании бэкапа
	 * @param callback        {@link DSSKeyInfoRestorationCallback}
	 */
	public static void restoreBackup(@NonNull String backup, @NonNull final String backupPassword, @NonNull final DSSKeyInfoRestorationCallback callback) {
		restoreBackup(backup, backupPassword, null, callback);
	}
}
