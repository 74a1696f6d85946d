/*
 * Shows security warnings for DSSSecurityWarningsViewModel states. onCreateDSSActivity inflates
 * the screen and finds a blocking-reason label and a back button. States 1 to 4 hide those and add
 * a non-cancelable warning dialog, while state 5 shows the blocking reason with a back button.
 * Theming is applied only when MyDssCore has an appearance.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

public final class __ui_activities_DSSSecurityWarningsActivity
        extends ActivityPresenter<DSSSecurityWarningsViewModel> {

    @NonNull
    @Override
    public Class<DSSSecurityWarningsViewModel> getViewModelClass() {
        return DSSSecurityWarningsViewModel.class;
    }

    /**
     * The state handler dereferences these two fields, so onCreateDSSActivity must assign them
     * before any state arrives.
     */
    private TextView blockingReasonLabel;
    private AppCompatTextView backButton;

    @Override
    protected void onViewModelStateReceived(int newState) {
        switch (newState) {
            case 1:
            case 2:
            case 3:
            case 4:
                // The four warning states share one path: the label and button are hidden and the
                // dialog explains the warning.
                blockingReasonLabel.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                DialogFragment fragment = new DSSSecurityWarningDialogFragment();
                // A non-cancelable dialog is not dismissed by back or by touching outside it.
                fragment.setCancelable(false);
                fragmentManager.beginTransaction()
                        .add(fragment, "dialog_security_warning_fragment_tag")
                        .commitAllowingStateLoss();
                break;
            case 5:
                blockingReasonLabel.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                // State 5 shows the reason text from the view model, and the back button is the
                // only way out offered on screen.
                blockingReasonLabel.setText(viewModel.getBlockingReason());
                if (MyDssCore.getAppearance() != null) {
                    MyDssCore.getAppearance().applyTheme(blockingReasonLabel,
                            MyDssCore.getAppearance().labels.subtitle);
                    MyDssCore.getAppearance().applyTheme(backButton,
                            MyDssCore.getAppearance().buttons.primary);
                }
                break;
        }
    }

    @Override
    protected void onCreateDSSActivity() {
        View view = getLayoutInflater().inflate(R.layout.dsssdk_activity_security_warnings, null, false);
        blockingReasonLabel = view.findViewById(R.id.dsssdk_label_blocking_reason);
        backButton = view.findViewById(R.id.dsssdk_button_back);

        if (MyDssCore.getAppearance() != null) {
            MyDssCore.getAppearance().applyTheme(view, MyDssCore.getAppearance().views.main);
        }

        // The button uses the same path as the system back key.
        backButton.setOnClickListener(v -> onBackPressed());

        setContentView(view);
    }
}
