/*
 * Shows the device-registration QR code and lets the user either check approval or postpone it,
 * working through the shared DSSRegistrationViewModel. getRootView takes its layout id from the
 * layout mapper, and mapViews binds the views into fields that initializeViews and
 * resetSdkViewsToDefaultParams then use. initializeViews decodes the user's Base64 QR payload into
 * a bitmap sized to the screen width. It also wires the two buttons and observes the view model's
 * integer state to toggle the check button. The toolbar is optional, and the animation getters
 * fall back to the base class when no Appearance is configured.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

/**
 * Экран ожидания подтверждения регистрации устройства: показывает QR-код и позволяет
 * проверить статус регистрации или отложить проверку.
 */
public final class DSSAwaitingDeviceFragment extends DSSFragment<DSSRegistrationViewModel> {

    private static final String TAG = "DSSAwaitingDeviceFragment";

    /**
     * Optional: every use is null-checked, and it is left out of the mapping check in mapViews.
     */
    private Toolbar toolbar;

    private ImageView qrCodeView;
    private AppCompatTextView checkStatusButton;
    private AppCompatTextView postponeButton;

    private TextView titleView;

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        // Inflating with the container but attachToRoot false gives the root layout params from
        // the container without adding it to that container here.
        return inflater.inflate(super.layoutMapper.getFragments().getAwaitingDeviceFragmentLayoutId(), container, false);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected DSSError mapViews() {
        // The generic findViewById casts to the field type, so a layout that puts a different view
        // class under one of these ids throws ClassCastException here.
        try {
            toolbar = rootView.findViewById(R.id.dsssdk_toolbar);

            qrCodeView = rootView.findViewById(R.id.dsssdk_qr_code_image_view);
            checkStatusButton = rootView.findViewById(R.id.dsssdk_button_check_registration_status);
            postponeButton = rootView.findViewById(R.id.dsssdk_button_postpone_checking_status);

            titleView = rootView.findViewById(R.id.dsssdk_title);
        }catch (ClassCastException exception){
            Logger.error(TAG, "Error custom mapping view", exception);
            // Reports the mismatch as a DSSError value instead of letting the exception escape.
            return new DSSError(41);
        }

        // Only these four views are checked; the toolbar is optional and so is excluded.
        return checkMappingAllSdkViews(qrCodeView, checkStatusButton, postponeButton, titleView);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void initializeViews() {
        if (toolbar != null) {
            toolbar.setTitle(null);
            // Tapping anywhere on the toolbar acts as a back press on the host activity.
            toolbar.setOnClickListener(v -> getHostActivity().onBackPressed());
        }

        try{
            String rawQrCodeData = super.viewModel.user.qrCode;
            // Logs only the payload length, never the payload itself.
            Logger.debug(TAG, "QR code data to be shown is "
                    + (rawQrCodeData == null ? "null" : rawQrCodeData.length() + " characters long"));

            byte[] imageData;
            // A null payload and a failed decode both throw into the outer catch, so the image
            // stays empty but the buttons and state observer below are still wired.
            if (rawQrCodeData != null){

                imageData = Base64.decode(rawQrCodeData, Base64.DEFAULT);
                if (imageData == null){
                    throw new Exception("Cannot decode QR-code");
                }
            }else{
                throw new Exception("QR-code value extracted from user is null");
            }

            // Sizing has its own catch so that a failure to read display metrics only logs, and
            // the bitmap is still set at its layout size.
            try {

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getHostActivity().getWindowManager().getDefaultDisplay()
                        .getMetrics(displayMetrics);

                // QR-код занимает 88% ширины экрана
                int qrCodeSize = (int) (displayMetrics.widthPixels * 0.88);
                qrCodeView.getLayoutParams().height = qrCodeSize;
                qrCodeView.getLayoutParams().width  = qrCodeSize;

            } catch (Exception exception) {
                Logger.error(TAG, "Cannot show QR-code as required", exception);
            }

            // BitmapFactory returns null for bytes it cannot decode as an image, which leaves the
            // view without a bitmap.
            qrCodeView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));

        }catch (Exception exception){
            Logger.error(TAG, "Caught exception trying to display QR", exception);
        }

        checkStatusButton.setOnClickListener(v -> super.viewModel.checkApprovalStatus(true));
        postponeButton  .setOnClickListener(v -> super.viewModel.finishRegistration());

        // The observer is bound to the view lifecycle owner, so it stops receiving states once
        // this fragment's view is destroyed.
        super.viewModel.getState().observe(getViewLifecycleOwner(), state -> {
            Logger.debug(TAG, "Observed state: " + state);

            // Null states are ignored, and values other than 3, 4 and 5 fall through the switch
            // without changing the button.
            if (state == null){
                return;
            }
            switch (state) {
                case 3: // идёт проверка статуса
                    checkStatusButton.setEnabled(false);
                    checkStatusButton.setText(R.string.dsssdk_label_checking_registration_status);
                    break;

                // States 4 and 5 both restore the enabled button and its default label; only state
                // 5 also shows the long toast.
                case 4:
                case 5: // 5 - устройство не подтверждено
                    checkStatusButton.setEnabled(true);
                    checkStatusButton.setText(R.string.dsssdk_action_check_registration_status);

                    if (state == 5){
                        Toast.makeText(getHostActivity(), R.string.dsssdk_message_device_not_confirmed, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        });
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // Restores default texts and makes every screen element visible; the toolbar is touched
        // only when the layout has one.
        titleView.setText(R.string.dsssdk_title_scan_qr_at_original_device);
        titleView.setVisibility(View.VISIBLE);

        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }

        qrCodeView.setVisibility(View.VISIBLE);

        checkStatusButton.setText(R.string.dsssdk_action_check_registration_status);
        checkStatusButton.setVisibility(View.VISIBLE);

        postponeButton.setText(R.string.dsssdk_action_postpone_checking_registration_status);
        postponeButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        if (toolbar != null) {
            appearance.applyTheme(toolbar);
        }
        // The check button gets the primary button style and postpone gets the secondary one, so
        // they are visually ranked.
        appearance.applyTheme(checkStatusButton, appearance.buttons.primary);
        appearance.applyTheme(postponeButton, appearance.buttons.secondary);

        appearance.applyTheme(titleView, appearance.labels.h1);
    }

    @Override
    protected int getEnterAnimation() {
        // Uses the awaiting-device entry of a configured Appearance, else the base fragment's
        // enter animation; getExitAnimation below mirrors this.
        return MyDssCore.getAppearance() != null ?
                MyDssCore.getAppearance().animations.awaitingDeviceFragment.animationEnter :
                super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        return MyDssCore.getAppearance() != null ?
                MyDssCore.getAppearance().animations.awaitingDeviceFragment.animationExit :
                super.getExitAnimation();
    }
}
