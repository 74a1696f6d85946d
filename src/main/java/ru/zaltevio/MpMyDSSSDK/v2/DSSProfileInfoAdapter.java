/*
 * Lists profile entries as name/value rows in a RecyclerView. ProfileItem holds a key, a display
 * name and a value, and is ordered by key. The view holder maps two text views once and records
 * whether both were found. onBindViewHolder writes the item's name and value, with key/value label
 * theming only for the default layout when an appearance is set.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

final public class DSSProfileInfoAdapter
        extends DssItemsAdapter<

        DSSProfileInfoAdapter.ProfileItem,
        DSSProfileFragment,
        DSSProfileInfoAdapter.DSSProfileInfoViewHolder> {

    /**
     * The key is used only for ordering; it is never shown in a row.
     */
    protected static final class ProfileItem implements Comparable<ProfileItem> {

        String key;
        String name;
        String value;

        protected ProfileItem(String key, String name, String value) {
            this.key = key;
            this.name = name;
            this.value = value;
        }

        @Override
        public int compareTo(@NonNull ProfileItem o) {
            // This is String ordering on key alone, which is case-sensitive: "Z" sorts before "a".
            // Items with equal keys compare as 0 even when name or value differ, and a null key
            // throws NullPointerException.
            return this.key.compareTo(o.key);
        }

    }

    protected static final class DSSProfileInfoViewHolder extends SdkViewHolder {

        public AppCompatTextView itemName;
        public AppCompatTextView itemValue;

        public DSSProfileInfoViewHolder(View itemView) {
            super(itemView);
            // A custom layout that uses another view class for either id throws ClassCastException
            // here, and that is logged.
            try {
                itemName = itemView.findViewById(R.id.dsssdk_profile_item_name);
                itemValue = itemView.findViewById(R.id.dsssdk_profile_item_value);
            } catch (ClassCastException e) {
                Logger.error("DSSProfileInfoAdapter", "Error custom mapping view", e);
                mapped = false;
            }
            // onBindViewHolder reads mapped to decide whether it may touch itemName and itemValue.
            mapped = isMappingAllSdkViews(itemName, itemValue);
        }
    }

    protected DSSProfileInfoAdapter(@NonNull List<ProfileItem> itemsList,
                                                  DSSProfileFragment fragment) {
        super(itemsList, fragment);
    }

    @NonNull
    @Override
    public DSSProfileInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View profileInfoLayout =
                inflater.inflate(layoutMapper.getListItems().getProfileInfoItemLayoutId(), parent, false);
        return new DSSProfileInfoViewHolder(profileInfoLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull DSSProfileInfoViewHolder holder, int position) {
        // If mapping failed, the row is logged and left unbound.
        if (!holder.mapped) {
            Logger.error("DSSProfileInfoAdapter", "Error custom mapping view: view not found");
            return;
        }
        ProfileItem item = items.get(position);
        // Both labels are forced visible on each bind, whatever the layout set.
        holder.itemName.setVisibility(View.VISIBLE);
        holder.itemValue.setVisibility(View.VISIBLE);
        holder.itemName.setText(item.name);
        holder.itemValue.setText(item.value);

        Appearance appearance = MyDssCore.getAppearance();
        if ((appearance != null) && !layoutMapper.isCustomLayout()) {
            appearance.applyTheme(holder.itemName, appearance.labels.key);
            appearance.applyTheme(holder.itemValue, appearance.labels.value);
        }
    }
}
