package ru.zaltevio.MpMyDSSSDK.v2;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * ActivityWithUser whose subclasses reach the view model also as model and presenter. Both are
 * set once onCreate has obtained the view model, before any state is observed.
 */
abstract class DssLateinitFragmentActivity<VIEW_MODEL extends DSSViewModelWithUser>
        extends ActivityWithUser<VIEW_MODEL> {

    protected VIEW_MODEL model;
    protected VIEW_MODEL presenter;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = presenter = viewModel;
    }
}
