/*
 * Static operations on users stored on this device: listing, deleting records with their
 * protection items, renaming with a uniqueness check and rollback, and two server calls.
 * updateStatus and revoke hand the work to NetworkManager, and results reach the caller's
 * callback, which may be null, through the CallbackInvoker helpers finishWithSuccess,
 * finishWithError and notifyTaskCreated. Local changes go through StorageManager.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDeviceNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

/**
 * Users kept on this device: list, delete, rename, refresh their status and revoke them.
 */
public final class DSSUsersManager extends CallbackInvoker {

    private static final String LOG_TAG = "DSSUsersManager";

    private DSSUsersManager() {
    }

    /**
     * Users stored on this device.
     */
    @NonNull
    public static List<DSSUser> listStorage() {
        return StorageManager.getInstance().listUsers();
    }

    /**
     * Removes the stored user and its protection item.
     */
    public static boolean delete(@NonNull DSSUser user) {
        Logger.debug(LOG_TAG, "delete() " + user);
        // The protection item is removed only after the record was deleted, so a failed delete
        // leaves both in place.
        boolean deleted = StorageManager.getInstance().deleteRecord(user.id);
        if (deleted) {
            StorageManager.getInstance().removeProtectionItem(user.keyName);
        }
        return deleted;
    }

    /**
     * Gives the stored user another name, which no other stored user may have.
     */
    @NonNull
    public static DSSError rename(@NonNull DSSUser user, @NonNull String newName) {
        Logger.debug(LOG_TAG, "rename() " + user + " to " + newName);
        // Every stored user is compared, including the one being renamed, so renaming a user to
        // its current name also returns error 6.
        for (DSSUser stored : listStorage()) {
            if (newName.equals(stored.keyName)) {
                Logger.error(LOG_TAG, "Name " + newName + " is already taken");
                return new DSSError(6);
            }
        }
        String oldName = user.keyName;
        // The protection item is renamed before the record is updated. If updateRecord fails,
        // user.keyName and the item both go back to oldName before error 6 is returned.
        StorageManager.getInstance().renameProtectionItem(oldName, newName);
        user.keyName = newName;
        if (!StorageManager.getInstance().updateRecord(user)) {
            user.keyName = oldName;
            StorageManager.getInstance().renameProtectionItem(newName, oldName);
            return new DSSError(6);
        }
        return new DSSError(0);
    }

    /**
     * Refreshes the user's status from the server.
     */
    public static void updateStatus(@NonNull DSSUser user, @Nullable DSSUserCallback callback) {
        NetworkManager.getInstance().checkDevice(user, new DSSDeviceNetworkCallback() {
            @Override
            public void success(@NonNull DSSDevice dssDevice) {
                // If updateFromDeviceInfo returns false, the callback gets error 6 instead of the
                // user.
                if (user.updateFromDeviceInfo(dssDevice)) {
                    finishWithSuccess(callback, user);
                } else {
                    finishWithError(callback, new DSSError(6));
                }
            }

            @Override
            public void error(@NonNull DSSNetworkError error) {
                finishWithError(callback, error);
            }

            @Override
            public void onTaskCreated(@NonNull AsyncTask task) {
                notifyTaskCreated(callback, task);
            }
        });
    }

    /**
     * Revokes the user's device on the server; the local record stays.
     */
    public static void revoke(@NonNull DSSUser user, @Nullable DSSUserCallback callback) {
        // On success the same user object is passed back unchanged, and the local record is not
        // touched.
        NetworkManager.getInstance().deleteDevice(user, user.myDssKeyId, new DSSNetworkCallback() {
            @Override
            public void success() {
                finishWithSuccess(callback, user);
            }

            @Override
            public void error(@NonNull DSSNetworkError error) {
                finishWithError(callback, error);
            }
        });
    }
}
