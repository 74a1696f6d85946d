/*
 * Shows the UiMessage currently held by the view model's message holder in a modal dialog.
 * getRootView uses the layout mapper's custom layouts, keyed by the message's title resource id,
 * and falls back to the default message layout. mapViews binds five views and returns false on a
 * type mismatch or a failed mapping check. initializeViews hides each part the message lacks,
 * themes views only on the default layout, and wires each button to dismiss, run its action and
 * clear the message. resetSdkViewsToDefaultParams makes the four text views visible again.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Модальный диалог, который отображает сообщение из {@link UiMessage}:
 * заголовок, описание и до двух кнопок действий.
 */
public final class DSSMessageDialogFragment extends DssDialogFragment<BaseViewModel> {

    private static final String TAG = "DSSMessageDialogFragment";

    private TextView titleView;
    private TextView descriptionView;
    private TextView primaryButton;
    private TextView secondaryButton;
    private ScrollView messageLayout;

    /*
        Если для сообщения задан кастомный лэйаут, используется он,
        иначе лэйаут диалога по умолчанию.
    */
    @Override
    protected View getRootView(LayoutInflater inflater){
        View customLayoutView = inflateCustomLayout(inflater);
        if (customLayoutView == null){
            // Inflating with a null root means the layout's own root layout params are not
            // resolved against a parent.
            return inflater.inflate(super.layoutMapper.getDialogs().getMessageDialogLayoutId(), null);
        }else{
            return customLayoutView;
        }
    }

    /*
        Данный метод считывает UiMessage, из него достается titleId, по нему дальше
        ищется значение в словаре и если оно есть, то возвращает view, заинфлейченную
        из кастомного лэйаута, если его нет, то возвращает null.
    */
    private View inflateCustomLayout(LayoutInflater inflater){
        // Assigned inside the condition below, so it is non-null only when a custom layout entry
        // exists.
        Integer customLayoutId;
        UiMessage uiMessage = super.viewModel.getMessage().getValue();

        // A title id of 0 means the message has no title, and short-circuiting then skips the map
        // lookup; a missing entry or missing message also yields null.
        if (uiMessage != null && uiMessage.getTitleId() != 0
                && ( customLayoutId = super.layoutMapper.getDialogs().getCustomLayouts().get(uiMessage.getTitleId()) ) != null ){
            Logger.debug(TAG, "Setting custom layout with id " + customLayoutId );
            return inflater.inflate(customLayoutId, null);
        }
        return null;

    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected boolean mapViews() {
        try {
            messageLayout = rootView.findViewById(R.id.dsssdk_layout_message);

            titleView       = rootView.findViewById(R.id.dsssdk_label_message_title);
            descriptionView = rootView.findViewById(R.id.dsssdk_label_message_description);

            primaryButton   = rootView.findViewById(R.id.dsssdk_button_primary_action);
            secondaryButton = rootView.findViewById(R.id.dsssdk_button_secondary_action);

        } catch (ClassCastException e) {
            Logger.error(TAG, "Error custom mapping view", e);
            return false;
        }

        // Returns a boolean, and all five views, including the scroll container, must map for it
        // to succeed.
        return isMappingAllSdkViews(messageLayout,
                titleView, descriptionView,
                primaryButton, secondaryButton
        );
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void initializeViews() {
        // Final so that the button lambdas can capture the same message that was shown.
        final UiMessage uiMessage = viewModel.getMessage().getValue();

        // Without a message the dialog dismisses itself and no views are filled or wired.
        if (uiMessage == null) {
            Logger.error(TAG, "No message available to show");
            tryDismiss();
            return;
        }

        Appearance appearance = MyDssCore.getAppearance();

        // Theming is skipped for custom layouts so that they keep their own styling; the same
        // check guards each styled view below.
        if (appearance != null && !super.layoutMapper.isCustomLayout()) {
            appearance.applyTheme(messageLayout, appearance.views.modal);
        }

        // A title id of 0 hides the title view instead of setting text.
        if (uiMessage.getTitleId() != 0) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(uiMessage.getTitleId());

            if (appearance != null && !super.layoutMapper.isCustomLayout()){
                appearance.applyTheme(titleView, appearance.labels.modalTitle);
            }
        } else {
            titleView.setVisibility(View.GONE);
        }

        // A null description hides its view; only non-null text is shown.
        if (uiMessage.getDescription() != null) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(uiMessage.getDescription());

            if (appearance != null && !super.layoutMapper.isCustomLayout()){
                appearance.applyTheme(descriptionView, appearance.labels.modalDescription);
            }
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        if (uiMessage.getPrimaryAction() != null) {
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setText(uiMessage.getPrimaryActionText());
            // The dialog is dismissed before the action runs, and the message is cleared
            // afterwards, so a message that the action itself puts into the same holder is
            // replaced by null right after.
            primaryButton.setOnClickListener(v -> {
                tryDismiss();
                uiMessage.getPrimaryAction().run();
                viewModel.getMessage().setValue(null);
            });

            if (appearance != null && !super.layoutMapper.isCustomLayout()){
                appearance.applyTheme(primaryButton, appearance.buttons.modalPrimary);
            }
        } else {
            primaryButton.setVisibility(View.GONE);
        }

        // Same order as the primary button: dismiss, run the action, then clear the message.
        if (uiMessage.getSecondaryAction() != null) {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(uiMessage.getSecondaryActionText());
            secondaryButton.setOnClickListener(v -> {
                tryDismiss();
                uiMessage.getSecondaryAction().run();
                viewModel.getMessage().setValue(null);
            });

            if (appearance != null && !super.layoutMapper.isCustomLayout()) {
                appearance.applyTheme(secondaryButton, appearance.buttons.modalSecondary);
            }
        } else {
            secondaryButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // Only visibility is restored; texts and click listeners keep whatever initializeViews
        // last set.
        titleView      .setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.VISIBLE);
        primaryButton  .setVisibility(View.VISIBLE);
    }
}
