package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Layout resource IDs the SDK inflates its fragments, dialogs, list items and custom views from,
 * defaulting to the SDK's own layouts. Once an app replaces a layout, the layouts count as
 * changed and the SDK no longer applies its Appearance to the views it maps.
 */
public final class LayoutMapper {

    private final FragmentLayoutIds fragments = new FragmentLayoutIds() {};
    private final Dialogs dialogs = new Dialogs();
    private final ListItems listItems = new ListItems();
    private final CustomViews customViews = new CustomViews();

    private boolean layoutsChanged;

    LayoutMapper() {}

    @NonNull
    public FragmentLayoutIds getFragments() {
        return fragments;
    }

    @NonNull
    public Dialogs getDialogs() {
        return dialogs;
    }

    @NonNull
    public ListItems getListItems() {
        return listItems;
    }

    @NonNull
    public CustomViews getCustomViews() {
        return customViews;
    }

    void setLayoutsChanged(boolean layoutsChanged) {
        this.layoutsChanged = layoutsChanged;
    }

    /**
     * @return true once an app has replaced any of the SDK layouts
     */
    public boolean isCustomLayout() {
        return layoutsChanged;
    }

    public static final class Dialogs {

        @LayoutRes private final int messageDialogLayoutId = R.layout.dsssdk_dialog_message;
        @LayoutRes private final int loaderDialogLayoutId = R.layout.dsssdk_dialog_loader;
        @LayoutRes private final int securityWarningDialogLayoutId = R.layout.dsssdk_dialog_security_warning;

        /**
         * Maps the string id of a dialog's title to the layout that replaces the default one for
         * that dialog.
         */
        private final Map<Integer, Integer> customLayouts = new HashMap<>();

        Dialogs() {}

        @LayoutRes
        public int getMessageDialogLayoutId() {
            return messageDialogLayoutId;
        }

        @LayoutRes
        public int getLoaderDialogLayoutId() {
            return loaderDialogLayoutId;
        }

        @LayoutRes
        public int getSecurityWarningDialogLayoutId() {
            return securityWarningDialogLayoutId;
        }

        @NonNull
        public Map<Integer, Integer> getCustomLayouts() {
            return customLayouts;
        }
    }

    public static final class ListItems {

        @LayoutRes private final int documentItemLayoutId = R.layout.dsssdk_item_document;
        @LayoutRes private final int profileInfoItemLayoutId = R.layout.dsssdk_item_profile_info;
        @LayoutRes private final int operationInfoItemLayoutId = R.layout.dsssdk_item_operation_info;
        @LayoutRes private final int documentPageItemLayoutId = R.layout.dsssdk_item_document_page;

        ListItems() {}

        @LayoutRes
        public int getDocumentItemLayoutId() {
            return documentItemLayoutId;
        }

        @LayoutRes
        public int getProfileInfoItemLayoutId() {
            return profileInfoItemLayoutId;
        }

        @LayoutRes
        public int getOperationInfoItemLayoutId() {
            return operationInfoItemLayoutId;
        }

        @LayoutRes
        public int getDocumentPageItemLayoutId() {
            return documentPageItemLayoutId;
        }
    }

    public static final class CustomViews {

        @LayoutRes private final int keyboardLayoutId = R.layout.dsssdk_view_keyboard;
        @LayoutRes private final int pinLayoutId = R.layout.dsssdk_view_pin_dot;
        @LayoutRes private final int menuDocumentViewOptionsLayoutId = R.layout.dsssdk_menu_document_view_options;

        CustomViews() {}

        @LayoutRes
        public int getKeyboardLayoutId() {
            return keyboardLayoutId;
        }

        @LayoutRes
        public int getPinLayoutId() {
            return pinLayoutId;
        }

        @LayoutRes
        public int getMenuDocumentViewOptionsLayoutId() {
            return menuDocumentViewOptionsLayoutId;
        }
    }
}
