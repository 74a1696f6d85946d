/*
 * Runs a two-step create-and-confirm flow for a secret. The user enters a code, which is checked
 * against the view model's policy and its weak-code dictionary and then held in firstPassword. The
 * user must then type the same code again before the view model protects with it and saves the
 * user. Under the Strong policy, input goes through a text field and a continue button; otherwise
 * it goes through a dot layout and an on-screen numeric keyboard, and both paths end in
 * passEnteredComplete. Deleting past an empty repeat entry animates a return to the first step,
 * which restores the first code.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

/** Фрагмент создания пароля DSS. */
public final class DSSCreatePasswordFragment extends DSSBasePinFragment {


    /**
     * Хранит пароль, который пользователь ввел в первый раз. Если пароль задан, значит необходимо проверить
     * повторный ввод.
     */
    private String firstPassword;

    /** Надпись инструкция для пароля */
    protected TextView instructionLabel;

    /** Текст заголовка для первого ввода */
    private int titleTextId;

    /** Текст заголовка для повторного ввода */
    private int repeatTitleTextId;

    /** Текст сообщения об ошибке в случае, если введены разные пароли */
    private int mismatchErrorTextId;

    // Region: fragment lifecycle

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        // The view is inflated with attachToRoot false, so the container only supplies layout
        // parameters.
        return inflater.inflate(layoutMapper.getFragments().getCreatePasswordFragmentLayoutId(), container, false);
    }

    @Override
    protected DSSError mapViews() {
        // Each assignment casts the found view to the field's type, so a layout that binds one of
        // these ids to a view of another type throws ClassCastException here. That case is logged
        // and reported as error 41 instead of crashing.
        try {
            toolbar = rootView.findViewById(R.id.dsssdk_toolbar);
            errorView = rootView.findViewById(R.id.dsssdk_label_password_error);
            subtitleView = rootView.findViewById(R.id.dsssdk_title_enter_pin);
            pinLayout = rootView.findViewById(R.id.dsssdk_layout_password_enter_dots);
            keyboard = rootView.findViewById(R.id.dsssdk_layout_keyboard);
            instructionLabel = rootView.findViewById(R.id.dsssdk_label_pin_instructions);
            pinInput = rootView.findViewById(R.id.dsssdk_password_enter_text);
            continueButton = rootView.findViewById(R.id.dsssdk_button_continue);
        } catch (ClassCastException e) {
            Logger.error("DSSCreatePasswordFragment", "Error custom mapping view", e);
            return new DSSError(41);
        }
        // An id that is absent from the layout leaves its field null, so all eight views go to the
        // base-class check, and its result becomes the mapping outcome.
        return checkMappingAllSdkViews(toolbar, errorView, subtitleView, pinLayout, keyboard,
                instructionLabel, pinInput, continueButton);
    }

    @Override
    protected void initializeViews() {
        // Cleared on every view setup, so a recreated view always starts at the first entry step.
        firstPassword = null;
        toolbar.setNavigationIcon(R.drawable.dsssdk_icon_back);
        toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());

        errorView.setVisibility(View.INVISIBLE);
        // The dot layout hands its code straight to passEnteredComplete; the text path reaches the
        // same method through the continue button.
        pinLayout.setListener(this::passEnteredComplete);
        continueButton.setOnClickListener(v -> passEnteredComplete(pinInput.getText().toString()));
        keyboard.setListener(new __ui_layouts_DSSKeyboard.KeyboardListener() {
            @Override
            public void onNumericButtonClicked(int pressedNumber) {
                errorView.setVisibility(View.INVISIBLE);
                pinLayout.addDigit(pressedNumber);
            }

            @Override
            public void onFingerprintButtonClicked() {
                Logger.debug("DSSCreatePasswordFragment", "Fingerprint button clicked, but we do nothing");
            }

            @Override
            public void onDeleteButtonClicked() {
                errorView.setVisibility(View.INVISIBLE);
                // In the repeat step, pressing delete on an empty entry goes back to the first
                // step instead of deleting. In the first step, delete only removes the last digit.
                if (firstPassword != null) {
                    if (pinLayout.getPin().isEmpty()) {
                        animateReset();
                        return;
                    }
                    pinLayout.deleteLast();
                    return;
                }
                pinLayout.deleteLast();
            }
        });

        // This watcher is registered only by prepareToInputPass, so it acts only in Strong mode.
        // Continue is enabled only while the field holds text, and emptying the field during the
        // repeat step returns to the first step.
        pinWatcher = new PassWatcher(() -> {
            errorView.setVisibility(View.INVISIBLE);
            continueButton.setEnabled(pinInput.getText().length() > 0);
            if (firstPassword != null && pinInput.getText().length() == 0) animateReset();
        });

        pinInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                try {
                    // requireActivity throws IllegalStateException when the fragment is not
                    // attached; that case is logged and the keyboard mode is left unchanged.
                    requireActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } catch (IllegalStateException e) {
                    Logger.error("DSSCreatePasswordFragment", "Not set focus to dsssdk_password_enter_text", e);
                }
            }
        });

        // This must run before the subtitle is set, because titleTextId is assigned only inside
        // the two prepare methods and is still 0 before that.
        if (viewModel.getPasswordPolicy() == Password.PasswordPolicy.Strong) {
            prepareToInputPass();
        } else {
            prepareToInputPins();
        }
        subtitleView.setText(titleTextId);
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        toolbar.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
        // These visibility choices mirror prepareToInputPass and prepareToInputPins, so that a
        // reset shows the same controls the chosen mode uses.
        if (viewModel.getPasswordPolicy() == Password.PasswordPolicy.Strong) {
            instructionLabel.setText(R.string.dsssdk_label_pas_instructions);
            instructionLabel.setVisibility(View.VISIBLE);
            pinLayout.setVisibility(View.GONE);
            keyboard.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
            pinInput.setVisibility(View.VISIBLE);
        } else {
            instructionLabel.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);
            keyboard.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
            pinInput.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        appearance.applyTheme(toolbar);
        appearance.applyTheme(subtitleView, appearance.labels.h1);
        appearance.applyTheme(errorView, appearance.labels.error);
        appearance.applyTheme(instructionLabel, appearance.labels.subtitle);
        appearance.applyTheme(continueButton, appearance.buttons.primary);
        appearance.applyTheme(pinInput, appearance.labels.editText);
        // Masking is set both through the input type and through the transformation method, after
        // the editText theme has been applied.
        pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    //region Animations config
    @Override
    protected int getEnterAnimation() {
        // When no global Appearance is set, the base-class animation is used.
        if (MyDssCore.getAppearance() != null) {
            return MyDssCore.getAppearance().animations.createPinFragment.animationEnter;
        }
        return super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        if (MyDssCore.getAppearance() != null) {
            return MyDssCore.getAppearance().animations.createPinFragment.animationExit;
        }
        return super.getExitAnimation();
    }
    //endregion

    // EndRegion

    protected void prepareToInputPins() {
        // PIN mode uses a fixed length of 6, and pinLayout.createDots below draws one dot per
        // digit of that length.
        keyboard.hideFingerprintButton();
        pinLength = 6;
        titleTextId = R.string.dsssdk_label_set_pin;
        mismatchErrorTextId = R.string.dsssdk_error_pins_do_not_match;
        repeatTitleTextId = R.string.dsssdk_label_repeat_pin;

        instructionLabel.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
        pinInput.setVisibility(View.GONE);
        pinLayout.createDots(pinLength);
        pinLayout.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);
    }

    protected void prepareToInputPass() {
        // This needs pinWatcher to exist already; initializeViews creates it before calling this
        // method.
        pinInput.addTextChangedListener(pinWatcher);
        pinLength = 8;
        titleTextId = R.string.dsssdk_label_set_pas;
        mismatchErrorTextId = R.string.dsssdk_error_pass_do_not_match;
        repeatTitleTextId = R.string.dsssdk_label_repeat_pas;
        continueButton.setText(getString(R.string.dsssdk_action_continue));
        // The button starts disabled and is enabled by pinWatcher once the field holds text.
        continueButton.setEnabled(false);
        pinInput.setVisibility(View.VISIBLE);
        instructionLabel.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.VISIBLE);
        pinLayout.setVisibility(View.GONE);
        keyboard.setVisibility(View.GONE);
    }

    protected void passEnteredComplete(@NonNull String enteredCode) {
        // A null firstPassword means this is the first entry; any other value means this is the
        // repeat entry.
        if (firstPassword == null) {
            // if not met password requirements
            if (!Password.meetsPolicy(enteredCode, viewModel.getPasswordPolicy())) {
                // A code that fails the policy keeps the user on the first step, showing error
                // 12's message and restoring the first-entry title.
                showError(new DSSError(12).getMessage());
                subtitleView.setText(titleTextId);
                return;
            }

            // The code is matched exactly against the dictionary, so a code listed there is
            // rejected even when it meets the policy.
            if (viewModel.getWeakPasswordDictionary().contains(enteredCode)) {
                showError(getString(R.string.dsssdk_error_weak_pins));
                subtitleView.setText(titleTextId);
                return;
            }

            // Once this is set, the delete handler and pinWatcher treat the screen as the repeat
            // step.
            firstPassword = enteredCode;
            Logger.info("DSSCreatePasswordFragment", "Completed entering PIN");

            Appearance.AnimationAppearanceView anim;
            if(MyDssCore.getAppearance() != null) {
                anim = MyDssCore.getAppearance().animations.titleEnteringPinCompleteFirstInput;
            } else {
                // Default when no Appearance is set: the old title leaves to the left and the new
                // one enters from the right.
                anim = new Appearance.AnimationAppearanceView(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
            }

            animateView(subtitleView, anim,
                    new PinAnimationCallback() {
                        @Override
                        public void onStart() {
                            // The keyboard stays disabled until the animation finishes, so no
                            // digits go into the entry while it is being cleared.
                            keyboard.setEnabled(false);
                        }

                        @Override
                        public void onPhaseEnded() {
                            subtitleView.setText(repeatTitleTextId);
                            // Clearing happens at the phase boundary, together with the title
                            // swap, so the repeat step starts empty.
                            pinLayout.clearPin();
                            // Cleared past the watcher, which would take the empty repeat field
                            // for a return to the first entry.
                            setTextToViewWithPassWatcher(pinInput, "");
                            // The field is now empty and the watcher was bypassed, so the button
                            // has to be disabled by hand here.
                            continueButton.setEnabled(false);
                        }

                        @Override
                        public void onAllPhasesEnded() {
                            keyboard.setEnabled(true);
                        }
                    });
        } else {
            Logger.info("DSSCreatePasswordFragment", "Completed repeating PIN");
            verifyRepeatedPin(enteredCode);
        }
    }

    private void verifyRepeatedPin(@NonNull String enteredCode) {
        // The comparison is exact and case-sensitive. On a mismatch the first code is dropped, so
        // the user restarts from the first step, not only the repeat.
        String code = firstPassword;
        if (!code.equals(enteredCode)) {
            firstPassword = null;
            showError(getString(mismatchErrorTextId));
            subtitleView.setText(titleTextId);
        } else {
            // A matching pair that is empty is refused with error 4's message and sent back to the
            // first step.
            if(code.isEmpty()){
                firstPassword = null;
                showError(new DSSError(4).getMessage());
                subtitleView.setText(titleTextId);
            }else {
                // The same call is used for the PIN and password modes.
                viewModel.protectWithPIN(code);

                // Every branch below ends in saveUser, either directly or through the dialog's
                // primary action, so biometric failure or cancellation still saves the user after
                // protectWithPIN.
                if (viewModel.canUseFingerprintInsteadOfPassword()) {
                    suggestUsingFingerprint(viewModel.cryptoObject,
                            new FingerprintCallback() {
                        @Override
                        public void onSuccess(@NonNull BiometricPrompt.CryptoObject cryptoObject) {
                            // The prompt's crypto object is stored on the view model before
                            // protectWithFingerprint is called.
                            viewModel.cryptoObject = cryptoObject;
                            if (viewModel.protectWithFingerprint()) {
                                viewModel.saveUser();
                            } else {
                                viewModel.setMessage(
                                        new UiMessage()
                                                .setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                                                .setDescription(getString(R.string.dsssdk_error_fingerprint_usage_failed))
                                                .setPrimaryAction(getString(R.string.dsssdk_action_continue_without_fingerprint),
                                                        () -> viewModel.saveUser()
                                                ));
                            }
                        }

                        @Override
                        public void onError(@NonNull String error) {
                            viewModel.setMessage(new UiMessage()
                                    .setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                                    .setDescription(error)
                                    .setPrimaryAction(getString(R.string.dsssdk_action_continue_without_fingerprint),
                                            () -> viewModel.saveUser()
                                    ));
                        }

                        @Override
                        public void onCancelled(int errorCode) {
                            viewModel.saveUser();
                        }
                    });
                } else {
                    viewModel.saveUser();
                }
            }
        }
    }

    /**
     * Возвращает к первому вводу, восстанавливая ранее введенный пароль
     */
    private void animateReset() {
        Appearance.AnimationAppearanceView anim;
        if(MyDssCore.getAppearance() != null) {
            anim = MyDssCore.getAppearance().animations.titleEnteringPinBackToFirstInput;
        } else {
            // Default when no Appearance is set: the title leaves to the left and the restored
            // title enters from the left, the reverse of the forward transition.
            anim = new Appearance.AnimationAppearanceView(R.anim.slide_out_to_left, R.anim.slide_in_from_left);
        }

        animateView(subtitleView, anim,
                new PinAnimationCallback() {
                    @Override
                    public void onStart() {
                        keyboard.setEnabled(false);
                    }

                    @Override
                    public void onPhaseEnded() {
                        subtitleView.setText(titleTextId);
                    }

                    @Override
                    public void onAllPhasesEnded() {
                        keyboard.setEnabled(true);
                        // The dots receive the first code minus its last digit. For example,
                        // 123456 is restored as 12345, so one more key press is needed to submit.
                        // The text field instead receives the whole code through the watcher-free
                        // setter, so pinWatcher does not react, and continue is enabled because
                        // the field is not empty.
                        pinLayout.setPin(firstPassword);
                        pinLayout.deleteLast();
                        setTextToViewWithPassWatcher(pinInput, firstPassword);
                        continueButton.setEnabled(true);
                        // This moves the cursor to the end of the restored text.
                        pinInput.setSelection(pinInput.getText().length());
                        // firstPassword is cleared last because the lines above still read it;
                        // clearing it returns the screen to the first-entry step.
                        firstPassword = null;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A user who is not ready to sign on resume ends the flow. The registration model closes
        // with error 40, and the common model posts state -11.
        if(!viewModel.user.isReadyToSign()) {
            if(viewModel instanceof DSSRegistrationViewModel) {
                viewModel.closeWithError(new DSSError(40));
            } else if(viewModel instanceof DSSCommonViewModel) {
                viewModel.postState(-11);
            }
        }
    }
}
