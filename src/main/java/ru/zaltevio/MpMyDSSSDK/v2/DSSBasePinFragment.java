/*
 * Shared base for PIN and password screens, built on DSSViewModelWithUser. The protected view
 * fields are not assigned here; showError, animateView and setTextToViewWithPassWatcher use them
 * as already set. showError displays the message and then either clears the text input, for a
 * strong password outside activation, or plays an error animation on the PIN layout. During that
 * animation the keyboard is disabled, and the PIN is cleared when it finishes.
 * PinAnimationListener runs the enter animation, chains an optional exit animation, and reports
 * the phases to a PinAnimationCallback. PassWatcher turns every text change into a Runnable call.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

/**
 * Базовый фрагмент для экранов ввода PIN-кода или пароля: показывает ошибку
 * с анимацией и сбрасывает введённое значение.
 */
abstract class DSSBasePinFragment extends DSSFragment<DSSViewModelWithUser> {

    protected Toolbar toolbar;

    protected TextView errorView;

    protected __ui_layouts_DSSKeyboard keyboard;
    protected __ui_layouts_DSSPINLayout pinLayout;

    protected AppCompatTextView continueButton;
    protected TextView subtitleView;

    protected EditText pinInput;
    protected PassWatcher pinWatcher;

    protected int pinLength = 6;

    /**
     * Обновляет текст поля ввода так, чтобы {@link #pinWatcher} не среагировал на это изменение.
     *
     * @param editText          {@link EditText}, в котором нужно обновить текст (см. {@link #pinInput})
     * @param newPin            новое значение для поля
     */
    protected void setTextToViewWithPassWatcher(@NonNull EditText editText, @NonNull String newPin){

        // Detaching first is required: with the watcher attached, setText would fire onTextChanged
        // and run the watcher's action for this programmatic change.
        editText.removeTextChangedListener(pinWatcher);
        editText.setText(newPin);
        editText.addTextChangedListener(pinWatcher);
    }

    /**
     * Показывает ошибку с анимацией, не блокируя ввод после её окончания
     **/
    @CallSuper
    protected void showError(@NonNull String error){
        // Delegates with shouldBlockUi false, so the keyboard is re-enabled after the animation.
        showError(error, false);
    }

    @CallSuper
    protected void showError(@NonNull String error, boolean shouldBlockUi) {
        // The error text is shown immediately, before any clearing or animation, and is not hidden
        // again in this method.
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(error);

        // Uses the configured pinNotMatchError animation, or else R.anim.shake with exit id 0,
        // which animateView reads as having no exit phase.
        Appearance.AnimationAppearanceView animation = MyDssCore.getAppearance() != null ?
                MyDssCore.getAppearance().animations.pinNotMatchError : new Appearance.AnimationAppearanceView( R.anim.shake, 0);

        // Strong password outside activation only clears the text input, without the watcher
        // firing; the PIN layout is not animated and the keyboard is left as it is.
        if (super.viewModel.credentialsType != DSSViewModelWithUser.CredentialsType.ACTIVATION_REQUIRED
                && super.viewModel.getPasswordPolicy() == Password.PasswordPolicy.Strong){

            setTextToViewWithPassWatcher(pinInput, "");
        }else{
            PinAnimationCallback callback = new PinAnimationCallback() {
                @Override
                public void onStart() {
                    // The keyboard stays disabled for the whole animation so no digits are entered
                    // while the error plays.
                    keyboard.setEnabled(false);
                }

                @Override
                public void onPhaseEnded() {}

                @Override
                public void onAllPhasesEnded() {
                    // Runs once, after the enter animation or the chained exit animation ends;
                    // passing shouldBlockUi true leaves the keyboard disabled afterwards.
                    pinLayout.clearPin();
                    keyboard.setEnabled(!shouldBlockUi);
                }
            };
            animateView(pinLayout, animation, callback);
        }
    }

    protected void animateView(final View viewForAnim, @NonNull final Appearance.AnimationAppearanceView animationAppearance,
                               @NonNull final PinAnimationCallback callback) {

        // The enter animation is always loaded; the exit animation only when its resource id is
        // non-zero, otherwise it stays null.
        Animation animationEnter = AnimationUtils.loadAnimation(requireContext(), animationAppearance.animationEnter);
        Animation animationExit = null;

        if (animationAppearance.animationExit != 0){
            animationExit = AnimationUtils.loadAnimation(requireContext(), animationAppearance.animationExit);
        }

        // The listener is set before startAnimation so that onAnimationStart, and with it
        // callback.onStart, is received.
        animationEnter.setAnimationListener(new PinAnimationListener(this, callback, animationExit, viewForAnim));
        viewForAnim.startAnimation(animationEnter);
    }

    /**
     * Запускает анимацию выхода (если она есть) после анимации входа и сообщает о фазах в {@link PinAnimationCallback}
     */
    static class PinAnimationListener implements Animation.AnimationListener {

        /**
         * Null when the appearance has no exit phase; onAnimationEnd then finishes the sequence
         * directly.
         */
        final Animation exitAnimation;

        final View view;
        final PinAnimationCallback callback;
        final DSSBasePinFragment fragment;

        PinAnimationListener(DSSBasePinFragment fragment, PinAnimationCallback callback,
                             Animation exitAnimation, View view) {

            this.fragment = fragment;
            this.callback = callback;
            this.exitAnimation = exitAnimation;
            this.view = view;
        }


        /**
         * Listens on the exit animation and ends the sequence by calling onAllPhasesEnded when it
         * completes.
         */
        static class ChainedAnimationListener implements Animation.AnimationListener {

            final PinAnimationListener listener;

            ChainedAnimationListener(PinAnimationListener listener) {
                this.listener = listener;
            }

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.callback.onAllPhasesEnded();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        }

        @Override
        public void onAnimationStart(Animation animation) {
            callback.onStart();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Callback order is onStart, then onPhaseEnded after the enter animation, then
            // onAllPhasesEnded once: either here or from ChainedAnimationListener after the exit
            // animation runs on the same view.
            callback.onPhaseEnded();

            if (exitAnimation != null) {
                exitAnimation.setAnimationListener(new ChainedAnimationListener(this));
                view.startAnimation(exitAnimation);
            } else {
                callback.onAllPhasesEnded();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    /**
     * Receives the animation phases in the order onStart, onPhaseEnded, onAllPhasesEnded.
     */
    interface PinAnimationCallback{

        void onStart();

        void onPhaseEnded();

        void onAllPhasesEnded();
    }

    /**
     * {@link android.text.TextWatcher}, который выполняет переданное действие при каждом изменении текста
     */
    protected static class PassWatcher implements TextWatcher{

        private final Runnable onTextChange;

        /**
         * @param actionOnTextChange действие, выполняемое в {@link #onTextChanged}
         */
        public PassWatcher(@NonNull Runnable actionOnTextChange){
            onTextChange = actionOnTextChange;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires for every change, including programmatic setText calls, unless the watcher was
            // detached as in setTextToViewWithPassWatcher.
            onTextChange.run();
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }
}
