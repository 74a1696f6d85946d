package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSCertificatesNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;

public final class DSSDocumentFragment
        extends DSSFragment<DSSOperationViewModel> {

    //bind
    private Toolbar toolbar;
    private AppCompatImageView questionIcon;
    private ProgressBar progressBar;
    private View buttonsLayout;
    private __ui_views_pinchRecycler pagesRecyclerView;
    private AppCompatTextView confirmButton;
    private AppCompatTextView declineButton;
    private TextView corruptFileTitle;

    private PDFPagesAdapter pagesAdapter;

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(layoutMapper.getFragments()
                .getDocumentFragmentLayoutId(), container, false);
    }

    @Override
    protected DSSError mapViews() {
        try {
            toolbar = rootView.findViewById(R.id.dsssdk_toolbar);
            questionIcon = rootView.findViewById(R.id.dsssdk_icon_question);
            progressBar = rootView.findViewById(R.id.dsssdk_document_progress_bar);
            buttonsLayout = rootView.findViewById(R.id.dsssdk_buttons_layout);
            pagesRecyclerView = rootView.findViewById(R.id.dsssdk_recycler_view_pages);
            corruptFileTitle = rootView.findViewById(R.id.dsssdk_title_corrupt_file);
            confirmButton = rootView.findViewById(R.id.dsssdk_button_confirm_operation);
            declineButton = rootView.findViewById(R.id.dsssdk_button_decline_operation);
        } catch (ClassCastException e) {
            Logger.error("DSSDocumentFragment", "Error custom mapping view", e);
            return new DSSError(41);
        }

        return checkMappingAllSdkViews(toolbar, questionIcon, progressBar, buttonsLayout,
                pagesRecyclerView, corruptFileTitle, confirmButton, declineButton);
    }

    @Override
    protected void initializeViews() {
        // The buttons stay hidden until applyState picks the set for the current state.
        confirmButton.setVisibility(View.GONE);
        declineButton.setVisibility(View.GONE);
        corruptFileTitle.setVisibility(View.GONE);
        corruptFileTitle.setText(R.string.dsssdk_error_rendering_pdf);

        // With checking on, the screen is built only after the certificate list arrives. A list
        // error closes the operation instead.
        if (viewModel.getCheckCertificate()) {
            DSSCertificatesManager
                    .listCertificates(viewModel.user, new DSSCertificatesNetworkCallback() {
                        @Override
                        public void success(@NonNull DSSCertificate[] certificates) {
                            // The certificate list can arrive after the fragment has left its
                            // activity, and its views must not be touched then.
                            if (!isAdded()) return;
                            applyState(certificates);
                        }

                        @Override
                        public void error(@NonNull DSSNetworkError error) {
                            viewModel.closeWithError(error);
                        }
                    });
        } else {
            applyState(null);
        }
    }

    private void applyState(DSSCertificate[] certificates) {
        if (viewModel.getStateValue() == 3) {
            // Falls back to the generic title when the document name is null or empty.
            if (viewModel.getCurrentDocument().documentInfo != null && !viewModel.getCurrentDocument().documentInfo.isEmpty()) {
                toolbar.setTitle(viewModel.getCurrentDocument().documentInfo);
            } else {
                toolbar.setTitle(R.string.dsssdk_title_view_operation);
            }

            questionIcon.setVisibility(View.GONE);

            // In state 3 the sign button is offered only when the operation is not just being
            // shown.
            if (viewModel.isShowingOperation()) {
                buttonsLayout.setVisibility(View.GONE);
            } else {
                buttonsLayout.setVisibility(View.VISIBLE);
                confirmButton.setText(R.string.dsssdk_action_sign);
                confirmButton.setOnClickListener(v -> viewModel.signDocuments());
                declineButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.VISIBLE);
            }
        } else if (viewModel.getStateValue() == 2) {
            String certificateId = viewModel.getOperation().certificateId;

            toolbar.setTitle(null);
            questionIcon.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.VISIBLE);
            confirmButton.setText(R.string.dsssdk_action_confirm_operation);
            declineButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setOnClickListener(v -> viewModel.confirmOperation());
            declineButton.setOnClickListener(v -> viewModel.declineOperation());

            if (!viewModel.getCaptionList().isEmpty()) {
                questionIcon.setVisibility(View.VISIBLE);
                questionIcon.setOnClickListener(v ->
                        ((__ui_activities_DSSOperationActivity) getHostActivity()).showOperationInfo());
            } else {
                questionIcon.setVisibility(View.GONE);
            }

            // certificates is null when checking is off. The short-circuit keeps it from reaching
            // isProblemCertificate in that case.
            if (viewModel.getCheckCertificate()
                    && viewModel.isProblemCertificate(certificateId, certificates)) {
                confirmButton.setEnabled(false);
            }
        } else {
            // Any other state ends here. No page download starts and no observer is registered.
            Logger.info("DSSDocumentFragment", "State not for this fragment, waiting for resolve next state");
            return;
        }
        toolbar.setNavigationIcon(R.drawable.dsssdk_icon_back);
        toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());
        progressBar.setVisibility(View.VISIBLE);
        pagesRecyclerView.setVisibility(View.GONE);
        // Cleared so that the first positive page count builds a fresh adapter.
        pagesAdapter = null;

        viewModel.downloadPage(0); //loads first page

        // Bound to the view lifecycle, so updates stop once this view is destroyed. Counts that
        // are null or zero are ignored.
        viewModel.getDownloadedPagesCountForCurrentDocument().observe(getViewLifecycleOwner(), downloadedPages -> {
            if (downloadedPages == null || downloadedPages <= 0) {
                return;
            }

            Logger.info("DSSDocumentFragment", "Ready to show " + downloadedPages + " pages");

            // The first positive count builds the list. The adapter reads the count itself, so no
            // notify call is needed on this path.
            if (pagesAdapter == null) { //Init RecyclerView.Adapter
                progressBar.setVisibility(View.GONE);
                pagesRecyclerView.setVisibility(View.VISIBLE);
                pagesRecyclerView.setLayoutManager(new SafeLayoutManager(getHostActivity()));
                pagesRecyclerView.setHasFixedSize(false);

                RecyclerView.ItemAnimator animator = pagesRecyclerView.getItemAnimator();
                // Change animations are off, so a placeholder turning into its page is rebound in
                // place without a cross-fade.
                if (animator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
                }

                pagesAdapter = new PDFPagesAdapter();
                pagesRecyclerView.setAdapter(pagesAdapter);
            } else { //Inform RecyclerView.Adapter that changes in its data set occurred
                // The row at downloadedPages - 1 was the placeholder and now has data, so it is
                // rebound. Example: the count going from 3 to 4 rebinds row 3 and, if the document
                // has more than 4 pages, inserts a new placeholder at row 4.
                pagesAdapter.notifyItemChanged(downloadedPages - 1);
                if (viewModel.getCurrentDocument() == null) {
                    Logger.debug("DSSDocumentFragment", "CurrentDocument is null");
                    return;
                }
                if (downloadedPages < viewModel.getTotalPageCountForCurrentDocument()) {
                    pagesAdapter.notifyItemInserted(downloadedPages);
                }
            }
        });
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        toolbar.setVisibility(View.VISIBLE);
        pagesRecyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        declineButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        appearance.applyTheme(toolbar);
        appearance.applyTheme(questionIcon, appearance.images.operationInfoIcon);
        appearance.applyTheme(progressBar, appearance.views.progressBar);
        appearance.applyTheme(confirmButton, appearance.buttons.primary);
        appearance.applyTheme(declineButton, appearance.buttons.secondary);
    }

    @Override
    protected int getEnterAnimation() {
        // Appearance animations take precedence. Without an appearance, the base class default is
        // used.
        if (MyDssCore.getAppearance() != null) {
            return MyDssCore.getAppearance().animations.documentFragment.animationEnter;
        }
        return super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        if (MyDssCore.getAppearance() != null) {
            return MyDssCore.getAppearance().animations.documentFragment.animationExit;
        }
        return super.getExitAnimation();
    }

    /**
     * Replaces both the page list and the spinner with the corrupt-file message.
     */
    public void setCorruptDocState(){
        pagesRecyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        corruptFileTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Shows every downloaded page plus at most one trailing placeholder row. Binding the
     * placeholder asks the view model for that page, and the count observer then turns it into a
     * real page.
     */
    protected class PDFPagesAdapter extends RecyclerView.Adapter<PDFPageViewHolder> {

        private int lastItemCount = 0;

        @NonNull
        @Override
        public PDFPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PDFPageViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutMapper
                    .getListItems().getDocumentPageItemLayoutId(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PDFPageViewHolder holder, int position) {
            // Holders are recycled, so every bind starts from the loading look.
            holder.pageImage.setVisibility(View.INVISIBLE);
            holder.loadingIndicator.setVisibility(View.VISIBLE);

            if (viewModel.getCurrentDocument() == null) {
                Logger.debug("DSSDocumentFragment", "CurrentDocument is null");
                return;
            }

            Integer downloadedPages = viewModel.getDownloadedPagesCountForCurrentDocument().getValue();
            if (downloadedPages != null && downloadedPages > position) {
                Logger.debug("DSSDocumentFragment", "Page at position " + position +
                        " has been already loaded");
                // Posting waits until the ImageView is laid out. Before that its width is 0, and
                // the page is rendered to this width.
                holder.pageImage.post(() -> {
                    float pageWidth = holder.pageImage.getWidth();
                    Logger.debug("DSSDocumentFragment", "Got ImageView width: " + pageWidth);
                    viewModel.renderPage(position, pageWidth, bitmap -> {
                        holder.loadingIndicator.setVisibility(View.GONE);
                        holder.pageImage.setVisibility(View.VISIBLE);
                        if (bitmap != null) {
                            holder.pageImage.setImageBitmap(bitmap);
                        } else {
                            // A failed render leaves a transparent image rather than the previous
                            // page of a recycled holder.
                            holder.pageImage.setImageResource(android.R.color.transparent);
                        }
                    });
                });
            } else {
                Logger.debug("DSSDocumentFragment", "Page at position " + position + " not yet loaded, loading");
                // This is reached by the placeholder row or any page not yet downloaded. The
                // resulting count change arrives through the observer.
                viewModel.downloadPage(position);
            }
            Appearance appearance = MyDssCore.getAppearance();
            if (appearance != null) {
                appearance.applyTheme(holder.loadingIndicator, appearance.views.progressBar);
                appearance.applyTheme(holder.pageImage, appearance.views.pdfPage);
                if (holder.separatorView != null)
                    appearance.applyTheme(holder.separatorView, appearance.views.pdfPageSeparator);
            }
        }

        @Override
        public int getItemCount() {
            // While there is no current document the last computed count is returned, so the row
            // count RecyclerView already knows does not suddenly drop.
            if (viewModel.getCurrentDocument() == null) {
                Logger.debug("DSSDocumentFragment", "CurrentDocument is null");
                return lastItemCount;
            }

            Integer downloadedPages = viewModel.getDownloadedPagesCountForCurrentDocument().getValue();
            int count = viewModel.getTotalPageCountForCurrentDocument();
            // The count is the downloaded pages plus one placeholder, capped at the total.
            // Example: 3 of 10 downloaded gives 4 rows, 10 of 10 gives 10, and no value yet gives
            // 0.
            lastItemCount = Math.min(downloadedPages == null ? 0 : downloadedPages + 1, count);
            return lastItemCount;
        }
    }

    /**
     * An IndexOutOfBoundsException thrown during layout is logged, and that layout pass is dropped
     * instead of ending the screen.
     */
    private static class SafeLayoutManager extends LinearLayoutManager {

        public SafeLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Logger.error("DSSDocumentFragment", "Meet a IndexOutOfBoundsException in RecyclerView");
            }
        }
    }

    protected static class PDFPageViewHolder extends RecyclerView.ViewHolder {

        protected View rootView;
        private final ImageView pageImage;
        private final ProgressBar loadingIndicator;
        private final View separatorView;

        public PDFPageViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            pageImage = rootView.findViewById(R.id.dsssdk_image_pdf_page);
            loadingIndicator = rootView.findViewById(R.id.dsssdk_page_loader);
            separatorView = rootView.findViewById(R.id.dsssdk_view_pdf_page_separator);
        }
    }
}
