/*
 * Shows the NFC reader screen and switches it between a waiting-for-card state and a reading
 * state. The base fragment's hooks inflate the layout, map the views, set up the toolbar and apply
 * theming. After that, callers drive the screen through setReadState. Only the toolbar and
 * progress bar are required; the icon and label may be missing from a custom layout, so every use
 * of them is null-checked.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

public final class DSSNfcReaderFragment extends DSSFragment<NfcModel> {

	private Toolbar toolbar;
	private AppCompatImageView icon;
	private TextView label;
	private ProgressBar progressBar;

	
	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container) {
		// The layout id comes from the layout mapper, so a host app can supply its own layout;
		// attachToRoot is false.
		return inflater.inflate(layoutMapper.getFragments().getNfcReaderLayoutId(), container, false);
	}

	@Override
	protected DSSError mapViews() {
		// The generic findViewById casts to the field type, so a custom layout that uses another
		// view class under one of these ids throws ClassCastException, and this is reported as an
		// error instead of crashing.
		try {
			toolbar = rootView.findViewById(R.id.dsssdk_toolbar);
			icon = rootView.findViewById(R.id.dsssdk_icon_nfc);
			label = rootView.findViewById(R.id.dsssdk_label_nfc);
			progressBar = rootView.findViewById(R.id.dsssdk_loader_progress_bar);
		} catch (ClassCastException e) {
			Logger.error("DSSNfcReaderFragment", "Error custom mapping view", e);
			return new DSSError(41);
		}
		// Only the toolbar and progress bar are passed to the mapping check, which leaves the icon
		// and label optional.
		return checkMappingAllSdkViews(toolbar, progressBar);
	}

	@Override
	protected void initializeViews() {
		toolbar.setTitle("");
		toolbar.setNavigationIcon(R.drawable.dsssdk_icon_back);
		toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());
		// Hide the soft keyboard once the toolbar has been laid out
		toolbar.post(() -> {
			// getView() may already be null and requireActivity() throws if the fragment was
			// detached before the posted runnable ran; both cases are only logged.
			try {
				// The window token of the topmost view identifies the window whose keyboard should
				// close.
				View decorView = getView().getRootView();
				if(null != decorView) {
					InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
				}
			} catch (IllegalStateException | NullPointerException e) {
				Logger.error("DSSNfcReaderFragment", "Soft keyboard not hide", e);
			}
		});
	}

	@Override
	protected void resetSdkViewsToDefaultParams() {
		toolbar.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	protected void setAppearance(@NonNull Appearance appearance) {
		appearance.applyTheme(toolbar);
		if(null != label) {
			appearance.applyTheme(label, appearance.labels.h2);
		}
		appearance.applyTheme(progressBar, appearance.views.progressBar);
		if(null != icon) {
			appearance.applyTheme(icon, appearance.images.nfcConnect);
		}
	}

	@Override
	protected int getEnterAnimation() {
		if (null != MyDssCore.getAppearance()) {
			return MyDssCore.getAppearance().animations.defaultFragment.animationEnter;
		} else {
			return super.getEnterAnimation();
		}
	}

	@Override
	protected int getExitAnimation() {
		if (null != MyDssCore.getAppearance()) {
			return MyDssCore.getAppearance().animations.defaultFragment.animationExit;
		} else {
			return super.getExitAnimation();
		}
	}

	/**
	 * True shows the progress bar, the reading label and the nfcRead image; false hides the
	 * progress bar and restores the scan instruction and the nfcConnect image. Theming is
	 * reapplied only when an appearance is configured, and the progress bar is themed again on
	 * becoming visible.
	 */
	public void setReadState(boolean isReadState) {
		if (isReadState) {
			progressBar.setVisibility(View.VISIBLE);
			if(null != label) {
				label.setText(R.string.dsssdk_label_read_nfc);
			}
			if (null != MyDssCore.getAppearance()) {
				Appearance appearance = MyDssCore.getAppearance();
				appearance.applyTheme(progressBar, appearance.views.progressBar);
				if(null != icon) {
					appearance.applyTheme(icon, appearance.images.nfcRead);
				}
			}
		} else {
			progressBar.setVisibility(View.GONE);
			if(null != label) {
				label.setText(R.string.dsssdk_label_scan_instruction);
			}
			if (null != MyDssCore.getAppearance()) {
				Appearance appearance = MyDssCore.getAppearance();
				if(null != icon) {
					appearance.applyTheme(icon, appearance.images.nfcConnect);
				}
			}
		}
	}
}
