/*
 * Keeps a FrameLayout square. When both spec sizes are zero it measures normally, then trims
 * itself to the smaller measured side. Otherwise it takes one side from the spec sizes and passes
 * that side as an EXACTLY spec for both dimensions, so the children are measured against the
 * square too.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Разметка, принимающая квадратную форму.
 */

public class __ui_layouts_DSSSquareKeyLayout extends FrameLayout {

    public __ui_layouts_DSSSquareKeyLayout(Context context) {
        super(context);
    }

    public __ui_layouts_DSSSquareKeyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public __ui_layouts_DSSSquareKeyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only sizes are read, so an AT_MOST limit counts the same as an exact size.
        final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        if (originalWidth == 0 && originalHeight == 0) {
            // Размеры не заданы - измеряем стандартным способом
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Делаем квадратный вью
            width = Math.min(getMeasuredWidth(), getMeasuredHeight());
            // Here the children were measured with the original specs; only this view's own size
            // is squared.
            setMeasuredDimension(width, width);
            return;
        } else {
            // For example, width 0 and height 120 give 120, while 200 and 150 give 150.
            if (originalWidth == 0 || originalHeight == 0) {
                // Задана только одна сторона - берем ее
                width = Math.max(originalWidth, originalHeight);
            } else {
                // Заданы обе стороны - берем меньшую
                width = Math.min(originalWidth, originalHeight);
            }
        }
        // The same exact spec is used for both sides, so FrameLayout measures itself as width by
        // width.
        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(width, width);
    }
}
