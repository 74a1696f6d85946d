/*
 * Shows an operation's documents as list rows. onCreateViewHolder inflates the row layout that
 * layoutMapper names, and DSSDocumentViewHolder looks up the row's five views once and records in
 * mapped whether they were all found. onBindViewHolder then fills a row from the document at that
 * position. It loads the HTML snippet and shows either a details button or a menu icon, depending
 * on which document views are available. It also shows a selection checkbox driven by the
 * fragment's view model. Theming runs only when MyDssCore has an appearance, and mostly only for
 * the default layout.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

final class DSSDocumentsAdapter
        extends DssItemsAdapter<

        DSSOperation.DSSDocument,
        DSSOperationFragment,
        DSSDocumentsAdapter.DSSDocumentViewHolder> {

    protected DSSDocumentsAdapter(@NonNull List<DSSOperation.DSSDocument> itemsList,
                                                DSSOperationFragment fragment) {
        super(itemsList, fragment);
    }

    @NonNull
    @Override
    public DSSDocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View documentLayout =
                inflater.inflate(layoutMapper.getListItems().getDocumentItemLayoutId(), parent, false);
        return new DSSDocumentViewHolder(documentLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull DSSDocumentViewHolder holder, int position) {
        // A row whose views were not all found is logged and left exactly as inflated; none of the
        // steps below run for it.
        if (!holder.mapped) {
            Logger.error("DSSDocumentsAdapter", "Error custom mapping view: view not found");
            return;
        }

        Appearance appearance = MyDssCore.getAppearance();
        DSSOperation.DSSDocument item = items.get(position);

        // A null snippet hides the WebView; otherwise the snippet is loaded as UTF-8 HTML with no
        // base URL, and the view is made non-clickable.
        if (item.snippet != null) {
            holder.documentWebView.setClickable(false);
            holder.documentWebView.setVisibility(View.VISIBLE);
            holder.documentWebView.loadDataWithBaseURL(null, item.snippet, "text/html; charset=UTF-8", "utf-8", null);
        } else holder.documentWebView.setVisibility(View.GONE);
        // This is an exclusive-or: the button shows when exactly one of printable and raw view is
        // available. With printable true and raw false it calls openDocument(item, false); with
        // only raw it passes true.
        if ((item.isPrintableViewAvailable && !item.isRawViewAvailable) ||
                (!item.isPrintableViewAvailable && item.isRawViewAvailable)  ) {
            holder.moreDetailsButton.setVisibility(View.VISIBLE);
            holder.moreDetailsButton.setOnClickListener(v ->
                    fragment.getViewModel().openDocument(item, item.isRawViewAvailable));
            if (appearance != null && !layoutMapper.isCustomLayout()) {
                appearance.applyTheme(holder.moreDetailsButton, appearance.buttons.documentSnippet);
            }
        } else holder.moreDetailsButton.setVisibility(View.GONE);
        // Both views available shows the menu icon instead, and neither hides both controls, so a
        // row never shows the button and the icon together.
        if (item.isPrintableViewAvailable && item.isRawViewAvailable) {
            holder.menuIcon.setVisibility(View.VISIBLE);
            holder.menuIcon.setOnClickListener(view -> {
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.nothing));
                fragment.showDocumentMenu(item, view);
            });
            if (appearance != null && !layoutMapper.isCustomLayout()) {
                appearance.applyTheme(holder.menuIcon, appearance.images.dotsForOperations);
            }
        } else {
            holder.menuIcon.setVisibility(View.GONE);
        }
        // The checkbox appears only for a shown operation with selection enabled; each bind checks
        // it as the document's selection stands and tags it with the document id.
        if (fragment.getViewModel().isShowingOperation() &&
                fragment.getViewModel().isSelectionEnabled()) {
            holder.checkLayout.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(fragment.getViewModel().getSelectedDocuments().contains(item));
            holder.checkBox.setTag(item.id);
            // CheckBox toggles its state before the click listener runs, so isChecked() here is
            // the new state the user just chose.
            holder.checkBox.setOnClickListener(v -> fragment.processDocumentSelection(
                    item, holder.checkBox.isChecked()));
            if (appearance != null && !layoutMapper.isCustomLayout()) {
                appearance.applyTheme(holder.checkBox, appearance.buttons.checkBoxes);
            }
        } else {
            holder.checkLayout.setVisibility(View.GONE);
        }

        // The item view is themed only for the default layout, but the WebView gets the
        // documentPreview theme even with a custom layout.
        if (appearance != null) {
            if (!layoutMapper.isCustomLayout()) {
                appearance.applyTheme(holder.itemView, appearance.views.documentPreview);
            }
            appearance.applyTheme(holder.documentWebView,
                    appearance.views.documentPreview);
        }
    }

    protected static final class DSSDocumentViewHolder extends SdkViewHolder {

        private WebView documentWebView;
        private AppCompatTextView moreDetailsButton;
        private AppCompatImageView menuIcon;
        private CheckBox checkBox;
        private View checkLayout;

        public DSSDocumentViewHolder(View itemView) {
            super(itemView);
            // A custom layout that uses a different view class for one of these ids throws
            // ClassCastException, which is logged.
            try {
                documentWebView = itemView.findViewById(R.id.dsssdk_webview_document);
                moreDetailsButton = itemView.findViewById(R.id.dsssdk_document_button_more_details);
                menuIcon = itemView.findViewById(R.id.dsssdk_icon_menu);
                checkBox = itemView.findViewById(R.id.dsssdk_checkbox_document);
                checkLayout = itemView.findViewById(R.id.dsssdk_layout_check_document);
            } catch (ClassCastException e) {
                Logger.error("DSSDocumentsAdapter", "Error custom mapping view", e);
                mapped = false;
            }
            // mapped is what onBindViewHolder checks before touching any of these five fields.
            mapped = isMappingAllSdkViews(documentWebView, moreDetailsButton, menuIcon, checkBox, checkLayout);
        }
    }
}
