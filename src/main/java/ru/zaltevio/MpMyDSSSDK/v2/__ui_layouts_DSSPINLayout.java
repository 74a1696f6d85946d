/*
 * Shows one dot per PIN position and keeps the digits typed so far in pinBuilder. createDots
 * builds count dots, each inflated from the mapper's pin layout, and that count caps the PIN
 * length. addDigit appends digits until every dot is used, then passes the full PIN to the
 * listener. updateDotColors paints the first pinBuilder.length() dots with the selected color and
 * the rest with the normal color. A view must have createDots called before it accepts any digit,
 * since pinViews starts empty.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Разметка с кружками, отображающими ввод ПИН-кода
 */
public final class __ui_layouts_DSSPINLayout extends LinearLayout {

    /**
     * One inflated dot layout per PIN position; its size is the longest PIN that addDigit accepts.
     */
    private List<View> pinViews;
    private PinCompleteListener listener;
    /**
     * Its length is how many dots show the selected color.
     */
    private StringBuilder pinBuilder = new StringBuilder();
    /**
     * Null when MyDssCore has no appearance; updateDotColors then uses the default grey and green
     * resources.
     */
    private Appearance.ButtonAppearance appearance;

    /**
     * Listener события ввода пин-кода
     */
    interface PinCompleteListener {

        /**
         * Вызывается, когда ПИН-код введен полностью
         *
         * @param pin Строка с ПИН-кодом
         */
        void onPinEntered(String pin);
    }

    public __ui_layouts_DSSPINLayout(@NonNull Context context) {
        super(context);
        initViews();
    }

    public __ui_layouts_DSSPINLayout(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public __ui_layouts_DSSPINLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Удаляет все кружки пин-кода
     */
    private void clearViews() {
        pinViews.clear();
        removeAllViews();
    }

    /**
     * Обновляет цвета кружков с пин-кодом
     */
    private void updateDotColors() {
        for (int i = 0; i < pinViews.size(); i++) {
            // A zero color counts as unset and falls back to a resource. For example, with 2
            // digits typed and 4 dots, dots 0 and 1 get the selected color and dots 2 and 3 the
            // normal color.
            final int dotColor = appearance != null && appearance.backgroundColor != 0 ? appearance.backgroundColor : R.color.dsssdk_color_grey_6;
            final int dotSelectedColor = appearance != null && appearance.backgroundColorPressed != 0 ? appearance.backgroundColorPressed : R.color.dsssdk_color_green_2;
            final View imageView = pinViews.get(i).findViewById(R.id.dsssdk_icon_pin);
            // A dot whose layout failed the mapping in createDots is left as it is.
            if (!(imageView instanceof AppCompatImageView)) continue;
            ((AppCompatImageView) imageView).setColorFilter(ContextCompat.getColor(getContext(), i >= pinBuilder.length() ? dotColor : dotSelectedColor));
        }
    }

    /**
     * Инициализирует оформление и разметку
     */
    private void initViews() {

        // Read once, when the view is constructed.
        appearance = MyDssCore.getAppearance() == null ? null : MyDssCore.getAppearance().buttons.dots;

        // createDots later removes this inflated layout through clearViews before adding the dots.
        View.inflate(getContext(), MyDss.getLayoutsMapper().getCustomViews().getPinLayoutId(), this);
        pinViews = new ArrayList<>();
    }

    /**
     * Устанавливает слушатель событий
     *
     * @param listener Слушатель
     */
    void setListener(PinCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Возвращает введенный ПИН-код
     */
    @NonNull
    String getPin() {
        return pinBuilder.toString();
    }

    /**
     * Заменяет введенный ПИН-код указанным
     *
     * @param pin ПИН-код
     */
    void setPin(String pin) {
        // Unlike addDigit, the length is not capped by the dot count and the listener is not
        // called.
        pinBuilder = new StringBuilder();
        pinBuilder.append(pin);
        updateDotColors();
    }

    /**
     * Добавляет цифру в текущую позицию ПИН-кода
     *
     * @param digit Цифра ПИН-кода
     */
    void addDigit(int digit) {
        // Digits beyond the dot count are ignored; with no dots, every digit is ignored.
        if (pinBuilder.length() < pinViews.size()) {
            pinBuilder.append(digit);
            updateDotColors();
            // Fires on the digit that fills the last dot; further digits are ignored, so it fires
            // again only after deleteLast or clearPin shortens the PIN.
            if (pinBuilder.length() >= pinViews.size() && listener != null) {
                listener.onPinEntered(pinBuilder.toString());
            }
        }
    }

    /**
     * Удаляет последний введенный символ ПИН-кода
     */
    void deleteLast() {
        if (pinBuilder.length() != 0) {
            pinBuilder.deleteCharAt(pinBuilder.length() - 1);
            updateDotColors();
        }
    }

    /**
     * Очищает ввод пин-кода
     */
    void clearPin() {
        // An empty PIN skips the redraw.
        if (pinBuilder.length() != 0) {
            pinBuilder = new StringBuilder();
            updateDotColors();
        }
    }

    /**
     * Создает кружки пин-кода в заданном количестве
     *
     * @param count Кол-во цифр
     */
    void createDots(int count) {
        // Удаляем старые views
        clearViews();
        // Fetched once, so every dot in this call uses the same mapper.
        LayoutMapper layoutMapper = MyDss.getLayoutsMapper();
        for (int i=0; i < count; i++){
            final View view = View.inflate(getContext(), layoutMapper.getCustomViews().getPinLayoutId(), null);
            boolean validMapping = true;
            AppCompatImageView appCompatImageView = null;
            // findViewById returns a generic type, so the cast throws ClassCastException when the
            // mapped view with this id is not an AppCompatImageView.
            try {
                appCompatImageView = view.findViewById(R.id.dsssdk_icon_pin);
            } catch (ClassCastException e) {
                Logger.error("__ui_layouts_DSSPINLayout", "Error custom mapping view", e);
                validMapping = false;
            }
            // Three outcomes: the cast failed (logged above), the id was not found (logged here),
            // or the view was found. Only the last is themed, and only when an appearance exists
            // and the layout is not custom.
            if (appCompatImageView == null && validMapping) {
                Logger.error("__ui_layouts_DSSPINLayout", "Error custom mapping view: view not found");
            } else {
                if (validMapping && MyDssCore.getAppearance() != null && !layoutMapper.isCustomLayout()) {
                    MyDssCore.getAppearance().applyThemeForDot(view.findViewById(R.id.dsssdk_icon_pin));
                }
            }

            // Faulty dots are still added, so the dot count always equals count.
            addView(view);
            pinViews.add(view);
        }
        // pinBuilder is not cleared here, so existing digits keep their colors on the new dots.
        updateDotColors();
    }
}
