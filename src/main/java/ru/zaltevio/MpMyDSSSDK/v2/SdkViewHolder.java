/*
 * Base RecyclerView holder that keeps its item view and lets subclasses check the child views they
 * looked up.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Базовый класс ViewHolder.
 */
abstract class SdkViewHolder extends RecyclerView.ViewHolder {

    protected View itemView;
    protected boolean mapped = false;

    protected SdkViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }

    protected boolean isMappingAllSdkViews(View... viewsToCheck) {
        // Stops at the first null view and returns false; an empty argument list returns true.
        for (View v : viewsToCheck) {
            if (v == null) {
                Logger.error("DSSViewHolder", "Error custom mapping view: view not found");
                return false;
            }
        }

        return true;
    }

}
