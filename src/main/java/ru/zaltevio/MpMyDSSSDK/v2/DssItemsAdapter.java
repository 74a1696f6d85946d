/*
 * A RecyclerView adapter base that holds the item list, the owning fragment, the context taken
 * from MyDssCore and the layout mapper. Subclasses create and bind the view holders. updateItems
 * replaces the whole list and redraws everything, while updateItem swaps one entry and refreshes
 * only that row.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base adapter for lists in SDK fragments
 *
 * @param <ITEM> Item data type
 * @param <VIEW_HOLDER> {@link SdkViewHolder} container for that item
 */
abstract class DssItemsAdapter<ITEM, FRAGMENT extends DSSFragment<?>, VIEW_HOLDER extends SdkViewHolder> extends RecyclerView.Adapter<VIEW_HOLDER>
{
	/**
	 * Holds the caller's list reference without copying it, so changes the caller makes later are
	 * seen by the adapter.
	 */
	List<ITEM> items;
	Context context;
	FRAGMENT fragment;

	protected final LayoutMapper layoutMapper = MyDss.getLayoutsMapper();


	protected DssItemsAdapter(@NonNull List<ITEM> items, FRAGMENT fragment)
	{
		this.items = items;
		this.fragment = fragment;
		this.context = MyDssCore.getContext();
	}

	@SuppressLint("NotifyDataSetChanged")
	protected void updateItems(List<ITEM> newItems)
	{
		Logger.debug("DSSAdapter", "Updating items, new amount = " + newItems.size() + "; old amount = " + (items == null ? 0 : items.size()));

		this.items = newItems;
		notifyDataSetChanged();
	}

	protected void updateItem(int position, @NonNull ITEM newItem)
	{
		// The position must be within the list and the list must support set(); otherwise the List
		// call throws before any refresh happens.
		items.set(position, newItem);
		notifyItemChanged(position);
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}
}
