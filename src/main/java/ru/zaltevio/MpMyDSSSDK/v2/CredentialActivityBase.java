/*
 * Adds camera scanning and gallery image picking to the view-model activity. State -21 starts the
 * camera permission flow: it opens DSSScannerFragment if permission is granted, explains first
 * when the system suggests it, or otherwise requests it with code 100. State -22 removes the
 * scanner if it is on screen. A picked image's URI goes to viewModel.analyzeImage, and a denied
 * permission goes to viewModel.permissionNotGranted.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

abstract class CredentialActivityBase<VIEW_MODEL extends QrScannerViewModel>
        extends
        DssLateinitFragmentActivity<VIEW_MODEL> {

    /**
     * Receives the image picked from the gallery and passes it to the view model.
     */
    ActivityResultLauncher<Intent> pickImageLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The launcher is registered during field initialization, before the
                        // activity starts, as the result API requires. Only a successful result
                        // carrying a single URI or clip data is handled; a cancelled pick does
                        // nothing.
                        if (result.getResultCode() == RESULT_OK &&
                                (result.getData() != null &&
                                        (result.getData()
                                                .getData() != null
                                                || result.getData()
                                                .getClipData() != null))) {
                            Uri imageUri = null;

                            try {
                                ClipData clipData =
                                        result.getData().getClipData();
                                // Clip data, when present, takes priority over the plain data URI,
                                // and only its first item is used. Empty clip data or an exception
                                // leaves imageUri null, and analyzeImage is still called with that
                                // null.
                                if (clipData == null) {
                                    imageUri = result.getData().getData();
                                } else if (clipData.getItemCount() > 0) {
                                    imageUri = clipData.getItemAt(0).getUri();
                                }
                            } catch (Exception e) {
                                Logger.error("DSSActivityWithScanner",
                                        "Caught exception while trying to" +
                                                " get image URI", e);
                            }

                            viewModel.analyzeImage(getContentResolver(), imageUri);
                        }
                    });

    /**
     * If permission is granted, the scanner opens at once. If shouldShowRequestPermissionRationale
     * is true, a message is shown first. Otherwise the system dialog is requested directly, and
     * the answer arrives in onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        if (isPermissionGranted(Manifest.permission.CAMERA)) {
            Logger.info("DSSActivityWithScanner", "Permission for camera is granted," +
                    " opening camera");
            showFragment(new DSSScannerFragment());
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            Logger.info("DSSActivityWithScanner", "Permission for camera is not " +
                    "granted, explaining the necessity of permission");
            showPermissionMessage();
        } else {
            Logger.info("DSSActivityWithScanner", "Permission for camera is not" +
                    " granted, requesting permission");
            requestPermission(Manifest.permission.CAMERA);
        }
    }

    /**
     * The message goes through the view model so that ActivityPresenter's message observer shows
     * it. OK repeats the permission request; Cancel interrupts the flow.
     */
    private void showPermissionMessage() {
        viewModel.setMessage(
                new UiMessage()
                        .setTitleId(R.string.dsssdk_dialog_camera_permissions)
                        .setDescription(getString(R.string.dsssdk_message_camera_permissions))
                        .setPrimaryAction(getString(R.string.dsssdk_action_ok),
                                () -> requestPermission(Manifest.permission.CAMERA))
                        .setSecondaryAction(getString(R.string.dsssdk_action_cancel),
                                () -> viewModel.interrupt()));
    }

    /**
     * Asks for a single image of any image type. The result returns to pickImageLauncher.
     */
    void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        String[] mimeTypes = { "image/*" };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        pickImageLauncher.launch(intent);
    }

    /**
     * The parent's handling runs before the scanner codes are checked. For -22, the scanner is
     * removed only when it is the current fragment, so no other screen is taken down.
     */
    @Override @CallSuper protected void onViewModelStateReceived(int state) {
        super.onViewModelStateReceived(state);

        switch (state) {
            case -21:
                checkCameraPermission();
                break;
            case -22:
                if (getCurrentFragment() instanceof DSSScannerFragment) {
                    removeCurrentFragment();
                }
                break;
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length == 0) {
            return;
        }

        switch (requestCode) {
            // Code 100 is the one requestPermission sends. Only the first result is read, because
            // a single permission is requested.
            case 100: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showFragment(new DSSScannerFragment());
                } else {
                    viewModel.permissionNotGranted();
                }
            }
        }
    }
}
