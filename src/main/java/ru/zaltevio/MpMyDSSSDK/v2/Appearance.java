/*
 * Holds the SDK's style settings as plain objects of Android resource ids and pushes them onto
 * views. Six groups (images, views, buttons, labels, screen bars with the toolbar, and animations)
 * are filled with defaults by makeDefault. Their getters hand out the same mutable objects, so
 * changing a public field alters later applyTheme calls that read it. The applyTheme overloads
 * resolve ids through the stored Context at call time and mostly treat ids that are not positive
 * as unset. Each overload catches and logs any exception, so a failing step leaves the view with
 * only the earlier steps applied. Button backgrounds go through applyBackground, which derives a
 * pressed color when none is set and builds a RippleDrawable from rounded-rectangle or custom
 * ShapeDrawables.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.AnimRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

/**
 <p>The appearance styling class. Holds the styles applied to the SDK's views.</p>
 */
public final class Appearance {
    /**
     * Contains the images's appearance styles. Use {@link Appearance#getImages()} to get it.
     */
    protected final Images images;
    /**
     * Contains the views's appearance styles. Use {@link Appearance#getViews()} to get it.
     */
    protected final Views views;
    /**
     * Contains the button's appearance styles. Use {@link Appearance#getButtons()} to get it.
     */
    protected final Buttons buttons;
    /**
     * Contains the label's appearance styles. Use {@link Appearance#getLabels()} to get it.
     */
    protected final Labels labels;
    /**
     * Contains the screen's appearance styles. Use {@link Appearance#getBaseAppearance()} to get it.
     */
    protected final BaseAppearance baseAppearance;
    /**
     * Contains the animation styles. Use {@link Appearance#getAnimations()} to get it.
     */
    protected final Animations animations;
    /**
     * Only stored and reported back through usePlainProgressBar and isPlainProgressBarUsed; starts
     * false.
     */
    protected boolean plainProgressBarUsed;
    /**
     * Every color, dimension and drawable id is resolved against this Context when applyTheme
     * runs, not when the styles are built.
     */
    protected Context context;
    /**
     * Display density factor read once in the constructor; it is 1 when the lookup throws.
     */
    protected float density;

    /**
     * Stores the groups as given, without copying, so the caller's objects become this instance's
     * styles.
     */
    protected Appearance(@NonNull Context context, @NonNull Images images, @NonNull Views views,
                         @NonNull Buttons buttons, @NonNull Labels labels,
                         @NonNull BaseAppearance baseAppearance, @NonNull Animations animations) {
        this.context = context;
        this.images = images;
        this.views = views;
        this.buttons = buttons;
        this.labels = labels;
        this.baseAppearance = baseAppearance;
        this.animations = animations;

        // A failing resource lookup must not abort construction, so density falls back to 1, which
        // means one pixel per density-independent pixel.
        try {
            this.density = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            Logger.warn("Appearance", "Failed to get screen density", e);
            this.density = 1;
        }
    }

    /**
     * Each group comes from its own factory, so every Appearance built here gets fresh style
     * objects that no other instance shares.
     */
    protected static Appearance makeDefault(@NonNull Context context) {
        return new Appearance(context, Images.makeDefaultImages(), Views.makeDefaultViews(),
                Buttons.makeDefaultButtons(), Labels.makeDefaultLabels(),
                BaseAppearance.makeDefaultBaseAppearance(), Animations.makeDefaultAnimations());
    }

    /**
     * Applies a color resource as a color filter on the image. Ids that are zero or negative, such
     * as View.NO_ID, leave the current filter in place, and a lookup failure is logged rather than
     * thrown.
     */
    private void tintImage(ImageView imageView, @ColorRes int colorId) {
        if (colorId > 0) {
            try {
                // ContextCompat.getColor throws for an id that does not resolve; the catch keeps
                // that from reaching the caller's applyTheme.
                imageView.setColorFilter(ContextCompat.getColor(this.context, colorId));
            } catch (Exception e) {
                Logger.error("Appearance", "Failed to apply color with id " + colorId +
                        " for ImageView", e);
            }
        }
    }

    /**
     * Maps the -1 marker to opaque white and 0 to fully transparent, returning any other ARGB
     * value unchanged. Callers pass colors already resolved from resources, so the input is a
     * color value, not a resource id.
     */
    private int resolveColor(int color) {
        final int NO_COLOR = -1;
        final int TRANSPARENT_COLOR = 0;

        if (color == NO_COLOR) {
            return Color.WHITE;
        } else if (color == TRANSPARENT_COLOR) {
            return Color.TRANSPARENT;
        }

        return color;
    }

    /**
     * -1 marks a pressed color that has not been set. As an ARGB int, -1 is also opaque white
     * (0xFFFFFFFF), so a pressed color that resolves to white counts as not set here.
     */
    private static boolean isColorSet(int color) {
        return color != -1;
    }

    /**
     * Builds and installs the ripple background for a view. cornerRadius is in pixels and a
     * negative value gives square corners; a non-null shape replaces the rounded rectangle
     * entirely.
     */
    private void applyBackground(View view, int backgroundColorNormal, int backgroundColorPressed,
                                 int cornerRadius, Shape shape) {
        // Without a pressed color, the pressed state uses the normal color at 80% brightness; for
        // white, 255,255,255 becomes 204,204,204 with alpha unchanged.
        if (!isColorSet(backgroundColorPressed)) {
            backgroundColorPressed = darken(backgroundColorNormal, 0.8f);
        }

        new BackgroundDrawables().setRippleBackground(view, backgroundColorNormal,
                backgroundColorPressed, cornerRadius, shape);
    }

    /**
     * Apply the darker color for pressed state, if user does not use it in colors.
     *
     * @param color      normal value for background
     * @param multiplier the amount of brightness reduction. Ranges from 0 to 1, where 0 is
     *                   completely black. 1 means that the color returned is the same as the
     *                   original color.
     */
    @ColorInt
    private static int darken(int color, float multiplier) {
        // Alpha is copied as is, so darkening never changes how opaque the color is.
        int a = Color.alpha(color);
        // Each channel is scaled and rounded: red 100 at multiplier 0.8 becomes 80, and 255
        // becomes 204.
        int r = Math.round(Color.red(color) * multiplier);
        int g = Math.round(Color.green(color) * multiplier);
        int b = Math.round(Color.blue(color) * multiplier);

        // The upper clamp only matters for multipliers above 1, for example 200 times 1.5 gives
        // 300, which is cut to 255.
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    /**
     * Returns the live Images object, not a copy; edits to its styles reach later applyTheme
     * calls.
     */
    @NonNull
    public Images getImages() {
        return this.images;
    }

    @NonNull
    public Views getViews() {
        return this.views;
    }

    @NonNull
    public Buttons getButtons() {
        return this.buttons;
    }

    @NonNull
    public Labels getLabels() {
        return this.labels;
    }

    @NonNull
    public BaseAppearance getBaseAppearance() {
        return this.baseAppearance;
    }

    /**
     * Only records the flag; within this class nothing reads it besides isPlainProgressBarUsed.
     */
    public void usePlainProgressBar(boolean plainProgress) {
        this.plainProgressBarUsed = plainProgress;
    }

    @NonNull
    public Animations getAnimations() {
        return this.animations;
    }

    public boolean isPlainProgressBarUsed() {
        return this.plainProgressBarUsed;
    }

    /**
     * Styles the toolbar background and its direct children only; views nested deeper are not
     * visited. TextView children get the title label style and the toolbar background, and
     * ImageView children get the icon tint.
     */
    protected void applyTheme(Toolbar toolbar) {
        final ToolbarAppearance toolbarAppearance = this.baseAppearance.toolbarAppearance;

        try {
            // toolbarTintColor is a color resource id used as a background resource; 0 or a
            // negative value leaves the toolbar background untouched.
            if (toolbarAppearance.toolbarTintColor > 0) {
                toolbar.setBackgroundResource(toolbarAppearance.toolbarTintColor);
            }

            // One try covers the whole loop, so an exception on one child stops styling of the
            // remaining children while earlier ones keep their changes.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View toolbarChildView = toolbar.getChildAt(i);

                // Every TextView child gets the title style, not only the title view, so any other
                // text child such as a subtitle is styled the same way.
                if ((toolbarChildView instanceof TextView) && (toolbarAppearance.title != null)) {
                    this.applyTheme((TextView)toolbarChildView, toolbarAppearance.title);
                }

                // An ImageView child reaches the else-if branch because it is not a TextView;
                // tintImage ignores tint ids that are not positive, so the extra tintColor check
                // only skips the call.
                if (toolbarChildView instanceof TextView && (toolbarAppearance.toolbarTintColor > 0)) {
                    toolbarChildView.setBackgroundResource(toolbarAppearance.toolbarTintColor);
                } else if (toolbarChildView instanceof ImageView && (toolbarAppearance.tintColor > 0)) {
                    this.tintImage((ImageView)toolbarChildView, toolbarAppearance.tintColor);
                }
            }
        } catch (Exception e) {
            Logger.error("Appearance", "Failed to apply " + toolbarAppearance + " for Toolbar", e);
        }
    }

    /**
     * Tints a dot image with the dots button's background color and, when the dots label has a
     * size, turns the dot into a square of that dimension. The label's size id is reused here as
     * the dot's size, not as a text size.
     */
    protected void applyThemeForDot(AppCompatImageView dot) {
        try {
            final ButtonAppearance buttonAppearance = this.buttons.dots;

            this.tintImage(dot, buttonAppearance.backgroundColor);

            if (buttonAppearance.label.size > 0) {
                // getLayoutParams can be null before the view has layout params; the resulting
                // exception is caught and logged, and the tint applied above stays.
                ViewGroup.LayoutParams layoutParams = dot.getLayoutParams();

                // getDimension returns pixels as a float, and the int cast truncates, so 12.75 px
                // becomes 12.
                int dotSize = (int) this.context.getResources().getDimension(
                        buttonAppearance.label.size);

                layoutParams.width = dotSize;
                // Width and height are set together so the dot stays square; calling
                // setLayoutParams makes the view request a new layout with the changed size.
                layoutParams.height = dotSize;
                dot.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            Logger.error("Appearance", "Failed to apply appearance for dots", e);
        }
    }

    /**
     * Sets a background color. A CardView keeps its card shape and gets only the color; a corner
     * radius of -1 or a WebView gets a flat color; any other view gets a rounded ripple background
     * built from the same color for both states.
     */
    protected void applyTheme(View view, ViewAppearance viewAppearance) {
        try {
            if (viewAppearance.backgroundColor > 0) {
                // Resources.getColor with a theme argument needs API level 23 or later; the null
                // theme resolves the color without theme attributes.
                @ColorInt final int color =
                        this.context.getResources().getColor(viewAppearance.backgroundColor, null);
                if (view instanceof CardView) {
                    ((CardView)view).setCardBackgroundColor(color);
                } else {
                    if (viewAppearance.cornerRadius == -1 || view instanceof WebView) {
                        view.setBackgroundColor(color);
                    } else {
                        int cornerRadius = (int)this.context.getResources().getDimension(
                                viewAppearance.cornerRadius);
                        // Passing the color twice keeps the pressed state equal to the normal one,
                        // except for opaque white, which equals -1 and so receives the darkened
                        // pressed shade from applyBackground.
                        this.applyBackground(view, color, color, cornerRadius, null);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Appearance", "Failed to apply " + viewAppearance + " for View", e);
        }
    }

    /**
     * Styles a text button: the background only when backgroundColor is positive, then the label,
     * unless an earlier step threw.
     */
    protected void applyTheme(TextView textView, ButtonAppearance buttonAppearance) {
        try {
            if (buttonAppearance.backgroundColor > 0) {
                // Only the normal color passes through resolveColor; a pressed color read below is
                // used as resolved.
                @ColorInt final int colorNormal = resolveColor(ContextCompat.
                        getColor(this.context, buttonAppearance.backgroundColor));
                // -1 tells applyBackground to derive the pressed color by darkening the normal
                // one.
                @ColorInt int colorPressed = -1;

                if (buttonAppearance.backgroundColorPressed > 0) {
                    colorPressed = ContextCompat.getColor(this.context,
                            buttonAppearance.backgroundColorPressed);
                }

                int cornerRadius = -1;

                // Any value other than -1 is treated as a dimen id; an id that does not resolve,
                // such as 0, throws, and the catch then skips the label styling as well.
                if (buttonAppearance.cornerRadius != -1) {
                    cornerRadius = (int)this.context.getResources().
                            getDimension(buttonAppearance.cornerRadius);
                }

                this.applyBackground(textView, colorNormal, colorPressed, cornerRadius,
                        buttonAppearance.shape);
            }
            // Runs even when backgroundColor is unset, so a style that only changes the text still
            // takes effect.
            this.applyTheme(textView, buttonAppearance.label);
        } catch (Exception e) {
            Logger.error("Appearance", "Failed to apply " + buttonAppearance + " for TextView", e);
        }
    }

    /**
     * Sets the icon when its id is positive and then either tints the image or removes its tint.
     */
    protected void applyTheme(ImageView imageView, ImageAppearance imageAppearance) {
        try {
            if (imageAppearance.icon > 0) {
                imageView.setImageResource(imageAppearance.icon);
            }

            if (imageAppearance.iconTint > 0) {
                imageView.setColorFilter(ContextCompat.getColor(this.context,
                        imageAppearance.iconTint));
            } else {
                // A tint that is not positive, such as the View.NO_ID (-1) used by the default
                // images, removes any filter left by an earlier call instead of keeping it.
                imageView.setColorFilter(null);
            }
        } catch (Exception e) {
            Logger.error("Appearance", "Failed to apply " + imageAppearance + " for ImageView", e);
        }
    }

    /**
     * Applies color, typeface, size and caps to a text view in that order; a throw at any step,
     * for example from loading a missing font file, skips all later ones.
     */
    protected void applyTheme(TextView textView, LabelAppearance labelAppearance) {
        try {
            // Color ids that are zero or negative, like the -1 in the default dots label, leave
            // the current text color.
            if (labelAppearance.color > 0) {
                textView.setTextColor(ContextCompat.getColor(this.context, labelAppearance.color));
            }

            // A null weight is replaced by Regular on the shared LabelAppearance itself, so the
            // object holds Regular from then on; the default dots label starts with null.
            if (labelAppearance.fontWeight == null) {
                labelAppearance.fontWeight = LabelAppearance.FontWeight.Regular;
            }

            Typeface tf;

            // With a custom font file the weight collapses to two styles: Medium and Bold both
            // request BOLD, and Regular requests NORMAL.
            if (labelAppearance.font != null) {
                // The file is read each time a label is styled; no Typeface is cached in this
                // class.
                tf = Typeface.createFromFile(labelAppearance.font);

                textView.setTypeface(tf, labelAppearance.fontWeight !=
                        LabelAppearance.FontWeight.Regular ? Typeface.BOLD : Typeface.NORMAL);
            } else {
                // With the system font, Medium maps to the sans-serif-medium family at normal style, Bold
                // to the default bold, and Regular to the default normal.
                if (labelAppearance.fontWeight == LabelAppearance.FontWeight.Medium) {
                    textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                } else {
                    // Typeface.DEFAULT with BOLD selects the bold variant of the default family;
                    // Regular gets NORMAL.
                    textView.setTypeface(Typeface.DEFAULT, labelAppearance.fontWeight ==
                            LabelAppearance.FontWeight.Bold ? Typeface.BOLD : Typeface.NORMAL);
                }
            }

            // getDimension already converts the resource to pixels, so the size is passed in pixel
            // units to avoid a second density scaling.
            if (labelAppearance.size > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        this.context.getResources().getDimension(labelAppearance.size));
            }
            // Applied on every call, so a false value also clears caps set on the view earlier.
            textView.setAllCaps(labelAppearance.allCaps);
        } catch (Exception e) {
            Logger.error("Appearance", "Failed to apply " + labelAppearance + " for TextView", e);
        }
    }

    /**
     * Only the indeterminate drawable is tinted; SRC_IN keeps the drawable's shape and alpha and
     * replaces its color. cornerRadius is not read here.
     */
    protected void applyTheme(ProgressBar progressBar, ViewAppearance viewAppearance) {
        try {
            if (viewAppearance.backgroundColor > 0) {
                // A progress bar without an indeterminate drawable makes this call throw, and the
                // catch logs it.
                progressBar.getIndeterminateDrawable().setColorFilter(
                        ContextCompat.getColor(this.context, viewAppearance.backgroundColor),
                        PorterDuff.Mode.SRC_IN);
            }
        } catch (Exception e) {
            Logger.error("Appearance", "Failed to apply " + viewAppearance + " for ProgressBar", e);
        }
    }

    /**
     * Splits one button style across two views: the ripple background goes on the wrapper and the
     * label style on the text view, so the pressed feedback covers the whole wrapper rather than
     * just the text.
     */
    protected void applyTheme(View wrapper, TextView textView, ButtonAppearance buttonAppearance) {
        try {
            if (buttonAppearance.backgroundColor > 0) {
                @ColorInt final int colorNormal = resolveColor(ContextCompat.
                        getColor(this.context, buttonAppearance.backgroundColor));

                @ColorInt int colorPressed = -1;

                if (buttonAppearance.backgroundColorPressed > 0) {
                    colorPressed = ContextCompat.getColor(this.context,
                            buttonAppearance.backgroundColorPressed);
                }

                int cornerRadius = -1;

                // Same rule as the single-view variant: any value other than -1 must be a valid
                // dimen id, or the catch also skips the label.
                if (buttonAppearance.cornerRadius != -1) {
                    cornerRadius = (int)this.context.getResources().getDimension(
                            buttonAppearance.cornerRadius);
                }

                this.applyBackground(wrapper, colorNormal, colorPressed, cornerRadius,
                        buttonAppearance.shape);
            }

            this.applyTheme(textView, buttonAppearance.label);
        } catch (Exception e) {
            Logger.error("Appearance", "Failed to apply " + buttonAppearance + " for View and " +
                    "TextView", e);
        }
    }

    /**
     * Styles an image button. The background follows the same steps as the text variants, while
     * the label's color id, not backgroundColor, becomes the image tint; the label's size, font
     * and caps are not used.
     */
    protected void applyTheme(ImageView imageView, ButtonAppearance buttonAppearance) {
        try {
            if (buttonAppearance.backgroundColor > 0) {
                @ColorInt final int colorNormal = resolveColor(ContextCompat.
                        getColor(this.context, buttonAppearance.backgroundColor));

                @ColorInt int colorPressed = -1;

                if (buttonAppearance.backgroundColorPressed > 0) {
                    colorPressed = ContextCompat.getColor(this.context,
                            buttonAppearance.backgroundColorPressed);
                }

                int cornerRadius = -1;

                if (buttonAppearance.cornerRadius != -1) {
                    cornerRadius = (int)this.context.getResources().getDimension(
                            buttonAppearance.cornerRadius);
                }

                this.applyBackground(imageView, colorNormal, colorPressed, cornerRadius,
                        buttonAppearance.shape);
            }

            // With a label color of -1, as in the default dots style, tintImage leaves the image
            // untinted.
            this.tintImage(imageView, buttonAppearance.getAppearance().color);
        } catch (Exception e) {
            Logger.error("Appearance", "Failed to apply " + buttonAppearance + " for ImageView", e);
        }
    }

    /**
     * Only the check box's button drawable is tinted; backgroundColorPressed, cornerRadius and
     * shape are not read. The label step works because CheckBox is a TextView.
     */
    protected void applyTheme(CheckBox checkBox, ButtonAppearance buttonAppearance) {
        try {
            if (buttonAppearance.backgroundColor > 0) {
                @ColorInt final int colorNormal = resolveColor(ContextCompat.
                        getColor(this.context, buttonAppearance.backgroundColor));

                // A single-color ColorStateList gives the same tint in checked, unchecked and
                // pressed states.
                checkBox.setButtonTintList(ColorStateList.valueOf(colorNormal));
            }

            this.applyTheme(checkBox, buttonAppearance.label);
        } catch (Exception e) {
            Logger.error("Appearance", "Failed to apply " + buttonAppearance + " for CheckBox", e);
        }
    }

    public static class Labels {
        protected LabelAppearance h1;
        protected LabelAppearance h2;
        protected LabelAppearance subtitle;
        protected LabelAppearance key;
        protected LabelAppearance value;
        protected LabelAppearance modalTitle;
        protected LabelAppearance modalDescription;
        protected LabelAppearance error;
        protected LabelAppearance editText;
        protected LabelAppearance scannerError;
        protected LabelAppearance sliderTitle;

        @SuppressWarnings("unused")
        protected Labels() {}

        /**
         * Creates a separate LabelAppearance for each role, even where two roles share a size, so
         * editing one role's style does not change another. No default sets a font path or caps.
         */
        @NonNull
        static Labels makeDefaultLabels() {
            final Labels labels = new Labels();

            labels.h1 = new LabelAppearance(android.R.color.black,
                    R.dimen.dsssdk_text_caption, LabelAppearance.FontWeight.Regular,
                    null, false);
            labels.h2 = new LabelAppearance(R.color.dsssdk_color_grey_2,
                    R.dimen.dsssdk_text_medium, LabelAppearance.FontWeight.Medium,
                    null, false);

            labels.subtitle = new LabelAppearance(R.color.dsssdk_color_grey_6,
                    R.dimen.dsssdk_text_small, LabelAppearance.FontWeight.Regular,
                    null, false);
            labels.key = new LabelAppearance(R.color.dsssdk_color_grey_5,
                    R.dimen.dsssdk_text_small, LabelAppearance.FontWeight.Regular,
                    null, false);
            labels.value = new LabelAppearance(android.R.color.black,
                    R.dimen.dsssdk_text_upper_medium, LabelAppearance.FontWeight.Medium,
                    null, false);

            labels.modalTitle = new LabelAppearance(R.color.dsssdk_color_grey_2,
                    R.dimen.dsssdk_text_caption, LabelAppearance.FontWeight.Bold,
                    null, false);
            labels.modalDescription = new LabelAppearance(R.color.dsssdk_color_grey_3,
                    R.dimen.dsssdk_text_medium, LabelAppearance.FontWeight.Regular,
                    null, false);
            labels.error = new LabelAppearance(R.color.dsssdk_color_red,
                    R.dimen.dsssdk_text_small, LabelAppearance.FontWeight.Regular,
                    null, false);

            labels.editText = new LabelAppearance(R.color.dsssdk_color_grey_2,
                    R.dimen.dsssdk_text_caption, LabelAppearance.FontWeight.Regular,
                    null, false);

            labels.scannerError = new LabelAppearance(R.color.dsssdk_color_white,
                    R.dimen.dsssdk_text_upper_medium, LabelAppearance.FontWeight.Regular,
                    null, false);
            labels.sliderTitle = new LabelAppearance(R.color.dsssdk_color_grey_4,
                    R.dimen.dsssdk_text_upper_medium, LabelAppearance.FontWeight.Medium,
                    null, false);

            return labels;
        }

        @NonNull
        public LabelAppearance getH1() {
            return this.h1;
        }

        @NonNull
        public LabelAppearance getH2() {
            return this.h2;
        }

        @NonNull
        public LabelAppearance getSliderTitle() {
            return this.sliderTitle;
        }

        @NonNull
        public LabelAppearance getSubtitle() {
            return this.subtitle;
        }

        @NonNull
        public LabelAppearance getKey() {
            return this.key;
        }

        @NonNull
        public LabelAppearance getValue() {
            return this.value;
        }

        @NonNull
        public LabelAppearance getModalTitle() {
            return this.modalTitle;
        }

        @NonNull
        public LabelAppearance getModalDescription() {
            return this.modalDescription;
        }

        @NonNull
        public LabelAppearance getError() {
            return this.error;
        }

        @NonNull
        public LabelAppearance getEditText() {
            return this.editText;
        }

        @NonNull
        public LabelAppearance getScannerError() {
            return this.scannerError;
        }
    }

    /**
     * Builds ripple backgrounds from a normal and a pressed color. The class has no fields, so the
     * new instance that applyBackground creates for each call carries no state.
     */
    static class BackgroundDrawables {
        @NonNull
        public static ShapeDrawable createShape(int backgroundColor, int cornerRadius,
                                                Shape shape) {
            // Negative radii, such as the -1 marker, become 0, giving square corners.
            final float radius = Math.max(cornerRadius, 0);

            // RoundRectShape takes eight values, an x and a y radius for each of the four corners;
            // filling all of them with one value rounds every corner evenly.
            final float[] radii = new float[8];
            Arrays.fill(radii, radius);

            final Shape backgroundShape = new RoundRectShape(radii, null, null);
            final ShapeDrawable backgroundDrawable = new ShapeDrawable(backgroundShape);
            // A custom shape such as OvalShape replaces the rounded rectangle, so cornerRadius has
            // no effect once a shape is given.
            if (shape != null) {
                backgroundDrawable.setShape(shape);
            }

            // ShapeDrawable fills with its paint, so the background color is set on the paint.
            backgroundDrawable.getPaint().setColor(backgroundColor);

            return backgroundDrawable;
        }

        public Drawable createRippleDrawable(int backgroundColorNormal, int backgroundColorPressed,
                                             int cornerRadius, Shape shape) {
            // State sets are matched in order, so the empty set placed last is the fallback for
            // every state not listed before it.
            final int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_focused},
                    new int[]{android.R.attr.state_activated},
                    new int[]{}
            };

            // Pressed, focused and activated all share the pressed color; each position here pairs
            // with the state set at the same index above.
            final int[] colors = new int[]{
                    backgroundColorPressed,
                    backgroundColorPressed,
                    backgroundColorPressed,
                    backgroundColorNormal
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);

            // Content and mask are separate ShapeDrawables with the same shape and color; the mask
            // limits the ripple to the shape, so an oval key ripples only inside its oval.
            return new RippleDrawable(colorStateList,
                    createShape(backgroundColorNormal, cornerRadius, shape),
                    createShape(backgroundColorNormal, cornerRadius, shape));
        }

        /**
         * Replaces the view's existing background drawable with the new ripple.
         */
        public void setRippleBackground(View view, int backgroundColorNormal,
                                        int backgroundColorPressed,
                                        int cornerRadius, Shape shape){
            Drawable drawable = createRippleDrawable(backgroundColorNormal, backgroundColorPressed,
                    cornerRadius, shape);
            view.setBackground(drawable);
        }
    }

    /**
     * <p>Describes the view's appearance.</p>
     * <p>Use {@link ViewAppearance#backgroundColor} to apply color to the view's background</p>
     * <p>Use {@link ViewAppearance#cornerRadius} to apply corner radius to the view</p>
     */
    public static class ViewAppearance {
        /**
         * Color resource for view's background. Set to apply.
         */
        @ColorRes
        public int backgroundColor;
        /**
         * {@link DimenRes} to apply corner radius to the view's background. Set to apply.
         */
        @DimenRes
        public int cornerRadius;

        /**
         * A cornerRadius of -1 means no rounding, and backgroundColor must be positive to be
         * applied. The fields are public, so callers can change them after construction.
         */
        protected ViewAppearance(@ColorRes int backgroundColor, @DimenRes int cornerRadius) {
            this.backgroundColor = backgroundColor;
            this.cornerRadius = cornerRadius;
        }
    }

    /**
     * <p>Describes the label's appearance.</p>
     */
    public static class LabelAppearance {
        /**
         * Color resource for text. Set to apply.
         */
        @ColorRes
        public int color;
        /**
         * Size resource for text. Set to apply.
         */
        @DimenRes
        public int size;
        /**
         * {@link FontWeight}, determines applied font weight to {@link #font}. Set to apply.
         */
        public FontWeight fontWeight;
        /**
         * Path to a font file. Set to apply. By default null, which leads to system font.
         */
        public String font;
        /**
         * Determines whether to modify text to uppercase. Set to apply. By default false.
         */
        public boolean allCaps;

        /**
         * A color of -1 or 0 is skipped by applyTheme, and a null fontWeight is read as Regular.
         */
        protected LabelAppearance(int color, int size, FontWeight fontWeight, String font,
                                  boolean allCaps) {
            this.color = color;
            this.size = size;
            this.fontWeight = fontWeight;
            this.font = font;
            this.allCaps = allCaps;
        }

        /**
         * With the system font each weight maps to its own typeface, while with a custom font
         * Medium and Bold both render bold.
         */
        public enum FontWeight {
            Regular, Medium, Bold
        }
    }

    /**
     * <p>Describes the image's appearance.</p>
     * <p>Use {@link ImageAppearance#icon} to apply icon to the view</p>
     * <p>Use {@link ImageAppearance#iconTint} to apply color to the view</p>
     */
    public static class ImageAppearance {
        /**
         * {@link DrawableRes} for image's icon. Set to apply.
         */
        @DrawableRes
        public int icon;
        /**
         * {@link ColorRes} for image's color filter. Set to apply.
         */
        @ColorRes
        public int iconTint;

        /**
         * Leaves icon and iconTint at 0, which applyTheme treats as not set for the icon and as a
         * request to clear the tint.
         */
        @SuppressWarnings("unused")
        protected ImageAppearance() {}

        /**
         * An iconTint of -1 (View.NO_ID) makes applyTheme clear any color filter on the image.
         */
        protected ImageAppearance(@DrawableRes int icon, @ColorRes int iconTint) {
            this.icon = icon;
            this.iconTint = iconTint;
        }
    }

    /**
     * <p>Describes the button's appearance.</p>
     * <p>Use {@link ButtonAppearance#backgroundColor} to apply button's background color when button
     * is at normal state</p>
     * <p>Use {@link ButtonAppearance#backgroundColorPressed} to apply button's background color
     * when button is at pressed state</p>
     * <p>Use {@link ButtonAppearance#label} to apply title's text for button</p>
     * <p>Use {@link ButtonAppearance#cornerRadius} to apply button's corner radius. You also can
     * set -1 to {@link ButtonAppearance#cornerRadius} to disable rounded corners</p>
     * <p>Use {@link ButtonAppearance#shape} to apply custom button's shape</p>
     */
    public static class ButtonAppearance {
        /**
         * Label's appearance. Set to apply.
         */
        protected final LabelAppearance label;
        /**
         * {@link ColorRes} for button's background values. Set to apply.
         */
        @ColorRes
        public int backgroundColor;
        /**
         * {@link ColorRes} for button's background values after pressing. Set to apply.
         */
        @ColorRes
        public int backgroundColorPressed;
        /**
         * {@link DimenRes} for button's corner radius. Set to apply.
         */
        @DimenRes
        public int cornerRadius;
        /**
         * The shape, to apply for button's background. Set to apply.
         */
        public Shape shape;

        protected ButtonAppearance(@NonNull LabelAppearance appearance,
                                   @ColorRes int backgroundColor,
                                   @ColorRes int backgroundColorPressed,
                                   int cornerRadius, @Nullable Shape shape) {
            this.label = appearance;
            this.backgroundColor = backgroundColor;
            this.backgroundColorPressed = backgroundColorPressed;
            this.cornerRadius = cornerRadius;
            this.shape = shape;
        }

        /**
         * Returns the label style itself; image buttons take only its color as their tint.
         */
        @NonNull
        public LabelAppearance getAppearance() {
            return this.label;
        }
    }

    /**
     * Screen-level colors and light-bar flags plus the toolbar style; the color fields hold
     * resource ids.
     */
    public static class BaseAppearance {
        @ColorRes
        public int statusBarColor;
        @ColorRes
        public int statusBarColorForDialogs;
        @ColorRes
        public int navigationBarColor;
        @ColorRes
        public int navigationBarColorForDialogs;
        public boolean isLightStatusBar;
        public boolean isLightStatusBarForDialogs;
        public boolean isLightNavigationBar;
        public boolean isLightNavigationBarForDialogs;
        protected ToolbarAppearance toolbarAppearance;

        /**
         * Starts with white status bars with the light flags set, and navigation bar colors at 0,
         * which is not a resource id.
         */
        protected BaseAppearance(ToolbarAppearance toolbarAppearance) {
            this.toolbarAppearance = toolbarAppearance;
            this.statusBarColor = R.color.dsssdk_color_white;
            this.statusBarColorForDialogs = R.color.dsssdk_color_white;
            this.navigationBarColor = 0;
            this.navigationBarColorForDialogs = 0;
            this.isLightStatusBar = true;
            this.isLightStatusBarForDialogs = true;
            this.isLightNavigationBar = false;
            this.isLightNavigationBarForDialogs = false;
        }

        /**
         * The toolbar default uses a bold grey caption-sized title, a white background resource
         * and a grey icon tint.
         */
        @NonNull
        static BaseAppearance makeDefaultBaseAppearance() {
            return new BaseAppearance(new ToolbarAppearance(new LabelAppearance(
                    R.color.dsssdk_color_grey_2, R.dimen.dsssdk_text_caption,
                    LabelAppearance.FontWeight.Bold, null, false),
                    R.color.dsssdk_color_white, R.color.dsssdk_color_grey_3));
        }

        /**
         * Returns the toolbar style that applyTheme(Toolbar) reads.
         */
        @NonNull
        public ToolbarAppearance getMain() {
            return this.toolbarAppearance;
        }
    }

    /**
     * toolbarTintColor becomes the background resource of the toolbar and its text children, and
     * tintColor the filter for its image children; each is applied only when positive.
     */
    public static class ToolbarAppearance {
        @ColorRes
        public int toolbarTintColor;
        @ColorRes
        public int tintColor;
        protected LabelAppearance title;

        /**
         * Arguments are the title style, the background id and the icon tint id, in the order the
         * default factory passes them.
         */
        protected ToolbarAppearance(LabelAppearance titleAppearance, int toolbarTintColor, int tintColor) {
            this.title = titleAppearance;
            this.toolbarTintColor = toolbarTintColor;
            this.tintColor = tintColor;
        }

        @NonNull
        public LabelAppearance getTitle() {
            return this.title;
        }
    }

    /**
     * Icon styles for named images. The no-argument constructor leaves every entry null, so only
     * makeDefaultImages yields filled getters.
     */
    public static class Images {
        protected ImageAppearance passedInputImage;
        protected ImageAppearance keyboardRemove;
        protected ImageAppearance keyboardFingerprint;
        protected ImageAppearance operationInfoIcon;
        protected ImageAppearance downloadOriginalDocument;
        protected ImageAppearance dotsForOperations;
        protected ImageAppearance scannerBackButton;
        protected ImageAppearance scannerFlashOnButton;
        protected ImageAppearance scannerFlashOffButton;
        protected ImageAppearance scannerPickQrButton;
        protected ImageAppearance switchCameraButton;
        protected ImageAppearance keysSourcePhone;
        protected ImageAppearance keysSourceNfc;
        protected ImageAppearance nfcConnect;
        protected ImageAppearance nfcRead;

        @SuppressWarnings("unused")
        protected Images() {}

        /**
         * Every default pairs a drawable with View.NO_ID as tint, so applying a default image
         * shows the drawable's own colors and clears any earlier filter.
         */
        @NonNull
        protected static Images makeDefaultImages() {
            final Images images = new Images();

            images.passedInputImage = new ImageAppearance(R.drawable.dsssdk_icon_password_success,
                    View.NO_ID);
            images.keyboardRemove = new ImageAppearance(R.drawable.dsssdk_icon_reset, View.NO_ID);
            images.keyboardFingerprint = new ImageAppearance(R.drawable.dsssdk_icon_fingerprint,
                    View.NO_ID);
            images.operationInfoIcon = new ImageAppearance(R.drawable.dsssdk_icon_question,
                    View.NO_ID);
            images.downloadOriginalDocument =
                    new ImageAppearance(R.drawable.dsssdk_icon_download_document, View.NO_ID);
            images.dotsForOperations = new ImageAppearance(R.drawable.dsssdk_icon_menu,
                    View.NO_ID);
            images.scannerBackButton = new ImageAppearance(R.drawable.dsssdk_icon_back_scanner,
                    View.NO_ID);
            images.scannerFlashOnButton = new ImageAppearance(R.drawable.dsssdk_icon_enable_flash,
                    View.NO_ID);
            images.scannerFlashOffButton = new ImageAppearance(R.drawable.dsssdk_icon_disable_flash,
                    View.NO_ID);
            images.scannerPickQrButton = new ImageAppearance(R.drawable.dsssdk_icon_insert_photo,
                    View.NO_ID);
            images.switchCameraButton = new ImageAppearance(R.drawable.dsssdk_icon_switch_camera,
                    View.NO_ID);
            images.keysSourcePhone = new ImageAppearance(R.drawable.dsssdk_icon_phone, View.NO_ID);
            images.keysSourceNfc = new ImageAppearance(R.drawable.dsssdk_icon_nfc, View.NO_ID);
            images.nfcConnect = new ImageAppearance(R.drawable.dsssdk_icon_connect_nfc, View.NO_ID);
            images.nfcRead = new ImageAppearance(R.drawable.dsssdk_icon_using_nfc, View.NO_ID);

            return images;
        }

        @NonNull
        public ImageAppearance getPassedInputImage() {
            return this.passedInputImage;
        }

        @NonNull
        public ImageAppearance getKeyboardRemove() {
            return this.keyboardRemove;
        }

        @NonNull
        public ImageAppearance getKeyboardFingerprint() {
            return this.keyboardFingerprint;
        }

        @NonNull
        public ImageAppearance getOperationInfoIcon() {
            return this.operationInfoIcon;
        }

        @NonNull
        public ImageAppearance getDownloadOriginalDocument() {
            return this.downloadOriginalDocument;
        }

        @NonNull
        public ImageAppearance getDotsForOperations() {
            return this.dotsForOperations;
        }

        @NonNull
        public ImageAppearance getScannerBackButton() {
            return this.scannerBackButton;
        }

        @NonNull
        public ImageAppearance getScannerFlashOnButton() {
            return this.scannerFlashOnButton;
        }

        @NonNull
        public ImageAppearance getScannerFlashOffButton() {
            return this.scannerFlashOffButton;
        }

        @NonNull
        public ImageAppearance getScannerPickQrButton() {
            return this.scannerPickQrButton;
        }

        @NonNull
        public ImageAppearance getSwitchCameraButton() {
            return this.switchCameraButton;
        }

        @NonNull
        public ImageAppearance getKeysSourcePhone() {
            return this.keysSourcePhone;
        }

        @NonNull
        public ImageAppearance getKeysSourceNfc() {
            return this.keysSourceNfc;
        }

        @NonNull
        public ImageAppearance getNfcConnect() {
            return this.nfcConnect;
        }

        @NonNull
        public ImageAppearance getNfcRead() {
            return this.nfcRead;
        }
    }

    /**
     * Button styles for named roles; as with the other groups, only the factory fills the entries.
     */
    public static class Buttons {
        protected ButtonAppearance primary;
        protected ButtonAppearance secondary;
        protected ButtonAppearance modalPrimary;
        protected ButtonAppearance modalSecondary;
        protected ButtonAppearance modal;
        protected ButtonAppearance dots;
        protected ButtonAppearance keyboard;
        protected ButtonAppearance documentSnippet;
        protected ButtonAppearance checkBoxes;
        protected ButtonAppearance selectedDocuments;
        protected ButtonAppearance forgotPIN;
        protected ButtonAppearance useStandartKeyboard;

        @SuppressWarnings("unused")
        protected Buttons() {}

        /**
         * Each role gets its own LabelAppearance. Values of -1 act as markers: a -1 cornerRadius
         * gives square corners, a -1 pressed color is darkened from the normal one, and a -1 label
         * color skips the text color.
         */
        @NonNull
        protected static Buttons makeDefaultButtons() {
            final Buttons buttons = new Buttons();

            buttons.primary = new ButtonAppearance(new LabelAppearance(
                    R.color.dsssdk_color_white, R.dimen.dsssdk_text_medium,
                    LabelAppearance.FontWeight.Bold, null, true),
                    R.color.dsssdk_colorButtonNormal, R.color.dsssdk_colorButtonPressed,
                    R.dimen.dsssdk_radius_medium, null);

            buttons.secondary = new ButtonAppearance(new LabelAppearance(
                    R.color.dsssdk_color_green_1, R.dimen.dsssdk_text_medium,
                    LabelAppearance.FontWeight.Bold, null, true),
                    R.color.dsssdk_color_white, R.color.dsssdk_color_grey_4,
                    R.dimen.dsssdk_radius_medium, null);

            buttons.modalPrimary = new ButtonAppearance(new LabelAppearance(
                    R.color.dsssdk_color_grey_3, R.dimen.dsssdk_text_upper_medium,
                    LabelAppearance.FontWeight.Bold, null, true),
                    R.color.dsssdk_color_white, R.color.dsssdk_color_grey_4,
                    R.dimen.dsssdk_radius_extra_extra_small, null);

            buttons.modalSecondary = new ButtonAppearance(new LabelAppearance(
                    R.color.dsssdk_color_grey_3, R.dimen.dsssdk_text_upper_medium,
                    LabelAppearance.FontWeight.Bold, null, true),
                    R.color.dsssdk_color_white, R.color.dsssdk_color_grey_4,
                    R.dimen.dsssdk_radius_extra_extra_small, null);

            // With a -1 corner radius applyTheme skips the dimen lookup, and createShape clamps
            // the radius to 0.
            buttons.modal = new ButtonAppearance(new LabelAppearance(
                    R.color.dsssdk_color_grey_2, R.dimen.dsssdk_text_medium,
                    LabelAppearance.FontWeight.Medium, null, true),
                    R.color.dsssdk_color_white, R.color.dsssdk_color_grey_4,
                    -1, null);

            // The dots label carries no color and no weight; its size sets the dot dimensions in
            // applyThemeForDot, and backgroundColor becomes the dot tint. Its null weight turns
            // into Regular the first time it is used for label styling.
            buttons.dots = new ButtonAppearance(new LabelAppearance(
                    -1, R.dimen.dsssdk_text_small,
                    null, null, false),
                    R.color.dsssdk_color_grey_6, R.color.dsssdk_color_green_2,
                    -1, null);

            // With no pressed color, a white key becomes 204,204,204 when pressed, from darken at
            // 0.8; the OvalShape makes the key and its ripple round and overrides any corner
            // radius.
            buttons.keyboard = new ButtonAppearance(new LabelAppearance(
                    R.color.dsssdk_colorKeyboard, R.dimen.dsssdk_keyboard_item_size,
                    LabelAppearance.FontWeight.Regular, null, false),
                    R.color.dsssdk_color_white, -1,
                    -1, new OvalShape());

            // Normal and pressed use the same color resource, so the pressed ripple is drawn in
            // the background's own color.
            buttons.documentSnippet = new ButtonAppearance(new LabelAppearance(
                    R.color.dsssdk_colorButtonMoreDetails, R.dimen.dsssdk_text_medium,
                    LabelAppearance.FontWeight.Medium, null, false),
                    R.color.dsssdk_color_grey_7, R.color.dsssdk_color_grey_7,
                    R.dimen.dsssdk_radius_medium, null);

            buttons.checkBoxes = new ButtonAppearance(new LabelAppearance(
                    R.color.dsssdk_color_grey_2, R.dimen.dsssdk_text_medium,
                    LabelAppearance.FontWeight.Medium, null, false),
                    R.color.dsssdk_color_grey_3, R.color.dsssdk_color_grey_2,
                    R.dimen.dsssdk_radius_medium, null);

            buttons.selectedDocuments = new ButtonAppearance(new LabelAppearance(
                    R.color.dsssdk_color_grey_4, R.dimen.dsssdk_text_small,
                    LabelAppearance.FontWeight.Medium, null, false),
                    R.color.dsssdk_color_grey_8, R.color.dsssdk_color_grey_8,
                    R.dimen.dsssdk_radius_medium, null);

            // If the transparent resource resolves to 0, resolveColor keeps it transparent and
            // isColorSet accepts it, so no darkened pressed color is derived.
            buttons.forgotPIN = new ButtonAppearance(new LabelAppearance(
                    R.color.dsssdk_color_grey_3, R.dimen.dsssdk_text_medium,
                    LabelAppearance.FontWeight.Medium, null, false),
                    R.color.dsssdk_color_transparent, R.color.dsssdk_color_transparent,
                    R.dimen.dsssdk_radius_medium, null);

            buttons.useStandartKeyboard = new ButtonAppearance(new LabelAppearance(
                    R.color.dsssdk_color_grey_3, R.dimen.dsssdk_text_medium,
                    LabelAppearance.FontWeight.Medium, null, false),
                    R.color.dsssdk_color_transparent, R.color.dsssdk_color_transparent,
                    R.dimen.dsssdk_radius_medium, null);

            return buttons;
        }

        @NonNull
        public ButtonAppearance getPrimary() {
            return this.primary;
        }

        @NonNull
        public ButtonAppearance getSecondary() {
            return this.secondary;
        }

        @NonNull
        public ButtonAppearance getModalPrimary() {
            return this.modalPrimary;
        }

        @NonNull
        public ButtonAppearance getModalSecondary() {
            return this.modalSecondary;
        }

        @NonNull
        public ButtonAppearance getModal() {
            return this.modal;
        }

        @NonNull
        public ButtonAppearance getDots() {
            return this.dots;
        }

        @NonNull
        public ButtonAppearance getKeyboard() {
            return this.keyboard;
        }

        @NonNull
        public ButtonAppearance getDocumentSnippet() {
            return this.documentSnippet;
        }

        @NonNull
        public ButtonAppearance getCheckBoxes() {
            return this.checkBoxes;
        }

        @NonNull
        public ButtonAppearance getSelectedDocuments() {
            return this.selectedDocuments;
        }

        @NonNull
        public ButtonAppearance getForgotPIN() {
            return this.forgotPIN;
        }

        @NonNull
        public ButtonAppearance getUseStandartKeyboard() {
            return this.useStandartKeyboard;
        }
    }

    /**
     * Background styles for named areas; entries stay null unless built by makeDefaultViews.
     */
    public static class Views {
        protected ViewAppearance main;
        protected ViewAppearance camera;
        protected ViewAppearance modal;
        protected ViewAppearance documentPreview;
        protected ViewAppearance slideUpView;
        protected ViewAppearance progressBar;
        protected ViewAppearance editText;
        protected ViewAppearance loader;
        protected ViewAppearance dialogs;
        protected ViewAppearance pdfPage;
        protected ViewAppearance pdfPageSeparator;

        @SuppressWarnings("unused")
        protected Views() {}

        /**
         * Only modal and documentPreview have a corner radius; every other default uses -1 and
         * gets a flat color in applyTheme(View, ViewAppearance).
         */
        @NonNull
        static Views makeDefaultViews() {
            final Views views = new Views();

            views.main = new ViewAppearance(R.color.dsssdk_color_white, -1);
            views.camera = new ViewAppearance(android.R.color.black, -1);
            views.modal = new ViewAppearance(R.color.dsssdk_color_white,
                    R.dimen.dsssdk_radius_small);
            views.documentPreview = new ViewAppearance(R.color.dsssdk_color_grey_8,
                    R.dimen.dsssdk_radius_upper_medium);
            views.slideUpView = new ViewAppearance(R.color.dsssdk_color_white, -1);
            views.progressBar = new ViewAppearance(R.color.dsssdk_color_grey_3, -1);
            views.editText = new ViewAppearance(R.color.dsssdk_color_grey_3, -1);
            views.loader = new ViewAppearance(R.color.dsssdk_colorDialogTransparent, -1);
            views.dialogs = new ViewAppearance(R.color.dsssdk_colorDialogTransparent, -1);
            views.pdfPage = new ViewAppearance(R.color.dsssdk_colorBackground, -1);
            views.pdfPageSeparator = new ViewAppearance(R.color.dsssdk_color_grey_7, -1);

            return views;
        }

        @NonNull
        public ViewAppearance getMain() {
            return this.main;
        }

        @NonNull
        public ViewAppearance getModal() {
            return this.modal;
        }

        @NonNull
        public ViewAppearance getCamera() {
            return this.camera;
        }

        @NonNull
        public ViewAppearance getDocumentPreview() {
            return this.documentPreview;
        }

        @NonNull
        public ViewAppearance getSlideUpView() {
            return this.slideUpView;
        }

        @NonNull
        public ViewAppearance getProgressBar() {
            return this.progressBar;
        }

        @NonNull
        public ViewAppearance getEditText() {
            return this.editText;
        }

        @NonNull
        public ViewAppearance getLoader() {
            return this.loader;
        }

        @NonNull
        public ViewAppearance getDialogs() {
            return this.dialogs;
        }

        @NonNull
        public ViewAppearance getPdfPage() {
            return this.pdfPage;
        }

        @NonNull
        public ViewAppearance getPdfPageSeparator() {
            return this.pdfPageSeparator;
        }
    }

    /**
     * Enter and exit animation resource ids for a view; the defaults use 0 or -1 where no
     * animation is given.
     */
    public static class AnimationAppearanceView {
        @AnimRes
        public int animationEnter;
        @AnimRes
        public int animationExit;

        protected AnimationAppearanceView(@AnimRes int animationEnter, @AnimRes int animationExit) {
            this.animationEnter = animationEnter;
            this.animationExit = animationExit;
        }
    }

    /**
     * Adds a window animation style resource id; the defaults use -1 where none is given.
     */
    public static class AnimationAppearance extends AnimationAppearanceView {
        @StyleRes
        public int windowAnimations;

        protected AnimationAppearance(@AnimRes int animationEnter, @AnimRes int animationExit,
                                      @StyleRes int windowAnimations) {
            super(animationEnter, animationExit);
            this.windowAnimations = windowAnimations;
        }
    }

    /**
     * Animation settings for named screens and transitions. The private constructor means
     * instances come only from makeDefaultAnimations.
     */
    public static class Animations {
        protected AnimationAppearance loader;
        protected AnimationAppearance dialogs;
        protected AnimationAppearance pinFragment;
        protected AnimationAppearance createPinFragment;
        protected AnimationAppearance awaitingDeviceFragment;
        protected AnimationAppearance documentFragment;
        protected AnimationAppearance operationFragment;
        protected AnimationAppearance profileFragment;
        protected AnimationAppearance scannerFragment;
        protected AnimationAppearance defaultFragment;
        protected AnimationAppearanceView titleEnteringPinCompleteFirstInput;
        protected AnimationAppearanceView titleEnteringPinBackToFirstInput;
        protected AnimationAppearanceView pinNotMatchError;

        private Animations() {}

        protected static Animations makeDefaultAnimations() {
            Animations animations = new Animations();
            // Loader and dialogs set only a window animation style; their enter and exit ids are
            // -1.
            animations.loader = new AnimationAppearance(-1, -1, R.style.dsssdk_LoaderAnimations);
            animations.dialogs = new AnimationAppearance(-1, -1, R.style.dsssdk_DialogAnimations);
            // Fragment entries set animation ids and use -1 for the window style; 0 is used where
            // no exit animation is set.
            animations.pinFragment = new AnimationAppearance(R.anim.slide_in_from_bottom,
                    R.anim.slide_out_to_bottom, -1);
            animations.createPinFragment = new AnimationAppearance(0, 0, -1);
            animations.awaitingDeviceFragment = new AnimationAppearance(R.anim.slide_in_from_right,
                    0, -1);
            animations.documentFragment = new AnimationAppearance(R.anim.slide_in_from_right,
                    R.anim.slide_out_to_right, -1);
            animations.operationFragment = new AnimationAppearance(R.anim.slide_in_from_right,
                    0, -1);
            animations.profileFragment = new AnimationAppearance(R.anim.slide_in_from_right,
                    0, -1);
            animations.scannerFragment = new AnimationAppearance(R.anim.slide_in_from_right,
                    0, -1);

            // Here the animationEnter slot receives the slide_out resource and animationExit the
            // slide_in one.
            animations.titleEnteringPinCompleteFirstInput =
                    new AnimationAppearanceView(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
            animations.titleEnteringPinBackToFirstInput =
                    new AnimationAppearanceView(R.anim.slide_out_to_right, R.anim.slide_in_from_left);

            // Only the first slot is set; the second is 0.
            animations.pinNotMatchError = new AnimationAppearanceView(R.anim.shake, 0);

            animations.defaultFragment = new AnimationAppearance(R.anim.slide_in_from_right,
                    0, -1);

            return animations;
        }

        /**
         * Returns the live object; changes to its public fields are seen by the next code that
         * reads it.
         */
        public AnimationAppearance getLoader() {
            return this.loader;
        }

        public AnimationAppearance getDialogs() {
            return this.dialogs;
        }

        public AnimationAppearance getPinFragment() {
            return this.pinFragment;
        }

        public AnimationAppearance getCreatePinFragment() {
            return this.createPinFragment;
        }

        public AnimationAppearance getAwaitingDeviceFragment() {
            return this.awaitingDeviceFragment;
        }

        public AnimationAppearance getDocumentFragment() {
            return this.documentFragment;
        }

        public AnimationAppearance getOperationFragment() {
            return this.operationFragment;
        }

        public AnimationAppearance getProfileFragment() {
            return this.profileFragment;
        }

        public AnimationAppearance getScannerFragment() {
            return this.scannerFragment;
        }

        public AnimationAppearanceView getTitleEnteringPinCompleteFirstInput() {
            return titleEnteringPinCompleteFirstInput;
        }

        public AnimationAppearanceView getTitleEnteringPinBackToFirstInput() {
            return titleEnteringPinBackToFirstInput;
        }

        public AnimationAppearanceView getPinNotMatchError() {
            return pinNotMatchError;
        }
    }
}
