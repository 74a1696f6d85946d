/*
 * Builds the full-screen dialog used by SDK screens. onCreateDialog first gets the view model from
 * the activity scope, keyed by the host's view model class, so the dialog and its host activity
 * share one instance. It then asks the subclass for the root view, checks the mapping with
 * mapViews, resets the SDK views to defaults and runs initializeViews. Last, it styles the window
 * from the current Appearance: bar colors, background, size and animations. Cancellation is passed
 * on to a listener set with setListener, and the host activity must be an ActivityPresenter.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

/**
 * Base DSS SDK dialog fragment.
 * It encapsulates:
 *  - OnCancel and cancel
 *  - View map
 *  - Safe dismiss
 *  - Dialog creation (customization)
 * @param <VIEW_MODEL> Dialog's view model data type
 */
abstract class DssDialogFragment<VIEW_MODEL extends BaseViewModel> extends DialogFragment
{
	private final static String DIALOG_TAG = "DSSDialogFragment";

	/**
	 * Assigned only in onCreateDialog, so it stays null until the dialog has been created.
	 */
	VIEW_MODEL viewModel;
	protected View rootView;

	/**
	 * Optional and set with setListener; while it is null, cancellation is handled by
	 * DialogFragment alone.
	 */
	private DialogInterface listener;

	/**
	 * Read when the instance is built; isCustomLayout() decides whether the Appearance background
	 * colors may be applied.
	 */
	protected LayoutMapper layoutMapper = MyDss.getLayoutsMapper();

	@Override
	public void onCancel(@NonNull DialogInterface dialog)
	{
		// The base DialogFragment handling runs first, and only then is the external listener
		// told.
		super.onCancel(dialog);

		if (listener != null)
			listener.cancel();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Appearance appearance = MyDssCore.getAppearance();
		Dialog dialog = new Dialog(getActivity(), R.style.dsssdk_DialogFragment);

		// getHostActivity() casts getActivity() to ActivityPresenter, so a host of any other type
		// throws ClassCastException here.
		this.viewModel = new ViewModelProvider(requireActivity()).get(getHostActivity().getViewModelClass());

		rootView = getRootView(getHostActivity().getLayoutInflater());

		// If mapping fails, the dialog is returned with no content view and no window styling, and
		// the reset and initialize steps are skipped.
		if (!mapViews())
		{
			Logger.error(DIALOG_TAG, "Error custom mapping view");
			return dialog;
		}

		// Defaults are reset before initializeViews() so the subclass's own setup is applied on
		// top of them and is not overwritten.
		resetSdkViewsToDefaultParams();

		initializeViews();

		// Android requires requestWindowFeature to be called before setContentView, so this order
		// must be kept.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rootView);

		Window window = dialog.getWindow();

		if (window != null)
		{
			Logger.debug(DIALOG_TAG, "Setting up dialog layout");

			// Any failure while styling is only logged, so the dialog is still returned with
			// whatever was applied before the exception.
			try
			{
				applyBarColors(window, appearance);

				// Example: a DSSLoaderDialogFragment with plainProgressBarUsed gets the main
				// background color. Otherwise a nonzero dialogs color is used, and if there is
				// none the background is transparent. A custom layout or a null Appearance always
				// gets the transparent background.
				if (appearance != null && !layoutMapper.isCustomLayout())
				{
					if (this instanceof DSSLoaderDialogFragment && appearance.plainProgressBarUsed)
					{
						window.setBackgroundDrawableResource(appearance.views.main.backgroundColor);
					}
					else if (appearance.views.dialogs.backgroundColor != 0)
						window.setBackgroundDrawableResource(appearance.views.dialogs.backgroundColor);
					else
					{
						window.setBackgroundDrawableResource(R.color.dsssdk_colorDialogTransparent);
					}
				}
				else
					window.setBackgroundDrawableResource(R.color.dsssdk_colorDialogTransparent);

				// Stretches the window to the whole screen in both directions.
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				// 0 (none configured) keeps the dialog style's own window animations.
				if (getAnimations() != 0)
					window.setWindowAnimations(getAnimations());
			}
			catch (Exception ex)
			{
				Logger.error(DIALOG_TAG, "Caught exception trying to customize dialog window", ex);
			}
		}

		return dialog;
	}

	/**
	 * Uses the base bar colors only for the plain loader and the dialog-specific colors for every
	 * other dialog. A color resource of 0 skips that bar completely, including its icon
	 * appearance.
	 */
	private void applyBarColors(@Nullable Window w, @Nullable Appearance appearance)
	{
		if (w == null)
		{
			Logger.warn(DIALOG_TAG, "Window is null, cannot customize colors for bars");
			return;
		}

		if (appearance == null)
		{
			Logger.warn(DIALOG_TAG, "Appearance is null, cannot customize colors for bars");
			return;
		}

		@ColorRes final int statusBarColor, navigationBarColor;
		final boolean lightStatusBarIcons, lightNavigationBarIcons;

		// Set colors for status and navigation bar
		if (this instanceof DSSLoaderDialogFragment && appearance.plainProgressBarUsed)
		{
			// Use usual colors
			Logger.debug(DIALOG_TAG, "Plain loader is used, status and navigation bars will be painted in usual colors");

			statusBarColor = appearance.baseAppearance.statusBarColor;
			navigationBarColor = appearance.baseAppearance.navigationBarColor;
			lightStatusBarIcons = appearance.baseAppearance.isLightStatusBar;
			lightNavigationBarIcons = appearance.baseAppearance.isLightNavigationBar;
		}
		else
		{
			statusBarColor = appearance.baseAppearance.statusBarColorForDialogs;
			navigationBarColor = appearance.baseAppearance.navigationBarColorForDialogs;
			lightStatusBarIcons = appearance.baseAppearance.isLightStatusBarForDialogs;
			lightNavigationBarIcons = appearance.baseAppearance.isLightNavigationBarForDialogs;
		}

		try
		{
			// Bar colors set on the window only take effect while it draws the system bar
			// backgrounds, so this flag is added first.
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			if (navigationBarColor != 0)
			{
				w.setNavigationBarColor(ResourcesCompat.getColor(getResources(), navigationBarColor, null));

				final int version = Build.VERSION.SDK_INT;

				// On API 30 and above the mask limits the change to the light-navigation bit, and
				// a value of 0 clears it.
				if (version >= Build.VERSION_CODES.R)
				{
					WindowInsetsController controller = w.getInsetsController();
					controller.setSystemBarsAppearance(lightNavigationBarIcons ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
				}
				else
				{
					View v = w.getDecorView();

					// SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists from API 26, so below that only
					// the color changes and the icon style is left as it was.
					if (v != null && version >= Build.VERSION_CODES.O)
					{
						// Reads the current flags and sets or clears just one bit, so the other
						// system UI flags are kept.
						int flags = v.getWindowSystemUiVisibility();

						if (lightNavigationBarIcons)
							v.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
						else
							v.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
					}
				}
			}

			if (statusBarColor != 0)
			{
				w.setStatusBarColor(ResourcesCompat.getColor(getResources(), statusBarColor, null));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				{
					WindowInsetsController controller = w.getInsetsController();
					controller.setSystemBarsAppearance(lightStatusBarIcons ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
				}
				else
				{
					View v = w.getDecorView();

					if (v != null)
					{
						int flags = v.getWindowSystemUiVisibility();

						if (lightStatusBarIcons)
							v.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
						else
							v.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Logger.error(DIALOG_TAG, "Caught exception trying to customize dialog window", ex);
		}
	}

	protected abstract View getRootView(LayoutInflater inflater);

	protected abstract boolean mapViews();

	/**
	 * Returns false at the first null view and logs the resource name of each view found before
	 * it. Called with no arguments, it returns true.
	 */
	protected boolean isMappingAllSdkViews(View... viewsToCheck)
	{
		for (View v : viewsToCheck)
		{
			if (v != null)
				Logger.debug(DIALOG_TAG, "Mapping view ok: " + getResources().getResourceName(v.getId()));
			else
			{
				Logger.error(DIALOG_TAG, "Error custom mapping view: view not found");
				return false;
			}
		}

		return true;
	}

	/**
	 * A no-op hook that subclasses override to fill the mapped views.
	 */
	protected void initializeViews()
	{
		Logger.info(DIALOG_TAG, "Default implementation of initializeViews() - nothing is done");
	}

	protected abstract void resetSdkViewsToDefaultParams();

	/**
	 * Returns 0 when there is no Appearance or when the configured value is -1. The 0 result lets
	 * onCreateDialog keep the style's own animations.
	 */
	@StyleRes
	protected int getAnimations()
	{
		Appearance appearance = MyDssCore.getAppearance();

		if (appearance != null)
		{
			int resId = appearance.animations.dialogs.windowAnimations;

			if (resId != -1)
				return resId;
		}

		return 0;
	}

	protected void setListener(DialogInterface listener)
	{
		this.listener = listener;
	}

	/**
	 * The generic type is erased at runtime, so only the ActivityPresenter type itself is checked
	 * by the cast.
	 */
	@SuppressWarnings("unchecked")
	protected ActivityPresenter<VIEW_MODEL> getHostActivity()
	{
		return (ActivityPresenter<VIEW_MODEL>) getActivity();
	}

	/**
	 * Safely dismisses the dialog
	 */
	protected void tryDismiss()
	{
		Logger.debug(DIALOG_TAG, "tryDismiss()");

		try
		{
			dismiss();
		}
		catch (Exception ex)
		{
			Logger.error(DIALOG_TAG, "Exception caught dismissing the dialog", ex);
		}
	}
}
