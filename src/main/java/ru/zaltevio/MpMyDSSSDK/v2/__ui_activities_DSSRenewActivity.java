package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

/**
 * Confirmed credentials renew the user; this class adds no state handling.
 */
public class __ui_activities_DSSRenewActivity extends ActivityWithUser<__ui_viewmodels_DSSRenewViewModel> {

    @NonNull
    @Override
    protected Class<__ui_viewmodels_DSSRenewViewModel> getViewModelClass() {
        return __ui_viewmodels_DSSRenewViewModel.class;
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        getViewModel().renewUser();
    }
}
