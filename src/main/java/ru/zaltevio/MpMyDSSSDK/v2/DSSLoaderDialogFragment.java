/*
 * Provides a loading dialog with two presentations: a full loader made of a layout, description
 * text and progress bar, or a lone plain progress bar. It overrides DssDialogFragment hooks to
 * inflate the mapper's loader layout and look up four views. It resets those views to defaults,
 * then picks one presentation from the appearance's plain-progress-bar setting. getAnimations
 * supplies the window animation style.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class DSSLoaderDialogFragment extends DssDialogFragment<BaseViewModel> {

    private ConstraintLayout loaderLayout;
    private ProgressBar plainProgressBar;
    private TextView descriptionView;
    private ProgressBar progressBar;

    @Override
    protected View getRootView(LayoutInflater inflater) {
        // The layout is inflated with no parent, so its root takes no layout params from a
        // container.
        return inflater.inflate(layoutMapper.getDialogs().getLoaderDialogLayoutId(), null);
    }

    @Override
    protected boolean mapViews() {
        // Mapping fails, returning false, either when a custom layout gives one of these ids
        // another view class or when isMappingAllSdkViews rejects the result.
        try {
            loaderLayout = rootView.findViewById(R.id.dsssdk_loader_layout);
            plainProgressBar = rootView.findViewById(R.id.dsssdk_plain_loader_progress_bar);
            descriptionView = rootView.findViewById(R.id.dsssdk_loader_description);
            progressBar = rootView.findViewById(R.id.dsssdk_loader_progress_bar);
        } catch (ClassCastException e) {
            Logger.error("DSSLoaderDialogFragment", "Error custom mapping view", e);
            return false;
        }
        return isMappingAllSdkViews(loaderLayout, plainProgressBar, descriptionView, progressBar);
    }

    @Override
    protected void initializeViews() {
        Appearance appearance = MyDssCore.getAppearance();
        // There are four cases: default or custom layout, each with plain or full loader. Custom
        // layouts only get their visibility toggled and are never themed.
        if (!layoutMapper.isCustomLayout()) {
            // The plain bar is used only when an appearance exists and asks for it; with no
            // appearance the full loader is shown.
            if ((appearance != null) && appearance.isPlainProgressBarUsed()) {
                Logger.debug("DSSLoaderDialogFragment", "Showing plain loader, used appearance");
                // Only the plain case themes the root view with the loader style; the full case
                // themes the inner layout as a modal instead.
                appearance.applyTheme(rootView, appearance.views.loader);
                loaderLayout.setVisibility(View.GONE);
                plainProgressBar.setVisibility(View.VISIBLE);
                appearance.applyTheme(plainProgressBar, appearance.views.progressBar);
            } else {
                Logger.debug("DSSLoaderDialogFragment", "Showing full loader, used appearance");
                loaderLayout.setVisibility(View.VISIBLE);
                plainProgressBar.setVisibility(View.GONE);
                if (appearance != null) {
                    appearance.applyTheme(loaderLayout, appearance.views.modal);
                    appearance.applyTheme(descriptionView, appearance.labels.subtitle);
                    appearance.applyTheme(progressBar, appearance.views.progressBar);
                }
            }
        } else {
            if ((appearance != null) && appearance.isPlainProgressBarUsed()) {
                Logger.debug("DSSLoaderDialogFragment", "Showing plain loader, used custom layout");
                loaderLayout.setVisibility(View.GONE);
                plainProgressBar.setVisibility(View.VISIBLE);
            } else {
                Logger.debug("DSSLoaderDialogFragment", "Showing full loader, used custom layout");
                loaderLayout.setVisibility(View.VISIBLE);
                plainProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // After a reset both loaders are hidden, with the description back to the default loading
        // text. Neither loader shows until initializeViews chooses one.
        loaderLayout.setVisibility(View.GONE);
        descriptionView.setText(R.string.dsssdk_label_loading);
        descriptionView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        plainProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected int getAnimations() {
        Appearance appearance = MyDssCore.getAppearance();
        // Zero means none configured, so the dialog keeps its style's window animations. A
        // configured value of -1 counts as unset and becomes 0; any other style id passes through
        // unchanged.
        int cascadingFadeAnim = 0;
        if (appearance != null) {
            cascadingFadeAnim = appearance.animations.loader.windowAnimations != -1 ?
                    appearance.animations.loader.windowAnimations : 0;
        }
        return cascadingFadeAnim;
    }
}
