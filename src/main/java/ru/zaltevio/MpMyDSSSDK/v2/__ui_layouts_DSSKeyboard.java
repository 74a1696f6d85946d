/*
 * Provides a numeric keypad view. It inflates the keyboard layout chosen by the global layout
 * mapper into itself, collects ten digit labels plus a fingerprint image and a delete image,
 * applies optional item sizes from XML attributes and, for the built-in layout only, applies the
 * global appearance. setListener then forwards clicks to a KeyboardListener, with each digit label
 * reporting its index from 0 to 9. Attributes must be read before initViews because initViews
 * applies itemWidth and itemHeight; the context-only constructor skips attributes and keeps both
 * at -1.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

public final class __ui_layouts_DSSKeyboard extends ConstraintLayout {

    static {
        // Enable VectorDrawableCompat support for vector resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Index i holds the label for digit i, and setListener relies on this order to report the
     * digit.
     */
    private List<TextView> digitLabels;
    private ImageView fingerprintButton;
    private ImageView deleteButton;
    
    // -1 (unset) unless the attributes give a size
    @Dimension private int itemWidth = -1;
    /**
     * Holds a pixel size or layout constant from the dsssdk_keyboard_item_height attribute, or -1.
     */
    @Dimension private int itemHeight = -1;

    public __ui_layouts_DSSKeyboard(@NonNull Context context) {
        super(context);
        initViews();
    }
    public __ui_layouts_DSSKeyboard(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        initViews();
    }
    public __ui_layouts_DSSKeyboard(@NonNull Context context,
                                    @Nullable AttributeSet attrs,
                                    @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
        initViews();
    }

    @SuppressWarnings("ConstantConditions")
    private void initViews() {
        LayoutMapper layoutsMapper = MyDss.getLayoutsMapper();
        // Inflating with this view as root adds the layout's views as children of the keyboard.
        View view = inflate(getContext(), layoutsMapper.getCustomViews().getKeyboardLayoutId(), this);

        try {
            // findViewById takes each target type from its destination, so a custom layout with a
            // different view class under one of these ids throws ClassCastException, which is
            // logged and ends setup with no sizing or theming.
            digitLabels = new ArrayList<>(10);
            digitLabels.add(view.findViewById(R.id.dsssdk_label_keyboard_digit_0));
            digitLabels.add(view.findViewById(R.id.dsssdk_label_keyboard_digit_1));
            digitLabels.add(view.findViewById(R.id.dsssdk_label_keyboard_digit_2));
            digitLabels.add(view.findViewById(R.id.dsssdk_label_keyboard_digit_3));
            digitLabels.add(view.findViewById(R.id.dsssdk_label_keyboard_digit_4));
            digitLabels.add(view.findViewById(R.id.dsssdk_label_keyboard_digit_5));
            digitLabels.add(view.findViewById(R.id.dsssdk_label_keyboard_digit_6));
            digitLabels.add(view.findViewById(R.id.dsssdk_label_keyboard_digit_7));
            digitLabels.add(view.findViewById(R.id.dsssdk_label_keyboard_digit_8));
            digitLabels.add(view.findViewById(R.id.dsssdk_label_keyboard_digit_9));

            fingerprintButton = view.findViewById(R.id.dsssdk_image_keyboard_fingerprint);
            deleteButton = view.findViewById(R.id.dsssdk_image_keyboard_delete);
        } catch (ClassCastException e) {
            Logger.error(getClass().getSimpleName(), "Error custom mapping view", e);
            return;
        }

        // allDigitLabelsFound stays true only when every digit label was found. Any null
        // label sets it to false.
        boolean allDigitLabelsFound = true;
        for (View digitLabel : digitLabels) {
            if (digitLabel == null) {
                allDigitLabelsFound = false;
                break;
            }
        }

        // Sizing and theming need every view, so a missing one is logged and setup ends here.
        if (fingerprintButton == null || deleteButton == null || !allDigitLabelsFound) {
            Logger.error(getClass().getSimpleName(), "Error custom mapping view: view not found");
            return;
        }

        // Set width if defined
        if (itemWidth != -1) {
            // getLayoutDimension also returns layout constants: wrap_content (-2) is applied like
            // a size, while match_parent equals -1 and therefore reads as unset.
            for (TextView digitLabel : digitLabels) {
                digitLabel.getLayoutParams().width = itemWidth;
            }
            fingerprintButton.getLayoutParams().width = itemWidth;
            deleteButton.getLayoutParams().width = itemWidth;
        }

        // Set height if defined
        if (itemHeight != -1) {
            for (TextView digitLabel : digitLabels) {
                digitLabel.getLayoutParams().height = itemHeight;
            }
            fingerprintButton.getLayoutParams().height = itemHeight;
            deleteButton.getLayoutParams().height = itemHeight;
        }

        Appearance appearance = MyDssCore.getAppearance();
        // Theming is skipped for custom layouts. The fingerprint and delete images get the
        // keyboard button theme first and their image theme after it.
        if (appearance != null && !layoutsMapper.isCustomLayout()) {

            for (TextView digitLabel : digitLabels) {
                appearance.applyTheme(digitLabel, appearance.buttons.keyboard);
            }

            appearance.applyTheme(fingerprintButton, appearance.buttons.keyboard);
            appearance.applyTheme(deleteButton, appearance.buttons.keyboard);

            appearance.applyTheme(fingerprintButton, appearance.images.keyboardFingerprint);
            appearance.applyTheme(deleteButton, appearance.images.keyboardRemove);
        }

        // View change size, reset requestLayout
        requestLayout();
    }

    // Some attributes might not be defined, then default values will be used
    private void readAttributes(AttributeSet attributeSet) {
        // With no default style attribute or resource, values come only from the XML attributes
        // and the current theme.
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
                attributeSet,
                R.styleable.dsssdk_keyboard,
                0, 0
        );
        try {
            itemWidth = typedArray.getLayoutDimension(
                    R.styleable.dsssdk_keyboard_dsssdk_keyboard_item_width,
                    -1
            );
            itemHeight = typedArray.getLayoutDimension(
                    R.styleable.dsssdk_keyboard_dsssdk_keyboard_item_height,
                    -1
            );

        } finally { //noinspection ThrowFromFinallyBlock
            // Recycling in finally returns the TypedArray even if a read throws.
            typedArray.recycle();
        }
    }

    protected void setListener(final KeyboardListener listener) {
        // A null listener leaves any existing click listeners in place.
        if (listener == null) return;

        for (int digit = 0; digit < digitLabels.size(); digit++) {
            // The copy gives each lambda its own digit, so the label at index 2 reports 2.
            final int digitInCycle = digit;
            TextView digitLabel = digitLabels.get(digit);
            digitLabel.setOnClickListener((v) -> listener.onNumericButtonClicked(digitInCycle));
        }

        fingerprintButton.setOnClickListener((v) -> listener.onFingerprintButtonClicked());
        deleteButton.setOnClickListener((v) -> listener.onDeleteButtonClicked());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling or disabling the container applies to every key. The fingerprint button is
        // enabled here too, even after hideFingerprintButton.
        for (int digit = 0; digit < digitLabels.size(); digit++) {
            digitLabels.get(digit).setEnabled(enabled);
        }
        fingerprintButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
    }

    protected void hideFingerprintButton() {
        // INVISIBLE instead of GONE keeps the button's space, so the other keys do not shift.
        fingerprintButton.setVisibility(View.INVISIBLE);
        fingerprintButton.setEnabled(false);
    }

    protected void showFingerprintButton() {
        fingerprintButton.setVisibility(View.VISIBLE);
        fingerprintButton.setEnabled(true);
    }

    /**
     * Receives the callbacks that setListener wires to the keys, with each digit passed as its
     * index from 0 to 9.
     */
    protected interface KeyboardListener {
        void onNumericButtonClicked(int digit);
        void onFingerprintButtonClicked();
        void onDeleteButtonClicked();
    }
}
