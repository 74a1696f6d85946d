/*
 * RecyclerView that lets the user zoom its children between 1x and 3x with a pinch and pan the
 * zoomed content with one finger. Each touch event goes first to RecyclerView, then to a
 * ScaleGestureDetector whose listener updates scale and translation, then to a pan step that
 * shifts translation by the pointer's movement. Both steps clamp the translation between the
 * negative offsets computed from the measured size and zero. dispatchDraw applies translation and
 * scale to the canvas before the children are drawn.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView whose content can be zoomed with a pinch gesture and panned.
 */
public final class __ui_views_pinchRecycler extends RecyclerView {

    /**
     * Not created in edit mode, so layout previews build the view without a gesture detector.
     */
    private ScaleGestureDetector scaleDetector;
    private float scale = 1.0f;
    public static final float minScale = 1.0f;
    public static final float maxScale = 3.0f;
    private float lastTouchX;
    private float lastTouchY;
    private float translateX;
    private float translateY;
    private float viewWidth;
    private float viewHeight;
    /**
     * Most negative translation allowed, recomputed by the scale listener as the size minus the
     * scaled size; it stays 0 until the first scale.
     */
    private float minOffsetX = 0.0f;
    private float minOffsetY = 0.0f;
    /**
     * The pointer whose movement drives panning. It is tracked by id because pointer indexes
     * change as fingers are added or lifted.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public __ui_views_pinchRecycler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public __ui_views_pinchRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public __ui_views_pinchRecycler(Context context) {
        super(context);
        if (!isInEditMode()) scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Kept for the offset bounds computed in the scale listener.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        try {
            // An IllegalArgumentException from RecyclerView here is logged and treated as no
            // interception.
            return super.onInterceptTouchEvent(e);
        } catch (IllegalArgumentException exception) {
            Logger.error("__ui_views_pinchRecycler", "Intercept touch event failed", exception);
            return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        // RecyclerView's own handling runs first. The method always returns true, so this view
        // keeps receiving the gesture.
        super.onTouchEvent(motionEvent);
        int action = motionEvent.getAction();
        scaleDetector.onTouchEvent(motionEvent);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = motionEvent.getX();
                final float y = motionEvent.getY();
                lastTouchX = x;
                lastTouchY = y;
                activePointerId = motionEvent.getPointerId(0);
                break;}
            case MotionEvent.ACTION_MOVE: {
                // The active pointer's index; 0 for a move that reached this view without its down.
                final int pointerIndex = Math.max(0, motionEvent.findPointerIndex(activePointerId));
                final float x = motionEvent.getX(pointerIndex);
                final float y = motionEvent.getY(pointerIndex);
                final float dx = x - lastTouchX;
                final float dy = y - lastTouchY;
                // Example: at scale 2 in a view 1000 pixels wide, minOffsetX is -1000, so
                // translateX stays between -1000 and 0.
                translateX += dx;
                translateY += dy;
                // Stay within bounds
                if (translateX > 0) translateX = 0;
                else if (translateX < minOffsetX) translateX = minOffsetX;
                if (translateY > 0) translateY = 0;
                else if (translateY < minOffsetY) translateY = minOffsetY;
                lastTouchX = x;
                lastTouchY = y;
                invalidate();
                break;}
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Switch to the remaining pointer when the active one goes up
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = motionEvent.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // Picks the other of the first two pointers as the new active one.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = motionEvent.getX(newPointerIndex);
                    lastTouchY = motionEvent.getY(newPointerIndex);
                    activePointerId = motionEvent.getPointerId(newPointerIndex);
                }
                break;}
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);
        canvas.restore();
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        canvas.save();
        // Unscaled content is not shifted
        if (scale == 1.0f) {
            translateX = 0;
            translateY = 0;
        }
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);
        super.dispatchDraw(canvas);
        canvas.restore();
        // Requests another draw after each draw.
        invalidate();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final __ui_views_pinchRecycler view = __ui_views_pinchRecycler.this;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each factor is relative to the previous scale event, so the factors compound; the
            // result is then clamped to between 1 and 3.
            view.scale *= detector.getScaleFactor();

            view.scale = Math.max(minScale, Math.min(view.scale, maxScale));

            // The focus correction applies only below the maximum scale. For example, focusX 500,
            // translateX 0 and factor 1.1 give deltaX 50, moving translateX to -50 so the point
            // under the fingers stays in place.
            if (view.scale < maxScale) {
                final float focusX = detector.getFocusX();
                final float focusY = detector.getFocusY();
                final float focusShiftX = focusX - view.translateX;
                final float focusShiftY = focusY - view.translateY;
                final float deltaX = focusShiftX * detector.getScaleFactor() - focusShiftX;
                final float deltaY = focusShiftY * detector.getScaleFactor() - focusShiftY;
                view.translateX -= deltaX;
                view.translateY -= deltaY;
            }

            // Maximum offsets allowed for the scaled content
            view.minOffsetX = view.viewWidth - (view.viewWidth * view.scale);
            view.minOffsetY = view.viewHeight - (view.viewHeight * view.scale);
            // A smaller scale narrows the bounds, so the translation is brought back within them.
            view.translateX = Math.min(0, Math.max(view.minOffsetX, view.translateX));
            view.translateY = Math.min(0, Math.max(view.minOffsetY, view.translateY));
            view.invalidate();

            return true;
        }
    }
}
