/*
 * Lists an operation's captions as title/value rows. The view holder looks up two text views once
 * and records whether both were found. onBindViewHolder writes the caption at that position into
 * them. It styles them with the key and value label themes only when an appearance exists and the
 * default layout is in use.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

final class DSSOperationInfoAdapter
        extends DssItemsAdapter<

        DSSOperation.Caption,
        DSSOperationFragment,
        DSSOperationInfoAdapter.DSSOperationInfoViewHolder> {

    protected DSSOperationInfoAdapter(@NonNull List<DSSOperation.Caption> itemsList,
                                                    DSSOperationFragment fragment) {
        super(itemsList, fragment);
    }

    @NonNull
    @Override
    public DSSOperationInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View operationInfoLayout =
                inflater.inflate(layoutMapper.getListItems().getOperationInfoItemLayoutId(), parent, false);
        return new DSSOperationInfoViewHolder(operationInfoLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull DSSOperationInfoViewHolder holder, int position) {
        // Unmapped rows are logged and skipped, so their text stays as inflated.
        if (!holder.mapped) {
            Logger.error("DSSOperationInfoAdapter", "Error custom mapping view: view not found");
            return;
        }
        DSSOperation.Caption item = items.get(position);
        // Both labels are made visible on every bind, whatever visibility the layout gave them.
        holder.infoTitle.setVisibility(View.VISIBLE);
        holder.infoValue.setVisibility(View.VISIBLE);
        // Title and value come from the Caption's getters, set straight as the label text.
        holder.infoTitle.setText(item.getTitle());
        holder.infoValue.setText(item.getValue());
        Appearance appearance = MyDssCore.getAppearance();
        if ((appearance != null) && !layoutMapper.isCustomLayout()) {
            appearance.applyTheme(holder.infoTitle, appearance.labels.key);
            appearance.applyTheme(holder.infoValue, appearance.labels.value);
        }
    }

    protected static final class DSSOperationInfoViewHolder extends SdkViewHolder {

        public AppCompatTextView infoTitle;
        public AppCompatTextView infoValue;

        protected DSSOperationInfoViewHolder(View itemView) {
            super(itemView);
            try {
                // A custom layout that uses another view type throws ClassCastException here, and
                // that is logged.
                infoTitle = itemView.findViewById(R.id.dsssdk_label_operation_info_title);
                infoValue = itemView.findViewById(R.id.dsssdk_label_operation_info_value);
            } catch (ClassCastException e) {
                Logger.error("DSSOperationInfoAdapter", "Error custom mapping view", e);
                mapped = false;
            }
            // The result of this check is what onBindViewHolder reads before using the two labels.
            mapped = isMappingAllSdkViews(infoTitle, infoValue);
        }
    }
}
