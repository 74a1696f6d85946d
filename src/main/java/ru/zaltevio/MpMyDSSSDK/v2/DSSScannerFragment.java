/*
 * Runs a continuous QR scan with the camera and passes each non-numeric result to the view model
 * for analysis. mapViews requires only the close button and the barcode view; the switch-camera,
 * flash and pick-image buttons are optional and are null-checked wherever they are used.
 * initializeViews limits the decoder to QR codes, styles the status text, sets up camera switching
 * and image picking, and then observes the view model's message and state LiveData. Scanning is
 * paused after each accepted result and while the fragment is paused, and it resumes when the
 * fragment resumes or when the view model posts state -24.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;
import java.util.List;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

public final class DSSScannerFragment extends DSSFragment<QrScannerViewModel> {

    private AppCompatImageView closeButton;
    private DecoratedBarcodeView barcodeView;
    private AppCompatImageView switchCameraButton;
    private AppCompatImageView flashButton;
    private AppCompatImageView pickQrButton;

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(layoutMapper.getFragments().getScannerFragmentLayoutId(), container, false);
    }

    @Override
    protected DSSError mapViews() {
        try {
            closeButton = rootView.findViewById(R.id.dsssdk_button_close);
            barcodeView = rootView.findViewById(R.id.view_barcode_scanner);
            switchCameraButton = rootView.findViewById(R.id.dsssdk_button_switch_camera);
            flashButton = rootView.findViewById(R.id.dsssdk_button_flash);
            pickQrButton = rootView.findViewById(R.id.dsssdk_button_pick_qr);
        } catch (ClassCastException e) {
            Logger.error("DSSScannerFragment", "Error custom mapping view", e);
            return new DSSError(41);
        }
        // Only these two views are checked, so a custom layout may omit the other three.
        return checkMappingAllSdkViews(closeButton, barcodeView);
    }

    @Override
    protected void initializeViews() {
        // Any exception during setup is logged and swallowed, and the steps after the failing one,
        // such as the LiveData observers, are then never installed.
        try {
            closeButton.setOnClickListener((v) -> getHostActivity().onBackPressed());

            BeepManager beepManager = new BeepManager(getHostActivity());
            beepManager.setBeepEnabled(false);

            barcodeView.getStatusView().setVisibility(View.VISIBLE);
            barcodeView.getViewFinder().setVisibility(View.VISIBLE);
            barcodeView.getStatusView().setText(R.string.dsssdk_message_focus_camera);
            barcodeView.getStatusView().setTextAppearance(R.style.dsssdk_FontRegular_Scanner);

            // The cast assumes the status view's parent gives it margin-capable layout params; if
            // it does not, the failure lands in the outer catch.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                    barcodeView.getStatusView().getLayoutParams();
            // getDimension returns pixels as a float, and the cast truncates it, so 16.5 becomes
            // 16.
            int margin = (int) getResources().getDimension(R.dimen.dsssdk_margin_medium);
            layoutParams.setMargins(margin, margin, margin, margin);
            barcodeView.getStatusView().setLayoutParams(layoutParams);

            // Because the decoder is limited to QR_CODE, other barcode formats never reach the
            // callback.
            DefaultDecoderFactory defaultDecoderFactory =
                    new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE));
            barcodeView.getBarcodeView().setDecoderFactory(defaultDecoderFactory);
            // Camera settings carried by the host activity's intent are applied before decoding
            // starts.
            barcodeView.initializeFromIntent(getHostActivity().getIntent());

            barcodeView.setVisibility(View.VISIBLE);
            barcodeView.decodeContinuous(new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {
                    String scanned = result.getText();
                    Logger.debug("DSSScannerFragment", "Scanned: " + scanned);

                    // Number can not be valid QR
                    try {
                        //noinspection ResultOfMethodCallIgnored
                        Integer.parseInt(scanned);
                    } catch (NumberFormatException e) {
                        // Text that parses as an int, such as "12345", is ignored and scanning
                        // goes on. Anything else is analyzed, including digit strings beyond int
                        // range such as "99999999999". Pausing first stops further results until
                        // the view model posts state -24 or the fragment resumes.
                        barcodeView.pause();
                        viewModel.analyzeQR(scanned);
                    }
                }
                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) {
                    // empty
                }
            });

            if (flashButton != null) {
                // The flash button is always hidden here, whatever visibility
                // resetSdkViewsToDefaultParams gave it.
                flashButton.setVisibility(View.GONE);
            }

            if (switchCameraButton != null) {
                String frontCameraId = viewModel.getFrontCameraId();
                String backCameraId = viewModel.getBackCameraId();
                // Switching needs both a front and a back camera id; if either is missing, no
                // click listener is set.
                if (frontCameraId == null || backCameraId == null) {
                    Logger.warn("DSSScannerFragment", "Either front or back camera is not available");
                    // Keep the button's space in the layout
                    switchCameraButton.setVisibility(View.INVISIBLE);
                } else {
                    try {
                        // The view model supplies the ids as strings, but the camera settings take
                        // ints; a non-numeric id disables switching in the same way as a missing
                        // one.
                        int front = Integer.parseInt(frontCameraId);
                        int back = Integer.parseInt(backCameraId);

                        switchCameraButton.setVisibility(View.VISIBLE);
                        switchCameraButton.setOnClickListener((v) -> {
                            barcodeView.pause();
                            // Toggles between the two ids: a requested front id switches to the
                            // back id, and any other value, including whatever was requested at
                            // start, switches to the front id. Example with front "1" and back
                            // "0": requested 1 becomes 0, and requested 0 becomes 1. The pause and
                            // resume around the change restart the camera with the new id.
                            if (barcodeView.getCameraSettings().getRequestedCameraId() == front) {
                                barcodeView.getCameraSettings().setRequestedCameraId(back);
                            } else {
                                barcodeView.getCameraSettings().setRequestedCameraId(front);
                            }
                            barcodeView.resume();
                        });
                    } catch (NumberFormatException e) {
                        Logger.warn("DSSScannerFragment", "Failed to parse camera id", e);
                        // Keep the button's space in the layout
                        switchCameraButton.setVisibility(View.INVISIBLE);
                    }
                }
            }

            if (pickQrButton != null) {
                // The host activity must be a CredentialActivityBase, or the click throws
                // ClassCastException.
                pickQrButton.setOnClickListener((v) -> ((CredentialActivityBase) getHostActivity()).pickImage());
            }

            // Both observers are bound to this fragment's lifecycle, so updates arrive only while
            // it is started, and the observers are removed when it is destroyed.
            viewModel.getMessageLiveData().observe(this, this::onStatusChanged);
            viewModel.getState().observe(this, this::onStateChanged);

        } catch (Exception e) {
            Logger.error("DSSScannerFragment", "Caught exception when started scanning", e);
        }
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // The barcode view stays hidden until initializeViews shows it again. The switch-camera
        // button starts invisible and becomes visible only when both camera ids parse.
        barcodeView.setVisibility(View.GONE);

        closeButton.setVisibility(View.VISIBLE);
        if (switchCameraButton != null) {
            switchCameraButton.setVisibility(View.INVISIBLE);
        }
        if (flashButton != null) {
            flashButton.setVisibility(View.VISIBLE);
        }
        if (pickQrButton != null) {
            pickQrButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        // The camera theme is applied to the whole root view, and the optional buttons are themed
        // only when present.
        appearance.applyTheme(rootView, appearance.views.camera);
        appearance.applyTheme(closeButton, appearance.images.scannerBackButton);
        if (switchCameraButton != null) {
            appearance.applyTheme(switchCameraButton, appearance.images.switchCameraButton);
        }
        if (pickQrButton != null) {
            appearance.applyTheme(pickQrButton, appearance.images.scannerPickQrButton);
        }
        appearance.applyTheme(barcodeView.getStatusView(), appearance.labels.scannerError);
    }

    @Override
    protected int getEnterAnimation() {
        // Uses the scanner animation from the global appearance when one is configured, otherwise
        // the base class default.
        if (MyDssCore.getAppearance() != null) {
            return MyDssCore.getAppearance().animations.scannerFragment.animationEnter;
        }
        return super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        if (MyDssCore.getAppearance() != null) {
            return MyDssCore.getAppearance().animations.scannerFragment.animationExit;
        }
        return super.getExitAnimation();
    }

    // Lifecycle callbacks
    @Override
    public void onResume() {
        super.onResume();
        // The camera runs only between onResume and onPause, so it is stopped whenever the
        // fragment is not in front.
        barcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    private void onStateChanged(Integer state) {
        // State -23 pauses scanning, -24 resumes it, and all other states are ignored.
        if (state == -23) {
            barcodeView.pause();
        } else if (state == -24) {
            barcodeView.resume();
        }
    }

    private void onStatusChanged(String status) {
        // A null message keeps the last status text.
        if (status != null) {
            barcodeView.getStatusView().setText(status);
        }
    }
}
