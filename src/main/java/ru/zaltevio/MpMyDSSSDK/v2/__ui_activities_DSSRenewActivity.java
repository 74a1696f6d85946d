/*
 * Renews the current user once the base activity reports correct credentials, by calling renewUser
 * on its DSSRenewViewModel.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

public class __ui_activities_DSSRenewActivity extends ActivityWithUser<DSSRenewViewModel> {

    @NonNull
    @Override
    protected Class<DSSRenewViewModel> getViewModelClass() {
        return DSSRenewViewModel.class;
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        getViewModel().renewUser();
    }
}
