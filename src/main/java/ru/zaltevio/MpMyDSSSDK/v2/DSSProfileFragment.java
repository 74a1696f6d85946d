/*
 * Shows a confirmation screen that lists either profile fields or new-device data, and wires the
 * confirm and decline buttons to the view model. getRootView inflates the layout chosen by the
 * layout mapper, and mapViews binds its five views. initializeViews then fills the list and the
 * buttons according to which view model subtype is attached: a DSSCommonViewModel gets items
 * parsed from the user's profile JSON, and a DSSAwaitingDeviceViewModel gets the printable data of
 * the new device code. The items are sorted and handed to DSSProfileInfoAdapter together with this
 * fragment, while theme and animations come from the global appearance when one is set.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

public final class DSSProfileFragment extends DSSFragment<QrScannerViewModel> {

    private Toolbar toolbar;
    private TextView title;

    private RecyclerView recyclerView;
    private AppCompatTextView confirmButton;
    private AppCompatTextView declineButton;

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        // Inflates without attaching to the container and leaves attaching to whoever adds the
        // returned view.
        return inflater.inflate(layoutMapper.getFragments().getProfileFragmentLayoutId(), container, false);
    }

    @Override
    protected DSSError mapViews() {
        // findViewById takes its type from the field being assigned, so a custom layout with a
        // different view class under one of these ids throws ClassCastException here, which is
        // reported as error 41.
        try {
            toolbar = rootView.findViewById(R.id.dsssdk_toolbar);
            title = rootView.findViewById(R.id.dsssdk_profile_title);

            recyclerView = rootView.findViewById(R.id.dsssdk_recycler_view_profile);
            confirmButton = rootView.findViewById(R.id.dsssdk_button_confirm_changes);
            declineButton = rootView.findViewById(R.id.dsssdk_button_decline_changes);
        } catch (ClassCastException e) {
            Logger.error("DSSProfileFragment", "Error custom mapping view", e);
            return new DSSError(41);
        }

        // All five views are passed to the check, so each one is required, and any error from the
        // check becomes this method's result.
        return checkMappingAllSdkViews(
                toolbar, title,
                this.recyclerView, confirmButton, declineButton
        );
    }

    @Override
    protected void initializeViews() {
        // Clears the toolbar's own title because the heading is shown in the separate title view.
        toolbar.setTitle(null);
        toolbar.setNavigationIcon(R.drawable.dsssdk_icon_back);
        toolbar.setNavigationOnClickListener((v) -> getHostActivity().onBackPressed());

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));

        List<DSSProfileInfoAdapter.ProfileItem> items = new ArrayList<>();

        // The view model is branched on its runtime subtype; any other subtype leaves the list
        // empty and the title and buttons untouched.
        if (viewModel instanceof DSSCommonViewModel) {
            title.setText(R.string.dsssdk_title_confirm_profile);
            try {
                // Expected shape is {"keys": {id: label}, "values": {id: value}}. Example: keys
                // {"a":"Label A","b":"Label B"} with values {"a":"1"} yields one item ("a","Label
                // A","1"), and "b" is skipped because it has no value. If "keys" or "values" is
                // missing, the list stays empty without an error.
                JSONObject profile = new JSONObject(viewModel.user.profile);
                if (profile.has("keys") && profile.has("values")) {
                    JSONObject keys = profile.getJSONObject("keys");
                    JSONObject values = profile.getJSONObject("values");

                    Iterator<String> iterator = keys.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (values.has(key)) {
                            items.add(new DSSProfileInfoAdapter.ProfileItem(key,
                                    keys.getString(key), values.getString(key)));
                        }
                    }
                }
            } catch (Exception e) {
                // Profile could not be parsed, show raw profile data
                Logger.error("DSSProfileFragment", "Failed to parse profile, showing raw data");
                // Items added before the failure stay in the list, and one item with an empty id
                // and label that carries the raw profile string is appended after them.
                items.add(new DSSProfileInfoAdapter.ProfileItem("", "", viewModel.user.profile));
            }
        } else if (viewModel instanceof DSSAwaitingDeviceViewModel) {
            title.setText(R.string.dsssdk_title_confirm_awaiting_device);

            // Each map key serves as both the item id and its label.
            HashMap<String, String> data = ((DSSAwaitingDeviceViewModel) viewModel).newDeviceCode.getPrintableData();
            for (String key : data.keySet()) {
                items.add(new DSSProfileInfoAdapter.ProfileItem(key, key, data.get(key)));
            }
        }
        // Sorting uses ProfileItem's natural ordering, so the display order does not follow JSON
        // or HashMap iteration order.
        Collections.sort(items);
        recyclerView.setAdapter(new DSSProfileInfoAdapter(items, this));

        if (viewModel instanceof DSSCommonViewModel) {
            confirmButton.setText(R.string.dsssdk_action_confirm_profile);
            // Confirm hands over to checkQrVerificationRequired, and decline closes the flow with
            // error 32.
            confirmButton.setOnClickListener((v) -> ((DSSCommonViewModel) viewModel).checkQrVerificationRequired());

            declineButton.setText(R.string.dsssdk_action_cancel);
            declineButton.setOnClickListener((v) -> viewModel.closeWithError(new DSSError(32)));
        } else if (viewModel instanceof DSSAwaitingDeviceViewModel) {
            confirmButton.setText(R.string.dsssdk_action_approve_awaiting_device);
            // Both buttons call processDevice and differ only in the approval flag set just before
            // that call.
            confirmButton.setOnClickListener((v) -> {
                ((DSSAwaitingDeviceViewModel) viewModel).setDeviceToBeApproved(true);
                ((DSSAwaitingDeviceViewModel) viewModel).processDevice();
            });

            declineButton.setText(R.string.dsssdk_action_reject_awaiting_device);
            declineButton.setOnClickListener((v) -> {
                ((DSSAwaitingDeviceViewModel) viewModel).setDeviceToBeApproved(false);
                ((DSSAwaitingDeviceViewModel) viewModel).processDevice();
            });
        }
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // All five views are required by mapViews, so none needs a null check here.
        toolbar.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        declineButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        appearance.applyTheme(toolbar);
        appearance.applyTheme(confirmButton, appearance.buttons.primary);
        appearance.applyTheme(declineButton, appearance.buttons.secondary);
        appearance.applyTheme(title, appearance.labels.h1);
    }

    @Override
    protected int getEnterAnimation() {
        // Uses the profile-screen animation from the global appearance when one is configured,
        // otherwise the base class default.
        if (MyDssCore.getAppearance() != null) {
            return MyDssCore.getAppearance().animations.profileFragment.animationEnter;
        }
        return super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        // Same fallback as getEnterAnimation, applied to the exit animation.
        if (MyDssCore.getAppearance() != null) {
            return MyDssCore.getAppearance().animations.profileFragment.animationExit;
        }
        return super.getExitAnimation();
    }
}
