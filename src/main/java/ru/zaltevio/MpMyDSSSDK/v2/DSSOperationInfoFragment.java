/*
 * Shows an operation's caption title/value pairs in a bottom sheet. The captions come from the
 * constructor, and an empty list makes the sheet dismiss itself right away. The inner adapter
 * reads the fragment's caption list directly, one row per caption. SDK theming is applied only
 * when an appearance is configured and the layouts are not custom.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public final class DSSOperationInfoFragment extends BottomSheetDialogFragment {

	private final List<DSSOperation.Caption> captions;
	/**
	 * The layout mapper is read once, when the fragment is constructed.
	 */
	private LayoutMapper layoutMapper = MyDss.getLayoutsMapper();

	public DSSOperationInfoFragment(List<DSSOperation.Caption> captions) {
		this.captions = captions;
	}

	/**
	 * With an empty list, onCreateView dismisses the sheet straight away.
	 */
	public DSSOperationInfoFragment() {
		captions = new ArrayList<>();
	}

	/**
	 * Exceptions from dismiss are logged rather than propagated, so the error paths can call this
	 * without their own handling.
	 */
	private void dismissDialog() {
		try {
			dismiss();
		} catch (Exception e) {
			Logger.error("DSSOperationInfoFragment", "Failed to dismiss dialog", e);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Dismissal is only requested here; a view is still inflated because onCreateView must
		// return one.
		if (captions.isEmpty()) {
			Logger.info("DSSOperationInfoFragment", "No caption items available, quitting");
			dismissDialog();
		}
		return inflater.inflate(layoutMapper.getFragments().getOperationInfoFragmentLayoutId(), container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RecyclerView recyclerView;
		TextView title;
		try {
			recyclerView = view.findViewById(R.id.dsssdk_recycler_view_operation_info);
			title = view.findViewById(R.id.dsssdk_sliderTitle);
		} catch (ClassCastException e) {
			Logger.error("DSSOperationInfoFragment", "Error custom mapping view", e);
			dismissDialog();
			return;
		}
		// The list is required and closes the sheet when missing, while the title is optional and
		// null-checked.
		if (null == recyclerView) {
			dismissDialog();
			return;
		}

		recyclerView.setVisibility(View.VISIBLE);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(new DSSBottomSheetOperationInfoAdapter());
		if (null != title) {
			title.setText(R.string.dsssdk_title_about_operation);
			title.setVisibility(View.VISIBLE);
		}

		// SDK theming is skipped when the host app supplies its own layouts
		Appearance appearance = MyDssCore.getAppearance();
		if (null != appearance && !layoutMapper.isCustomLayout()) {
			if (null != title) {
				appearance.applyTheme(title, appearance.labels.sliderTitle);
			}
			appearance.applyTheme(view, appearance.views.slideUpView);
		}
	}

	/**
	 * This adapter reuses DSSOperationInfoAdapter's view holder; getItemCount equals the caption
	 * list size, so each position indexes that list.
	 */
	protected class DSSBottomSheetOperationInfoAdapter extends RecyclerView.Adapter<DSSOperationInfoAdapter.DSSOperationInfoViewHolder> {

		@NonNull
		@Override
		public DSSOperationInfoAdapter.DSSOperationInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new DSSOperationInfoAdapter.DSSOperationInfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutMapper.getListItems().getOperationInfoItemLayoutId(), parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull DSSOperationInfoAdapter.DSSOperationInfoViewHolder holder, int position) {
			// A holder whose views could not be mapped is left blank rather than bound.
			if(!holder.mapped) {
				Logger.error("DSSOperationInfoFragment", "Error custom mapping view: view not found");
				return;
			}
			DSSOperation.Caption caption = captions.get(position);
			holder.infoTitle.setText(caption.getTitle());
			holder.infoValue.setText(caption.getValue());

			Appearance appearance = MyDssCore.getAppearance();
			if (null != appearance && !layoutMapper.isCustomLayout()) {
				appearance.applyTheme(holder.infoTitle, appearance.labels.key);
				appearance.applyTheme(holder.infoValue, appearance.labels.value);
			}
		}

		@Override
		public int getItemCount() {
			return captions.size();
		}
	}
}
