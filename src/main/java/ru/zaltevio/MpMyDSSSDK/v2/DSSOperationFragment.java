/*
 * Shows either a pending operation with confirm and decline actions, or a list of documents to
 * sign with a single sign action. initializeViews hides both buttons first. Then, either directly
 * or after the user's certificates have been fetched asynchronously, setupOperationViews fills the
 * list and reveals the buttons. Checkbox changes in the document adapter arrive through
 * processDocumentSelection, which keeps the button states in line with the selection and the
 * problemCertificate flag. showDocumentMenu builds a popup that opens a document in raw or
 * printable form.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSCertificatesNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;

public final class DSSOperationFragment extends DSSFragment<DSSOperationViewModel> {

	private Toolbar toolbar;
	private AppCompatImageView questionIcon;
	private TextView selectedDocsCount;
	private RecyclerView recyclerView;
	private AppCompatTextView confirmButton;
	private AppCompatTextView declineButton;
	// Set when the checked certificate is flagged; selecting documents then leaves confirm off.
	private boolean problemCertificate;


	@Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(layoutMapper.getFragments().getOperationFragmentLayoutId(), container, false);
    }

	@Override
	protected DSSError mapViews() {
		try {
			toolbar = rootView.findViewById(R.id.dsssdk_toolbar);
			questionIcon = rootView.findViewById(R.id.dsssdk_icon_question);
			selectedDocsCount = rootView.findViewById(R.id.dsssdk_selected_docs_count);
			recyclerView = rootView.findViewById(R.id.dsssdk_recyclerView);
			confirmButton = rootView.findViewById(R.id.dsssdk_button_confirm_operation);
			declineButton = rootView.findViewById(R.id.dsssdk_button_decline_operation);
		} catch (ClassCastException e) {
			Logger.error("DSSOperationFragment", "Error custom mapping view", e);
			// The mapping failure is returned as an error object instead of letting the
			// ClassCastException escape.
			return new DSSError(41);
		}
		return checkMappingAllSdkViews(
				toolbar,
				questionIcon,
				selectedDocsCount,
				recyclerView,
				confirmButton,
				declineButton
		);
	}

	@Override
	protected void initializeViews() {
		toolbar.setTitle(R.string.dsssdk_title_view_operation);
		toolbar.setNavigationIcon(R.drawable.dsssdk_icon_back);
		toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());
		// This is computed once and reused in setupOperationViews; it is true only in operation
		// mode with a non-empty document array.
		final boolean hasDocuments = viewModel.isShowingOperation() && viewModel.getOperation().getDocuments().length > 0;
		if (hasDocuments && viewModel.isSelectionEnabled()) {
			selectedDocsCount.setVisibility(View.VISIBLE);
			// The observer is bound to the view lifecycle, so it stops when the view is destroyed.
			// Null counts are ignored; a count of 2 with 5 documents fills the string with 2 and
			// 5.
			viewModel.getSelectedDocumentsCounter().observe(getViewLifecycleOwner(), (Integer count) -> {
				if (null != count) {
					selectedDocsCount.setText(getString(R.string.dsssdk_label_selected_docs_count, count, /* Total Docs */ viewModel.getOperation().getDocuments().length));
				}
			});
		} else {
			selectedDocsCount.setVisibility(View.GONE);
		}
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Both buttons stay hidden until setupOperationViews runs, so nothing can be confirmed
		// before the certificate check has finished.
		confirmButton.setVisibility(View.GONE);
		declineButton.setVisibility(View.GONE);
		if (viewModel.getCheckCertificate()) {
			// The callback can arrive after the fragment has been removed, so success touches
			// views only while isAdded(); an error closes the flow either way.
			DSSCertificatesManager.listCertificates(viewModel.user, new DSSCertificatesNetworkCallback() {
				@Override
				public void success(@NonNull DSSCertificate[] certificates) {
					if (isAdded()) {
						setupOperationViews(hasDocuments, certificates);
					}
				}

				@Override
				public void error(@NonNull DSSNetworkError error) {
					viewModel.closeWithError(error);
				}
			});
		}
		else {
			// Certificates are null here, which is harmless because isProblemCertificate is
			// consulted only when the certificate check is enabled.
			setupOperationViews(hasDocuments, null);
		}
	}

	@Override
	protected void resetSdkViewsToDefaultParams() {
		toolbar.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.VISIBLE);
		selectedDocsCount.setVisibility(View.VISIBLE);
		confirmButton.setVisibility(View.VISIBLE);
		declineButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setAppearance(@NonNull Appearance appearance) {
		appearance.applyTheme(toolbar);
		appearance.applyTheme(questionIcon, appearance.images.operationInfoIcon);
		appearance.applyTheme(confirmButton, appearance.buttons.primary);
		appearance.applyTheme(declineButton, appearance.buttons.secondary);
		appearance.applyTheme(selectedDocsCount, appearance.buttons.selectedDocuments);
	}

	@Override
	protected int getEnterAnimation() {
		if(null != MyDssCore.getAppearance()) {
			return MyDssCore.getAppearance().animations.operationFragment.animationEnter;
		} else {
			return super.getEnterAnimation();
		}
	}

	@Override
	protected int getExitAnimation() {
		if(null != MyDssCore.getAppearance()) {
			return MyDssCore.getAppearance().animations.operationFragment.animationExit;
		} else {
			return super.getExitAnimation();
		}
	}

	/**
	 * After the selection is updated, confirm needs at least one selected document and no problem
	 * certificate, while decline needs only a selection. For example, unchecking the last selected
	 * document disables both buttons.
	 */
	protected void processDocumentSelection(DSSOperation.DSSDocument doc, boolean isChecked) {
		if (isChecked) {
			viewModel.selectDocument(doc);
		} else {
			viewModel.unselectDocument(doc);
		}
		final boolean isAnyDocumentsSelected = !viewModel.getSelectedDocuments().isEmpty();
		confirmButton.setEnabled(isAnyDocumentsSelected && !problemCertificate);
		declineButton.setEnabled(isAnyDocumentsSelected);
	}

	/**
	 * A new popup is built on every call. If a menu view cannot be found or has the wrong type,
	 * the method logs and returns without showing anything.
	 */
	protected void showDocumentMenu(DSSOperation.DSSDocument doc, View anchor) {
		PopupWindow popupWindow = new PopupWindow();
		View popupView = getLayoutInflater().inflate(layoutMapper.getCustomViews().getMenuDocumentViewOptionsLayoutId(), null);
		CardView cardView;
		TextView viewRaw;
		TextView viewPrintable;
		try {
			cardView = popupView.findViewById(R.id.dsssdk_card_view_operation_menu);
			viewRaw = popupView.findViewById(R.id.dsssdk_menu_item_view_raw_document);
			viewPrintable = popupView.findViewById(R.id.dsssdk_menu_item_view_printable_document);
		} catch (ClassCastException e) {
			Logger.error("DSSOperationFragment", "Error custom mapping view", e);
			return;
		}
		if (null == cardView
				|| null == viewRaw
				|| null == viewPrintable) {
			Logger.error("DSSOperationFragment", "Error custom mapping view: view not found");
			return;
		}

		// The raw item passes true and the printable item passes false; the document is opened
		// before dismissal, so a failure to dismiss only leaves the popup on screen and is logged
		// as a warning.
		viewRaw.setOnClickListener(view -> {
			viewModel.openDocument(doc, true);
			try {
				popupWindow.dismiss();
			} catch (Exception e) {
				Logger.warn("DSSOperationFragment", "Caught exception dismissing popup window", e);
			}
		});
		viewPrintable.setOnClickListener(view -> {
			viewModel.openDocument(doc, false);
			try {
				popupWindow.dismiss();
			} catch (Exception e) {
				Logger.warn("DSSOperationFragment", "Caught exception dismissing popup window", e);
			}
		});

		Appearance appearance = MyDssCore.getAppearance();
		if (null != appearance) {
			appearance.applyTheme(cardView, appearance.views.modal);
			appearance.applyTheme(popupView, viewRaw, appearance.buttons.modal);
			appearance.applyTheme(popupView, viewPrintable, appearance.buttons.modal);
		}

		popupWindow.setContentView(popupView);
		// Being focusable and outside-touchable lets a tap outside the popup close it.
		popupWindow.setFocusable(true);
		popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		// The popup spans the full width and drops down below the tapped anchor view.
		popupWindow.showAsDropDown(anchor);
	}

	/**
	 * In operation mode, documents fill the list and the captions are offered behind the question
	 * icon; without documents, the captions themselves fill the list. In signing mode, the
	 * documents to sign fill the list and only the sign button is shown.
	 */
	private void setupOperationViews(boolean hasDocuments, DSSCertificate[] certificates) {
		if (viewModel.isShowingOperation()) {
			String certificateId = viewModel.getOperation().certificateId;
			if (hasDocuments) {
				recyclerView.setAdapter(new DSSDocumentsAdapter(Arrays.asList(viewModel.getOperation().getDocuments()), this));
				if (!viewModel.getCaptionList().isEmpty()) {
					questionIcon.setVisibility(View.VISIBLE);
					// The cast assumes the host activity is a
					// __ui_activities_DSSOperationActivity.
					questionIcon.setOnClickListener(v -> ((__ui_activities_DSSOperationActivity) getHostActivity()).showOperationInfo());
				} else {
					questionIcon.setVisibility(View.GONE);
				}
			} else {
				if (!viewModel.getCaptionList().isEmpty()) {
					recyclerView.setAdapter(new DSSOperationInfoAdapter(viewModel.getCaptionList(), this));
				} else {
					// No adapter is set in this case, so the list stays empty while the buttons
					// are still shown.
					Logger.error("DSSOperationFragment", "Neither documents, nor operation caption are available to show");
				}
				questionIcon.setVisibility(View.GONE);
			}
			confirmButton.setText(R.string.dsssdk_action_confirm_operation);
			confirmButton.setOnClickListener(v -> viewModel.confirmOperation());
			declineButton.setOnClickListener(v -> viewModel.declineOperation());
			confirmButton.setVisibility(View.VISIBLE);
			declineButton.setVisibility(View.VISIBLE);
			// A flagged certificate disables only confirm; decline stays usable, and the flag also
			// keeps confirm off in later selection changes.
			if (viewModel.getCheckCertificate() && viewModel.isProblemCertificate(certificateId, certificates)) {
				problemCertificate = true;
				confirmButton.setEnabled(false);
			}
		} else {
			// Signing mode has no decline action, so the decline button stays hidden.
			recyclerView.setAdapter(new DSSDocumentsAdapter(viewModel.getDocumentsToSign(), this));
			confirmButton.setText(R.string.dsssdk_action_sign);
			confirmButton.setOnClickListener(v -> viewModel.signDocuments());
			confirmButton.setVisibility(View.VISIBLE);
			declineButton.setVisibility(View.GONE);
		}
	}
}
