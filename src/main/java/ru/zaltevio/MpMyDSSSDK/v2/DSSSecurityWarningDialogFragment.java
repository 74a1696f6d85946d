/*
 * Shows a security warning chosen by the integer state of DSSSecurityWarningsViewModel, with
 * states 1 to 4 commented as developer mode, root, no antivirus and spy apps. Each state's title
 * string id also serves as the key for a custom layout in the layout mapper; without a match, the
 * default security-warning layout is used. initializeViews wires Yes to skipWarning with the
 * checkbox value and No to blockSDK. It also sets texts and visibility per state and builds a
 * numbered spy-app list for state 4. Views are themed only on the default layout, and any other
 * state dismisses the dialog.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.HashMap;

/**
 * Модальный диалог с предупреждением о состоянии безопасности устройства:
 * режим разработчика, root, отсутствие антивируса или найденные шпионские приложения.
 */
public final class DSSSecurityWarningDialogFragment extends DssDialogFragment<DSSSecurityWarningsViewModel> {

    private static final String TAG = "DSSSecurityWarningDialogFragment";

    private ConstraintLayout layout;

    private TextView titleView;
    private TextView messageView;
    private TextView yesButton;
    private TextView noButton;

    private CheckBox doNotAskAgainBox;

    /**
     * Проверяет есть ли лэйаут нужный под warning. Из вьюМодели получаем state,
     * ему подбираем нужный id, по id находим в словаре значение и если там все
     * в порядке делаем inflate для вьюхи этого layout
    */
    private View inflateCustomLayout(LayoutInflater inflater){

        // Stays 0 for any state outside 1 to 4, which makes the lookup below skip and the default
        // layout be used.
        int neededStringId = 0;
        switch (super.viewModel.getStateValue()) {

            case 1: // режим разработчика
                neededStringId = R.string.dsssdk_dialog_development_mode;
            break;

            case 2: // root
                neededStringId = R.string.dsssdk_dialog_root_detected;
            break;

            case 3: // нет антивируса
                neededStringId = R.string.dsssdk_dialog_no_antivirus;
            break;

            case 4: // шпионские приложения
                neededStringId = R.string.dsssdk_dialog_spy_apps_detected;
            break;
        }

        Integer customId;

        // The keys are the same string ids that initializeViews uses as titles, so a custom layout
        // is registered per warning through its title string.
        if (neededStringId != 0 && (customId = super.layoutMapper.getDialogs().getCustomLayouts().get(neededStringId)) != null ){
            Logger.debug(TAG, "Setting custom layout with id " + customId );
            return inflater.inflate(customId, null);
        }
        return null;
    }

    /**
     * Проверяет есть ли кастомный лэйаут
    */
    @Override
    protected View getRootView(LayoutInflater inflater){
        View customLayoutView = inflateCustomLayout(inflater);
        if (customLayoutView == null){
            // Inflated with a null root, so the layout's root layout params are not resolved
            // against a parent.
            return inflater.inflate(super.layoutMapper.getDialogs().getSecurityWarningDialogLayoutId(), null);
        }else{
            return customLayoutView;
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected boolean mapViews() {
        try {
            layout = rootView.findViewById(R.id.dsssdk_layout_security_warning);

            titleView    = rootView.findViewById(R.id.dsssdk_label_warning_title);
            messageView  = rootView.findViewById(R.id.dsssdk_label_warning_message);

            yesButton = rootView.findViewById(R.id.dsssdk_button_yes);
            noButton  = rootView.findViewById(R.id.dsssdk_button_no);

            doNotAskAgainBox = rootView.findViewById(R.id.dsssdk_checkbox_do_not_ask_again);

        }catch (ClassCastException exception){
            Logger.error(TAG, "Error custom mapping view", exception);
            return false;
        }

        // All six views, including the checkbox, must map, even though some of them are hidden for
        // developer mode.
        return isMappingAllSdkViews(layout,
                titleView, messageView,
                yesButton, noButton,
                doNotAskAgainBox);
    }

    @Override
    protected void initializeViews() {

        Logger.debug(TAG, "Working with state " + super.viewModel.getStateValue());

        // No dismisses first and then asks the view model to block the SDK, using the fragment's
        // context.
        noButton.setOnClickListener(v -> {
            tryDismiss();
            super.viewModel.blockSDK(requireContext());
        });

        // Yes passes the checkbox's current checked state, so the "do not ask again" choice
        // travels with the skip.
        yesButton.setOnClickListener(v -> {
            tryDismiss();
            super.viewModel.skipWarning(doNotAskAgainBox.isChecked());
        });

        switch (super.viewModel.getStateValue()) {

            // Developer mode is informational: only the Yes button remains, relabelled OK, and the
            // checkbox and No button are hidden.
            case 1: // режим разработчика
                doNotAskAgainBox.setVisibility(View.GONE);

                noButton.setVisibility(View.GONE);
                titleView.setText(R.string.dsssdk_dialog_development_mode);
                messageView.setText(R.string.dsssdk_message_development_mode);
                yesButton.setText(R.string.dsssdk_action_ok);
                break;

            case 2: // root
            case 3: // нет антивируса
            case 4: // шпионские приложения
                // States 2 to 4 share the two-button layout with the checkbox; only the title and
                // message differ below.
                doNotAskAgainBox.setVisibility(View.VISIBLE);

                noButton.setVisibility(View.VISIBLE);
                noButton.setText(R.string.dsssdk_action_no);

                yesButton.setVisibility(View.VISIBLE);
                yesButton.setText(R.string.dsssdk_action_yes);

                if (super.viewModel.getStateValue() == 2){
                    titleView.setText(R.string.dsssdk_dialog_root_detected);
                    messageView.setText(R.string.dsssdk_message_root_detected);

                } else if (super.viewModel.getStateValue() == 3) {

                    titleView.setText(R.string.dsssdk_dialog_no_antivirus);
                    messageView.setText(R.string.dsssdk_message_no_antivirus);

                } else if (super.viewModel.getStateValue() == 4) {

                    titleView.setText(R.string.dsssdk_dialog_spy_apps_detected);
                    // Each map entry becomes a line of the form newline, index, value, dash, key;
                    // for example, entry "k" to "v" gives "\n1. v - k". Numbering starts at 1, an
                    // empty map gives an empty list, and HashMap iteration order decides the
                    // sequence.
                    HashMap<String, String> spyApps = MyDssCore.getInstance().getSpyApps();

                    StringBuilder appStringBuilder = new StringBuilder();
                    int index = 1;

                    for (String appName : spyApps.keySet()){
                        appStringBuilder
                                .append("\n")
                                .append(index)
                                .append(". ")
                                .append(spyApps.get(appName))
                                .append(" - ")
                                .append(appName);
                        index++;
                    }

                    // The built list is substituted into the localized template; its leading
                    // newlines put each app on its own line.
                    String message = String.format(
                            getString(R.string.dsssdk_message_spy_apps_detected),
                            appStringBuilder
                    );

                    messageView.setText(message);
                }
                break;

            // Unknown states dismiss the dialog, but the theming code below still runs.
            default: tryDismiss();
        }

        Appearance appearance = MyDssCore.getAppearance();

        // Theming is skipped for custom layouts so that their own styling is kept.
        if (appearance != null && !super.layoutMapper.isCustomLayout()) {
            appearance.applyTheme(layout, appearance.views.modal);

            appearance.applyTheme(titleView, appearance.labels.modalTitle);
            appearance.applyTheme(messageView, appearance.labels.modalDescription);

            appearance.applyTheme(yesButton, appearance.buttons.modalPrimary);
            appearance.applyTheme(noButton, appearance.buttons.modalSecondary);

            appearance.applyTheme(doNotAskAgainBox, appearance.buttons.checkBoxes);
        }
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        titleView    .setVisibility(View.VISIBLE);
        messageView  .setVisibility(View.VISIBLE);

        // Restores the checkbox label and makes every element visible again, undoing the per-state
        // hiding done in initializeViews.
        doNotAskAgainBox.setText(R.string.dsssdk_label_do_not_ask_again);
        doNotAskAgainBox.setVisibility(View.VISIBLE);

        noButton.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
    }
}
