/*
 * Turns view-model state codes into changes to the credentials screen. The current fragment is
 * read once before the switch, and each handled code either removes it and calls
 * onCorrectCredentialsProvided, re-asks for a fingerprint, runs checkDenyInput, or shows a new
 * DSSCredentialsFragment. Codes with no case are ignored here.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;

abstract class ActivityWithUser<VIEW_MODEL extends DSSViewModelWithUser> extends DssFragmentActivity<VIEW_MODEL> {

    @Override

    @CallSuper
    protected void onViewModelStateReceived(int state) {

        Fragment currentFragment = getCurrentFragment();

        switch (state) {
            case -12:
                // credentials accepted
                removeCurrentFragment();
                // Runs after the fragment is removed, so an override sees the credentials screen
                // already gone.
                onCorrectCredentialsProvided();
                break;
            case -13: {
                // fingerprint has to be added again
                if (currentFragment instanceof DSSCredentialsFragment) {
                    DSSCredentialsFragment credentials = (DSSCredentialsFragment) currentFragment;
                    credentials.requestFingerprintWithDetails(
                            getString(R.string.dsssdk_title_readd_fingerprint),
                            getString(R.string.dsssdk_message_readd_fingerprint),
                            getString(R.string.dsssdk_action_keep_password));
                }
                break;
            }
            case -14:
                // Acts only while the credentials fragment is on screen; otherwise this state is
                // dropped.
                if (currentFragment instanceof DSSCredentialsFragment) {
                    DSSCredentialsFragment credentials = (DSSCredentialsFragment) currentFragment;
                    credentials.checkDenyInput();
                }
                break;
            case -11:
                // replaces the password creation screen, otherwise is shown above the current fragment
                if (currentFragment instanceof DSSCreatePasswordFragment)
                    showFragment(new DSSCredentialsFragment());
                else
                    showFragmentAboveExisting(new DSSCredentialsFragment());
                break;
        }
    }


    /**
     * Hook for subclasses to continue once credentials are accepted; the default only logs a
     * warning.
     */
    protected void onCorrectCredentialsProvided() {
        Logger.warn("DSSActivityWithUser", "Default implementation of onCorrectCredentialsProvided() does nothing");
    }

}
