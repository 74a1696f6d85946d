/*
 * Drives one screen that collects a password, a numeric PIN, a PIN for keys or an activation code,
 * choosing which input to show from the view model's credentials type and password policy. The
 * base class calls mapViews, then initializeViews, then setAppearance on the views it holds.
 * Entered values reach passEnteredComplete from either the dot layout or the continue button. The
 * view model validates them and counts wrong attempts, and this fragment turns those counts into
 * remaining-attempt text or a timed lockout. Fingerprint prompts are posted after a short delay
 * and report back through FingerprintCallback instances that update the view model.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

public final class DSSCredentialsFragment extends DSSBasePinFragment {
    /**
     * Milliseconds to wait before posted actions run, such as the automatic fingerprint prompt or
     * showing the soft keyboard.
     */
    public static final int DELAY_BEFORE_ACTION_MS = 250;
    private static final String TAG = "DSSCredentialsFragment";

    /**
     * Stand-alone fingerprint icon used in password mode; PIN modes use the keyboard's own
     * fingerprint button instead.
     */
    private AppCompatImageView fingerprintIcon;
    /**
     * In PASSWORD_OR_PIN mode this label closes the flow with an error; in the PIN-for-keys modes
     * it is relabelled and switches to the standard text keyboard.
     */
    private AppCompatTextView forgotPasswordLabel;

    /**
     * Re-applies a lockout that may still be running, for example after the fragment resumes. It
     * works from the stored time of the last wrong attempt rather than from a countdown, so the
     * remaining time stays correct across pauses.
     */
    private void showAttemptDelay() {
        if (this.viewModel.getPasswordPolicy() != Password.PasswordPolicy.NoPolicy) {
            int attemptsCount = this.viewModel.getWrongNumberOfAttempts();
            Logger.debug("DSSCredentialsFragment", "Wrong number of attempts = " + attemptsCount);
            final int MAX_ATTEMPTS = DSSViewModelWithUser.NUMBER_OF_ATTEMPTS_BEFORE_SANCTIONS;
            // Below the sanction threshold nothing is blocked and the input state is left
            // untouched.
            if (attemptsCount < MAX_ATTEMPTS) {
                return;
            }
            int waitingPeriod = this.viewModel.calculatePeriod(attemptsCount);
            Logger.debug("DSSCredentialsFragment", "Calculated period = " + waitingPeriod);
            // Times are treated as milliseconds and the result is in whole seconds. For example, a
            // 60 s period whose last wrong attempt was 15000 ms ago gives (60000 - 15000) / 1000 =
            // 45.
            int remainingPeriod = (int) ((this.viewModel.getLastWrongAttemptTime() + waitingPeriod * 1000 - MyDssCore.getTotpClock().getTime()) / 1000L);

            Logger.debug("DSSCredentialsFragment", "Remaining period = " + remainingPeriod);
            if (remainingPeriod > 0) {
                final String message = buildDelayMessage(remainingPeriod);
                // The view model keeps the remaining seconds so that checkDenyInput can read them
                // back through getPeriod while the timer runs.
                viewModel.setPeriod(remainingPeriod);
                setInputBlocked(true);
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(message);
                viewModel.startDelayTimer();
                return;
            }
            // The period has elapsed (zero or negative), so the input is unblocked and the
            // subtitle is restored.
            setInputBlocked(false);
        }
    }

    /**
     * Switches to free-text password entry: it hides the dot layout and numeric keyboard and shows
     * the text field and continue button. Callers set up the text watcher separately.
     */
    private void showPasswordInput() {
        pinLength = 8;
        subtitleView.setText(R.string.dsssdk_label_enter_pas);

        continueButton.setText(getString(R.string.dsssdk_action_continue));
        continueButton.setVisibility(View.VISIBLE);

        pinInput.setVisibility(View.VISIBLE);

        pinLayout.setVisibility(View.GONE);
        keyboard.setVisibility(View.GONE);

        // Each time the field gains focus, the window's soft-input mode is set to always visible
        // and the keyboard is requested. requireActivity throws IllegalStateException when the
        // fragment is detached, which is logged instead of crashing.
        pinInput.setOnFocusChangeListener((view, hasFocus) -> {
            Logger.debug("DSSCredentialsFragment", "On focus change. Has focus: " + hasFocus);
            try {
                Activity activity = requireActivity();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                InputMethodManager softInput = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                softInput.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            } catch (IllegalStateException e) {
                Logger.error("DSSCredentialsFragment", "Focus not set, not set soft input mode", e);
            }
        });

        fingerprintIcon.setOnClickListener(v -> requestFingerprintDefault());
    }

    /**
     * Shared by NEW_PIN_FOR_KEYS and REQUIRED_PIN_FOR_KEYS. It shows eight dots on the numeric
     * keyboard and offers a link to fall back to the text keyboard.
     */
    private void showPinRequiredInput() {
        pinLength = 8;
        subtitleView.setText(R.string.dsssdk_title_device_pin_required);

        continueButton.setVisibility(View.GONE);
        pinInput.setVisibility(View.GONE);

        pinLayout.createDots(pinLength);
        pinLayout.setVisibility(View.VISIBLE);

        keyboard.setVisibility(View.VISIBLE);
        fingerprintIcon.setVisibility(View.GONE);

        forgotPasswordLabel.setVisibility(View.VISIBLE);
        forgotPasswordLabel.setText(R.string.dsssdk_label_use_standart_keyboard);

        // The text-keyboard fallback uses a threshold of 5, so continue is enabled only from six
        // characters. The subtitle is set again because showPasswordInput overwrote it with the
        // password prompt. The label becomes INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        forgotPasswordLabel.setOnClickListener(v -> {
            Logger.debug("DSSCredentialsFragment", "Switch to standard keyboard");
            showPasswordInput();
            setupPasswordWatcher(5);
            // Delayed so the field is visible before focus and the keyboard are requested. The
            // null check skips the action if the field was cleared in the meantime.
            pinInput.postDelayed(() -> {
                if (pinInput == null) {
                    return;
                }
                Logger.debug("DSSCredentialsFragment", "Show SoftInput");
                InputMethodManager softInput =
                        (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                softInput.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
                pinInput.requestFocus();
            }, DELAY_BEFORE_ACTION_MS);
            subtitleView.setText(R.string.dsssdk_title_device_pin_required);
            forgotPasswordLabel.setVisibility(View.INVISIBLE);
        });

        // The fingerprint button and the automatic prompt appear only for REQUIRED_PIN_FOR_KEYS
        // with fingerprint as the default. A new PIN always hides the button.
        if (viewModel.credentialsType == DSSViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS) {
            if (viewModel.isFingerprintUsedByDefault()) {
                keyboard.showFingerprintButton();
                keyboard.postDelayed(() -> {
                    if (keyboard == null) {
                        return;
                    }
                    requestFingerprintDefault();
                }, DELAY_BEFORE_ACTION_MS);
            } else {
                keyboard.hideFingerprintButton();
            }
        } else {
            keyboard.hideFingerprintButton();
        }
    }

    /**
     * Installs a watcher that enables and themes the continue button only while the text is
     * strictly longer than dotsCount. With 0, one character is enough; with 5, six are needed. The
     * button starts disabled.
     */
    private void setupPasswordWatcher(int dotsCount) {
        pinWatcher = new PassWatcher(() -> {
            if (pinInput.getText().length() > dotsCount) {
                errorView.setVisibility(View.INVISIBLE);
                continueButton.setEnabled(true);
                Appearance appearance = MyDssCore.getAppearance();
                if (appearance != null) {
                    appearance.applyTheme(continueButton, appearance.buttons.primary);
                    // Clearing the tint list drops the desaturated disabled tint set by
                    // disableContinueButton, so the theme's own colours show.
                    continueButton.setBackgroundTintList(null);
                }
            } else {
                disableContinueButton();
            }
        });
        pinInput.addTextChangedListener(pinWatcher);
        disableContinueButton();
    }

    /**
     * Disables continue and, when an Appearance is configured, tints it with the primary
     * background colour at half saturation, for example 0.8 becoming 0.4.
     */
    private void disableContinueButton() {
        continueButton.setEnabled(false);
        Appearance appearance = MyDssCore.getAppearance();
        if (appearance != null) {
            float[] hsv = new float[3];
            Color.colorToHSV(ContextCompat.getColor(requireContext(),
                    appearance.buttons.primary.backgroundColor), hsv);
            // Desaturated tint for the disabled state
            hsv[1] *= 0.5F;

            // The single state spec is negated state_enabled, so this tint applies only while the
            // button is disabled.
            continueButton.setBackgroundTintList(new ColorStateList(
                    new int[][]{new int[] {-android.R.attr.state_enabled}},
                    new int[]{ Color.HSVToColor(hsv)}));
        }
    }

    /**
     * Blocks or unblocks entry, and the controls it touches depend on the policy. Strong affects
     * the text field and continue button; other policies affect the numeric keyboard and
     * fingerprint icon. Unblocking also hides the error text.
     */
    private void setInputBlocked(boolean isBlocked) {
        if (this.viewModel.getPasswordPolicy() == Password.PasswordPolicy.Strong) {
            continueButton.setEnabled(!isBlocked);
            pinInput.setEnabled(!isBlocked);
            if (isBlocked) {
                // While blocked, the field keeps focus and the soft keyboard is toggled so the
                // lockout message stays in view above it.
                pinInput.requestFocus();
                InputMethodManager inputMethodManager =
                        (InputMethodManager) requireContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(
                        InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        } else {
            this.keyboard.setEnabled(!isBlocked);
            this.fingerprintIcon.setClickable(!isBlocked);
        }
        if (isBlocked) {
            this.subtitleView.setVisibility(View.INVISIBLE);
        } else {
            this.errorView.setVisibility(View.INVISIBLE);
            this.subtitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Showing the icon also starts the fingerprint prompt after the standard delay; hiding it only
     * removes it from the layout.
     */
    private void setFingerprintIconVisible(boolean visible) {
        if (visible) {
            fingerprintIcon.setVisibility(View.VISIBLE);
            fingerprintIcon.postDelayed(() -> {
                if (fingerprintIcon == null) {
                    return;
                }
                requestFingerprintDefault();
            }, DELAY_BEFORE_ACTION_MS);
        } else {
            fingerprintIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the prompt title: REQUIRED_PIN_FOR_KEYS gets its own title and every other type gets
     * the generic one.
     */
    private void requestFingerprintDefault() {
        String title;
        if (this.viewModel.credentialsType == DSSViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS) {
            title = getString(R.string.dsssdk_title_fingerprint_required_pin);
        } else {
            title = getString(R.string.dsssdk_title_fingerprint_required);
        }
        requestFingerprintAuth(title);
    }

    /**
     * Runs two view-model checks before prompting. If preparation fails, only a log entry is made.
     * If the key can no longer be used, both fingerprint entry points are hidden and an
     * explanatory dialog is queued.
     */
    private void requestFingerprintAuth(String title) {
        if (!this.viewModel.canRequestFingerprintForPasswordDecryption()) {
            Logger.error(TAG, "Failed to prepare for biometric authentication request");
            return;
        }

        if (!this.viewModel.canAccessKeyForPasswordDecryption()) {
            keyboard.hideFingerprintButton();
            fingerprintIcon.setVisibility(View.GONE);

            viewModel.setMessage(new UiMessage()
                    .setTitleId(R.string.dsssdk_dialog_fingerprint_invalidated)
                    .setDescription(getString(R.string.dsssdk_message_fingerprint_invalidated))
                    .setPrimaryAction(getString(R.string.dsssdk_action_close), () -> {}));
            return;
        }

        requireFingerprint(title,
                getString(R.string.dsssdk_message_fingerprint_required),
                getString(R.string.dsssdk_action_close),
                this.viewModel.cryptoObject,
                new FingerprintCallback() {
            @Override
            public void onSuccess(@NonNull BiometricPrompt.CryptoObject passCryptoObject) {
                // The returned crypto object is stored on the view model before
                // tryDecryptAndSubmitPassword runs.
                viewModel.cryptoObject = passCryptoObject;
                viewModel.tryDecryptAndSubmitPassword();
            }

            @Override
            public void onError(@NonNull String msg) {
                viewModel.setMessage(new UiMessage()
                        .setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                        .setDescription(msg)
                        .setPrimaryAction(getString(R.string.dsssdk_action_close), () -> {}));
            }

            @Override
            public void onCancelled(int reason) {
                // Cancelling only logs, leaving the user on the PIN or password input.
                Logger.warn(TAG, "Cancelled providing fingerprint");
            }
        });
    }

    /**
     * Formats the lockout text as an invalid-password or invalid-PIN line, followed by a line with
     * the wait as mm:ss. For example, 125 s gives 02:05. Locale.ENGLISH keeps the digits ASCII
     * whatever the device locale.
     */
    private String buildDelayMessage(int remainingPeriod) {
        int minutes = remainingPeriod / 60;
        int seconds = remainingPeriod % 60;
        StringBuilder message = new StringBuilder();
        message.append(getString(
                viewModel.getPasswordPolicy() == Password.PasswordPolicy.Strong
                        ? R.string.dsssdk_net_error_invalid_pass
                        : R.string.dsssdk_net_error_invalid_pin))
                        .append("\n")
                        .append(getString(R.string.dsssdk_error_repeat_pins,
                                String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds)));
        return message.toString();
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        // The layout id comes from the layout mapper, so a host can supply its own layout.
        // attachToRoot is false because the fragment framework attaches the returned view.
        return inflater.inflate(this.layoutMapper.getFragments().getCredentialsFragmentLayoutId(),
                container,
                false);
    }

    @Override
    protected DSSError mapViews() {
        // A custom layout whose ids point to views of the wrong class makes the typed assignment
        // throw ClassCastException, which becomes DSSError 41 instead of a crash.
        try {
            toolbar = this.rootView.findViewById(R.id.dsssdk_toolbar);
            subtitleView = this.rootView.findViewById(R.id.dsssdk_title_enter_pin);
            pinLayout = this.rootView.findViewById(R.id.dsssdk_layout_password_enter);
            keyboard = this.rootView.findViewById(R.id.dsssdk_layout_keyboard);
            errorView = this.rootView.findViewById(R.id.dsssdk_label_password_error);
            forgotPasswordLabel = this.rootView.findViewById(R.id.dsssdk_label_forgot_password);
            pinInput = this.rootView.findViewById(R.id.dsssdk_password_enter_text);
            continueButton = this.rootView.findViewById(R.id.dsssdk_button_continue);
            fingerprintIcon = this.rootView.findViewById(R.id.dsssdk_icon_image_fingerprint);
        } catch (ClassCastException e) {
            Logger.error(TAG, "Error custom mapping view", e);
            return new DSSError(41);
        }
        // Views that are missing from the layout come back as null and are reported by
        // checkMappingAllSdkViews.
        return checkMappingAllSdkViews(
                toolbar, subtitleView, pinLayout, keyboard, errorView, forgotPasswordLabel
                , pinInput, continueButton, fingerprintIcon
        );
    }

    @Override
    protected void initializeViews() {
        // Default length, which the mode-specific setup below may replace with 8 or leave at 6.
        pinLength = 6;

        toolbar.setNavigationIcon(R.drawable.dsssdk_icon_back);
        toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());
        errorView.setVisibility(View.INVISIBLE);
        // Both entry paths end in passEnteredComplete: the dot layout calls it with the completed
        // digits, and the continue button with the text field's contents.
        pinLayout.setListener(this::passEnteredComplete);
        continueButton.setOnClickListener(v -> {
            passEnteredComplete(pinInput.getText().toString());
        });

        keyboard.setListener(new __ui_layouts_DSSKeyboard.KeyboardListener() {
            @Override
            public void onNumericButtonClicked(int digit) {
                errorView.setVisibility(View.INVISIBLE);
                pinLayout.addDigit(digit);
            }

            @Override
            public void onFingerprintButtonClicked() {
                requestFingerprintDefault();
            }

            @Override
            public void onDeleteButtonClicked() {
                errorView.setVisibility(View.INVISIBLE);
                pinLayout.deleteLast();
            }
        });

        // No default branch, so a credentials type not listed here keeps the views as the layout
        // and resetSdkViewsToDefaultParams left them.
        switch (viewModel.credentialsType) {
            case NEW_PIN_FOR_KEYS:
            case REQUIRED_PIN_FOR_KEYS:
                showPinRequiredInput();
                break;
            case PASSWORD_OR_PIN:
                forgotPasswordLabel.setVisibility(View.VISIBLE);
                // In this mode the label ends the flow by closing with DSSError 31.
                forgotPasswordLabel.setOnClickListener(v -> {
                    viewModel.closeWithError(new DSSError(31));
                });
                if (viewModel.getPasswordPolicy() == Password.PasswordPolicy.Strong) {
                    prepareToInputPass();
                } else {
                    prepareToInputPins();
                }
                break;
            case ACTIVATION_REQUIRED:
                toolbar.setTitle(getString(R.string.dsssdk_title_activation));
                subtitleView.setText(R.string.dsssdk_label_enter_activation_code);
                // A zero length falls back to a six-digit activation code
                pinLayout.createDots(viewModel.attemptCounter == 0
                        ? 6 : viewModel.attemptCounter);
                pinLayout.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                pinInput.setVisibility(View.GONE);
                keyboard.setVisibility(View.VISIBLE);
                fingerprintIcon.setVisibility(View.GONE);
                keyboard.hideFingerprintButton();
        }
    }

    /**
     * Only PASSWORD_OR_PIN has attempt sanctions, so only it recomputes a pending lockout when the
     * screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.viewModel.credentialsType == DSSViewModelWithUser.CredentialsType.PASSWORD_OR_PIN) {
            showAttemptDelay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdown timer is stopped while the fragment is not visible; onResume rebuilds the
        // lockout from stored times.
        this.viewModel.stopDelayTimer();
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        toolbar.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
        pinLayout.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);
        forgotPasswordLabel.setVisibility(View.GONE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        appearance.applyTheme(toolbar);
        appearance.applyTheme(subtitleView, appearance.labels.h1);
        appearance.applyTheme(errorView, appearance.labels.error);
        // The shared label is themed as a use-standard-keyboard button in the PIN-for-keys modes
        // and as forgot-PIN otherwise, matching its role in initializeViews.
        if (this.viewModel.credentialsType == DSSViewModelWithUser.CredentialsType.NEW_PIN_FOR_KEYS
                || this.viewModel.credentialsType == DSSViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS) {
            appearance.applyTheme(forgotPasswordLabel, appearance.buttons.useStandartKeyboard);
        } else {
            appearance.applyTheme(forgotPasswordLabel, appearance.buttons.forgotPIN);
        }
        appearance.applyTheme(continueButton, appearance.buttons.primary);
        appearance.applyTheme(pinInput, appearance.labels.editText);
        // Both the input type and the transformation method are set, so typed characters are
        // masked whatever the theme does to the field.
        pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    protected int getEnterAnimation() {
        // A configured Appearance supplies the pin-fragment animations; without one, the base
        // class's animations are used.
        if (MyDssCore.getAppearance() != null) {
            return MyDssCore.getAppearance().animations.pinFragment.animationEnter;
        } else {
            return super.getEnterAnimation();
        }
    }

    @Override
    protected int getExitAnimation() {
        if (MyDssCore.getAppearance() != null) {
            return MyDssCore.getAppearance().animations.pinFragment.animationExit;
        } else {
            return super.getExitAnimation();
        }
    }

    /**
     * Numeric six-digit PIN mode for PASSWORD_OR_PIN without the Strong policy. When fingerprint
     * is the default, the keyboard button is shown and the prompt opens by itself after the delay.
     */
    protected void prepareToInputPins() {
        pinLength = 6;
        subtitleView.setText(R.string.dsssdk_label_enter_pin);
        continueButton.setVisibility(View.GONE);
        pinInput.setVisibility(View.GONE);
        pinLayout.createDots(pinLength);
        pinLayout.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);
        fingerprintIcon.setVisibility(View.GONE);
        if (!this.viewModel.isFingerprintUsedByDefault()) {
            keyboard.hideFingerprintButton();
        } else {
            keyboard.showFingerprintButton();
            keyboard.postDelayed(() -> {
                if (keyboard == null) {
                    return;
                }
                requestFingerprintAuth(getString(R.string.dsssdk_title_fingerprint_required));
            }, DELAY_BEFORE_ACTION_MS);
        }
    }

    /**
     * Strong-policy path: a text field where any single character enables continue. The
     * fingerprint icon appears, and prompts automatically, only when fingerprint is the default.
     */
    protected void prepareToInputPass() {
        showPasswordInput();
        setupPasswordWatcher(0);
        setFingerprintIconVisible(this.viewModel.isFingerprintUsedByDefault());
    }

    /**
     * Type 0 from provideCredentials means success and nothing is shown. Type 5 maps to the
     * invalid password or PIN text, and any other type shows the error's own message.
     */
    protected void passEnteredComplete(@NonNull String pass) {
        DSSError error = this.viewModel.provideCredentials(pass);
        if (error.getType() != 0) {
            String errorToShow;
            if (error.getType() == 5) {
                // A wrong activation code may come before there is a user to have a policy.
                errorToShow = getString(viewModel.credentialsType != DSSViewModelWithUser.CredentialsType.ACTIVATION_REQUIRED
                            && viewModel.getPasswordPolicy() == Password.PasswordPolicy.Strong
                            ? R.string.dsssdk_net_error_invalid_pass
                            : R.string.dsssdk_net_error_invalid_pin);
            } else {
                errorToShow = error.getMessage();
            }
            showError(errorToShow);
        }
    }

    @Override
    protected void showError(@NonNull String error, boolean setupWatcher) {
        // Attempt-aware messages apply only to PASSWORD_OR_PIN with a policy; other modes pass the
        // text through unchanged.
        if (this.viewModel.credentialsType == DSSViewModelWithUser.CredentialsType.PASSWORD_OR_PIN
                && this.viewModel.getPasswordPolicy() != Password.PasswordPolicy.NoPolicy) {
            int attemptsCount = this.viewModel.getWrongNumberOfAttempts();
            final int MAX_ATTEMPTS = DSSViewModelWithUser.NUMBER_OF_ATTEMPTS_BEFORE_SANCTIONS;
            if (attemptsCount < MAX_ATTEMPTS) {
                StringBuilder message = new StringBuilder();
                message.append(getString(
                        this.viewModel.getPasswordPolicy() == Password.PasswordPolicy.Strong
                                ? R.string.dsssdk_net_error_invalid_pass
                                : R.string.dsssdk_net_error_invalid_pin));
                message.append(". ");
                // The remaining count is the threshold minus the wrong attempts so far.
                message.append(getString(R.string.dsssdk_error_remaining_attempts,
                        MAX_ATTEMPTS - attemptsCount));
                error = message.toString();
            } else {
                // At or past the threshold, the full calculated period is shown because the wrong
                // attempt has only just happened. Input is blocked, setupWatcher is forced to true
                // and the countdown timer starts.
                setupWatcher = true;
                int period = this.viewModel.calculatePeriod(attemptsCount);
                setInputBlocked(true);
                error = buildDelayMessage(period);
                this.viewModel.startDelayTimer();
            }
        }
        super.showError(error, setupWatcher);
    }

    /**
     * Prompts for a fingerprint to protect the password. Every outcome ends in
     * finishRegisteringNewFingerprint: true only when protectWithFingerprint succeeds, and false
     * on failed preparation, cancellation or error. The dialog cases report false when their
     * action runs.
     */
    void requestFingerprintWithDetails(String title, String message, String cancelTitle) {
        if (!this.viewModel.canUseFingerprintInsteadOfPassword()) {
            Logger.error(TAG, "Failed to prepare for biometric authentication request");
            viewModel.finishRegisteringNewFingerprint(false);
            return;
        }
        requireFingerprint(title, message, cancelTitle,
                this.viewModel.cryptoObject,
                new FingerprintCallback() {
            @Override
            public void onSuccess(@NonNull BiometricPrompt.CryptoObject passCryptoObject) {
                viewModel.cryptoObject = passCryptoObject;
                if (!viewModel.protectWithFingerprint()) {
                    viewModel.setMessage(new UiMessage()
                            .setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                            .setDescription(getString(R.string.dsssdk_error_fingerprint_usage_failed))
                            .setPrimaryAction(getString(R.string.dsssdk_action_close),
                                    () -> viewModel.finishRegisteringNewFingerprint(false)));
                } else {
                    viewModel.finishRegisteringNewFingerprint(true);
                }
            }

            @Override
            public void onError(@NonNull String msg) {
                viewModel.setMessage(new UiMessage()
                        .setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                        .setDescription(msg)
                        .setPrimaryAction(getString(R.string.dsssdk_action_continue_without_fingerprint),
                                () -> viewModel.finishRegisteringNewFingerprint(false)));
            }

            @Override
            public void onCancelled(int reason) {
                Logger.warn(TAG, "Cancelled providing fingerprint");
                viewModel.finishRegisteringNewFingerprint(false);
            }
        });
    }

    /**
     * Reads the period stored on the view model. A negative value lifts the block; zero or more
     * rewrites the countdown text (59 gives 00:59) and calls startDelayTimer again.
     */
    public void checkDenyInput() {
        int waitingPeriod = this.viewModel.getPeriod();
        if (waitingPeriod < 0) {
            setInputBlocked(false);
        } else {
            errorView.setText(buildDelayMessage(waitingPeriod));
            this.viewModel.startDelayTimer();
        }
    }
}
