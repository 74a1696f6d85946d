package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.AnimRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSFragmentOnFocusListenable;

abstract class DSSFragment<VIEW_MODEL extends BaseViewModel>
        extends Fragment implements DSSFragmentOnFocusListenable {

    protected View rootView;
    protected LayoutMapper layoutMapper = MyDss.getLayoutsMapper();
    protected VIEW_MODEL viewModel;

    private boolean fingerprintDismissed = false;
    private BiometricPrompt biometricPrompt;

    /**
     * Logs the concrete subclass name, because every fragment shares this constructor.
     */
    public DSSFragment(){
        Logger.verbose("DSSFragment", " -- " + getClass().getSimpleName() + "()");
    }

    //override it for fragment inflate
    protected abstract View getRootView(LayoutInflater inflater, ViewGroup container);

    //override it to bind views and setup some things
    protected abstract DSSError mapViews();

    /**
     * Stops at the first null view and returns error 42. Type 0 is returned only when every view
     * was found.
     */
    protected DSSError checkMappingAllSdkViews(View... views) {
        for (View v : views) {
            if (v == null) {
                Logger.error("DSSFragment", "Error custom mapping view: view not found");
                return new DSSError(42);
            }

            Logger.debug("DSSFragment", "Mapping view ok: " + getResources().getResourceName(v.getId()));
        }
        return new DSSError(0);
    }

    //override it for initialisations of views
    protected void initializeViews() {
        Logger.warn("DSSFragment", "Default implementation of initialiseViews() does nothing");
    }

    //override it to reset all sdk views to default params
    protected abstract void resetSdkViewsToDefaultParams();

    //override it to set appearance, you can load appearance by "MyDssCore.getAppearance()"
    protected abstract void setAppearance(@NonNull Appearance appearance);

    @AnimRes
    protected int getEnterAnimation() {
        return R.anim.nothing;
    }

    @AnimRes
    protected int getExitAnimation() {
        return R.anim.nothing;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.verbose("DSSFragment", " -- onAttach()");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose("DSSFragment", " -- onCreate()");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.verbose("DSSFragment", " -- onCreateView()");
        return getRootView(inflater, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.verbose("DSSFragment", " -- onViewCreated()");
        rootView = view;
        // A clickable root consumes touches, so they do not fall through to views underneath this
        // fragment.
        rootView.setClickable(true);
        rootView.setFocusable(true);
        //Get viewModel of the ViewModel class specified by the host Activity
        viewModel = new ViewModelProvider(requireActivity()).get(getHostActivity().getViewModelClass());

        // mapViews reads rootView and initializeViews reads viewModel, so both are set first.
        // Setup and theming run only when mapping returns type 0; any other result closes with
        // that error.
        DSSError mappingError = mapViews(); //map default and custom views
        if (mappingError.getType() == 0) {
            resetSdkViewsToDefaultParams(); //set SDK views to default
            initializeViews(); //initialize SDK views
            Appearance appearance = MyDssCore.getAppearance();
            // The appearance is applied only to SDK layouts. With custom layouts, styling is left
            // to those layouts.
            if (appearance != null && !layoutMapper.isCustomLayout()) {
                appearance.applyTheme(rootView, appearance.views.main); //apply appearance
                setAppearance(appearance); //apply appearance for sdk views
            }
        } else {
            viewModel.closeWithError(mappingError); //return to Activity with error
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.verbose("DSSFragment", " -- onStart()");
        // Without the coordinator instance the flow cannot continue, so the hosting activity is
        // finished.
        if (ExternalCertificatesCoordinator.instance == null) {
            Logger.error("DSSFragment", "Coordinator instance is lost");
            requireActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.verbose("DSSFragment", " -- onResume()");
    }

    @Override
    public void onPause() {
        Logger.verbose("DSSFragment", " -- onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.verbose("DSSFragment", " -- onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Logger.verbose("DSSFragment", " -- onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.verbose("DSSFragment", " -- onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Logger.verbose("DSSFragment", " -- onDetach()");
        super.onDetach();
    }

    protected void requireFingerprint(@NonNull String title, @NonNull String description,
                                      @NonNull String cancelTitle, @NonNull BiometricPrompt.CryptoObject crypto,
                                      @NonNull FingerprintCallback callback) {
        CryptoManager cryptoManager = CryptoManager.getInstance();
        // Without fingerprint support the callback gets an error, and no prompt is built.
        if (!cryptoManager.isBiometricAvailable()) {
            callback.onError(getString(R.string.dsssdk_error_fingerprint_not_supported));
            return;
        }
        // BIOMETRIC_STRONG is required for authenticating with a CryptoObject. A negative button
        // text is required when device credentials are not allowed.
        BiometricPrompt.PromptInfo info = new BiometricPrompt
                .PromptInfo.Builder()
                .setTitle(title)
                .setDescription(description)
                .setNegativeButtonText(cancelTitle)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
        // A new prompt has produced no result yet.
        fingerprintDismissed = false;
        biometricPrompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(getHostActivity()),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        // Set on both error and success, so a later focus change does not cancel a
                        // prompt that has already ended.
                        fingerprintDismissed = true;
                        Logger.warn("DSSFragment", "Biometric auth came to error: code = "
                                + errorCode + "; error = " + errString);
                        // User, system and negative-button cancels go to onCancelled. Every other
                        // code goes to onError with the platform message.
                        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.ERROR_CANCELED
                                || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            Logger.info("DSSFragment", "User cancelled submitting fingerprint");
                            callback.onCancelled(errorCode);
                        } else {
                            callback.onError(errString.toString());
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        fingerprintDismissed = true;
                        // A success without a crypto object is reported as an error, since callers
                        // expect the unlocked crypto object.
                        if (result.getCryptoObject() == null) {
                            callback.onError(getString(R.string.dsssdk_error_fingerprint_no_crypto_object));
                        } else {
                            callback.onSuccess(result.getCryptoObject());
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A rejected finger keeps the prompt open for another try, so no callback
                        // fires here.
                        Logger.warn("DSSFragment", "Authentication with provided fingerprint failed");
                    }
                });
        biometricPrompt.authenticate(info, crypto);
    }

    /**
     * The same prompt, using the SDK's fixed title, message and decline text.
     */
    protected void suggestUsingFingerprint(@NonNull BiometricPrompt.CryptoObject crypto,
                                           @NonNull FingerprintCallback callback) {
        requireFingerprint(getString(R.string.dsssdk_title_use_fingerprint),
                getString(R.string.dsssdk_message_use_fingerprint),
                getString(R.string.dsssdk_action_no_thanks),
                crypto,
                callback);
    }

    /**
     * Returns null when the activity does not implement ActivityPresenter. It also returns null
     * when getActivity() is null because the fragment is detached.
     */
    public ActivityPresenter<VIEW_MODEL> getHostActivity() {
        try {
            return (ActivityPresenter<VIEW_MODEL>) getActivity();
        } catch (ClassCastException e) {
            Logger.error("DSSFragment", "Caught exception casting Activity to __ui_activities_DSSActivity<?, VIEW_MODEL>", e);
            return null;
        }
    }

    protected VIEW_MODEL getViewModel() {
        return viewModel;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // If the window regains focus while the prompt has produced no result, the prompt is
        // cancelled.
        if (hasFocus && biometricPrompt != null && !fingerprintDismissed) {
            Logger.warn("DSSFragment", "User had cancelled fingerprint dialog before it was shown");
            biometricPrompt.cancelAuthentication();
        }
    }

    protected interface FingerprintCallback {
        void onSuccess(@NonNull BiometricPrompt.CryptoObject crypto);
        void onError(@NonNull String error);
        void onCancelled(int errorCodeDueToBiometricApi);
    }
}
