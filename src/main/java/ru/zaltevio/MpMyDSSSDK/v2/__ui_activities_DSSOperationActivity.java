/*
 * Hosts the operation and document screens, driven by the state numbers that DSSOperationViewModel
 * publishes. Each state either swaps, stacks or removes fragments, shares the current file, or
 * marks the shown document as corrupt. Once credentials are confirmed, the activity processes the
 * operation or signs the documents. The back button depends on the current state.
 * showOperationInfo adds the captions fragment on request.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

public final class __ui_activities_DSSOperationActivity extends DssNfcActivity<DSSOperationViewModel> {

    @NonNull
    @Override
    protected Class<DSSOperationViewModel> getViewModelClass() {
        return DSSOperationViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int newState) {
        super.onViewModelStateReceived(newState);
        // State 1 shows the operation, 2 replaces it with a document, 3 stacks a document above
        // the current fragment, 4 removes the top fragment, 5 shares a file and 6 flags a corrupt
        // document. Other values do nothing here beyond the base handling.
        switch (newState) {
            case 1:
                showFragment(new DSSOperationFragment());
                break;
            case 2:
                showFragment(new DSSDocumentFragment());
                break;
            case 3:
                showFragmentAboveExisting(new DSSDocumentFragment());
                break;
            case 4:
                removeCurrentFragment();
                break;
            case 5:
                // The authority is the app's package name plus ".dsssdk.file.provider", which must
                // match a FileProvider declared for the app. getUriForFile throws
                // IllegalArgumentException for a file outside that provider's configured paths.
                Uri fileUri = FileProvider.getUriForFile(this,
                        this.getPackageName() + ".dsssdk.file.provider",
                        viewModel.getFile());
                Intent fileIntent = new Intent();
                fileIntent.setAction(Intent.ACTION_SEND);
                fileIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                fileIntent.setType("*/*");
                // The read-URI grant lets the receiving app open the content URI; the chooser
                // title is the current document's documentInfo.
                fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(fileIntent, viewModel.getCurrentDocument().documentInfo));
                break;
            case 6:
                Fragment currentFragment = getCurrentFragment();
                // The corrupt flag is applied only when the top fragment is a document fragment;
                // otherwise the state is ignored.
                if (currentFragment instanceof DSSDocumentFragment) {
                    ((DSSDocumentFragment) currentFragment)
                            .setCorruptDocState();
                }
                break;
        }
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        // The same credential step serves both flows: processing a shown operation, or signing
        // documents otherwise.
        if (viewModel.isShowingOperation()) {
            viewModel.process();
        } else {
            viewModel.signDocuments();
        }
    }

    @Override
    public void onBackPressed() {
        // In state 3, back closes the document. In state 5 with an operation shown, the activity
        // closes only when the operation has exactly one document, snippets are skipped and that
        // document has a raw or printable view. For example, one printable document with snippets
        // skipped leaves the activity, while two documents call closeDocument.
        if (viewModel.getStateValue() == 3) {
            viewModel.closeDocument();
        } else if (viewModel.getStateValue() == 5) {
            if (viewModel.isShowingOperation()) {
                if ((viewModel.getOperation().getDocuments().length == 1) && viewModel.isSkippingSnippet()) {
                    if (viewModel.getOperation().getDocuments()[0].isRawViewAvailable ||
                            viewModel.getOperation().getDocuments()[0].isPrintableViewAvailable) {
                        super.onBackPressed();
                    } else viewModel.closeDocument();
                } else {
                    viewModel.closeDocument();
                }
            } else super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The fragment is added by tag without a container. commitAllowingStateLoss lets this run
     * after state is saved, at the cost of the transaction being lost if the activity is then
     * restored.
     */
    void showOperationInfo() {
        DSSOperationInfoFragment fragment =
                new DSSOperationInfoFragment(viewModel.getCaptionList());
        fragmentManager.beginTransaction()
                .add(fragment, "fragment_operation_info_tag")
                .commitAllowingStateLoss();
    }
}
