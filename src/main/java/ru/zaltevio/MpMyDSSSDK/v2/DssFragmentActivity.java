package ru.zaltevio.MpMyDSSSDK.v2;

import android.view.View;

import androidx.fragment.app.Fragment;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSFragmentOnFocusListenable;

/**
 * Base activity for all DSS SDK activities that show one Fragment in the frame.
 * Encapsulates the <code>setContentView(...)</code> with appearance theme customization, and
 * <code>showFragment(...)</code> methods.
 * Overrides <code>onWindowFocusChanged(...)</code> to notify the current Fragment about that fact
 *
 * @param <VIEW_MODEL> Type of Fragment's viewModel
 */
abstract class DssFragmentActivity<VIEW_MODEL extends BaseViewModel> extends ActivityPresenter<VIEW_MODEL>
{
	@Override
	protected void onCreateDSSActivity()
	{
		// Inflated without a parent, so the theme is applied to the root before it becomes the
		// content view.
		@SuppressWarnings("InflateParams")
		View rootView = getLayoutInflater().inflate(R.layout.dsssdk_activity_single_fragment, null, false);

		Appearance appearance = MyDssCore.getAppearance();

		// Without an appearance, the layout keeps its own styling.
		if (appearance != null)
			appearance.applyTheme(rootView, appearance.views.main);

		setContentView(rootView);
	}

	/**
	 * Shows Fragment in the Activity's {@link R.id#fragment_container} view,
	 * hiding all the existing fragments there
	 *
	 * @param fragment Fragment to show
	 */
	protected void showFragment(DSSFragment<?> fragment)
	{
		showFragment(fragment, R.id.fragment_container, true);
	}

	/**
	 * Shows Fragment in the Activity's {@link R.id#fragment_container} view,
	 * NOT hiding all the existing fragments there
	 *
	 * @param fragment Fragment to show
	 */
	protected void showFragmentAboveExisting(DSSFragment<?> fragment)
	{
		// Fragments already in the container stay beneath the new one.
		showFragment(fragment, R.id.fragment_container, false);
	}

	protected Fragment getCurrentFragment()
	{
		return getCurrentFragment(R.id.fragment_container);
	}

	protected void removeCurrentFragment()
	{
		removeCurrentFragment(R.id.fragment_container);
	}

	/**
	 * Only a current fragment that implements DSSFragmentOnFocusListenable hears about focus
	 * changes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		Fragment fragment = getCurrentFragment();

		if (fragment instanceof DSSFragmentOnFocusListenable)
			((DSSFragmentOnFocusListenable) fragment).onWindowFocusChanged(hasFocus);
	}
}
