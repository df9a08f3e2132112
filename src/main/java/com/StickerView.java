/*
 * Keeps one matrix as the sticker's whole transform: onSizeChanged centres the image once, touch
 * moves translate or scale it, and each change is pushed with setImageMatrix. Image bounds are
 * recomputed from the drawable's intrinsic size through this matrix whenever needed, so drawn
 * controls and hit-testing always match what is shown. Touches are claimed only on the image or a
 * visible handle, so stickers stacked in one parent each take their own.
 */
package com;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image over the photo. The view fills its parent and draws the image through a matrix, so
 * moving and resizing change only the matrix. Its controls are a border, a delete handle at the
 * top left corner and a resize handle at the bottom right one.
 */
public class StickerView extends ImageView {
    private static final int MOVE = 0;
    private static final int RESIZE = 1;
    private static final int DELETE = 2;

    private final Matrix matrix = new Matrix();
    private final Paint controlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private final int touchSlop;
    /**
     * False at first, so a new sticker shows its controls.
     */
    private boolean controlsHidden;
    private int mode;
    /**
     * Set once a gesture strays past the touch slop from its down point; it turns a release into
     * the end of a drag instead of a tap.
     */
    private boolean dragged;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    public StickerView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        handleRadius = 14 * context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        controlPaint.setStrokeWidth(handleRadius / 5);
    }

    /** Hidden controls are neither drawn nor touchable. */
    public void setControlItemsHidden(boolean hidden) {
        controlsHidden = hidden;
        invalidate();
    }

    /** Where the image stands in this view. */
    private RectF imageBounds() {
        Drawable drawable = getDrawable();
        // Needs a drawable: a sticker must get its image before it is sized, drawn or touched.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    /** The image starts at its own size in the middle of the view, when the view first gets a size. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both old sizes are 0 only on the first size, so later size changes keep the user's
        // placement. Example: a 400x300 view and a 100x50 image give a translation of 150, 125.
        if (oldw == 0 && oldh == 0) {
            matrix.setTranslate((w - getDrawable().getIntrinsicWidth()) / 2f, (h - getDrawable().getIntrinsicHeight()) / 2f);
            setImageMatrix(matrix);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (controlsHidden) {
            return;
        }
        RectF bounds = imageBounds();
        controlPaint.setStyle(Paint.Style.STROKE);
        controlPaint.setColor(Color.WHITE);
        canvas.drawRect(bounds, controlPaint);
        controlPaint.setStyle(Paint.Style.FILL);
        controlPaint.setColor(Color.RED);
        canvas.drawCircle(bounds.left, bounds.top, handleRadius, controlPaint);
        controlPaint.setColor(Color.BLUE);
        canvas.drawCircle(bounds.right, bounds.bottom, handleRadius, controlPaint);
    }

    /**
     * A touch outside the image and its handles passes to the views below. A tap on the delete
     * handle removes the sticker, a tap on the image performs its click, and a drag moves the
     * image or, from the resize handle, scales it about its centre.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        RectF bounds = imageBounds();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The delete handle is checked before the resize one and both before the image;
                // the handle circles reach past the image's edges, so a touch there is still
                // claimed.
                if (!controlsHidden && Math.hypot(x - bounds.left, y - bounds.top) <= handleRadius) {
                    mode = DELETE;
                } else if (!controlsHidden && Math.hypot(x - bounds.right, y - bounds.bottom) <= handleRadius) {
                    mode = RESIZE;
                } else if (bounds.contains(x, y)) {
                    mode = MOVE;
                } else {
                    // Returning false lets the parent offer the gesture to the next view below.
                    return false;
                }
                downX = x;
                downY = y;
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragged |= Math.hypot(x - downX, y - downY) > touchSlop;
                if (mode == MOVE) {
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == RESIZE) {
                    // The scale is the ratio of the finger's new and previous distances from the
                    // image centre, taken from bounds before this event. Example: centre at 100,
                    // 100, finger moving from 150, 100 to 160, 100 gives 60 / 50 = 1.2.
                    float scale = (float) (Math.hypot(x - bounds.centerX(), y - bounds.centerY())
                            / Math.hypot(lastX - bounds.centerX(), lastY - bounds.centerY()));
                    matrix.postScale(scale, scale, bounds.centerX(), bounds.centerY());
                }
                setImageMatrix(matrix);
                break;
            case MotionEvent.ACTION_UP:
                // Only a release without a drag counts as a tap, so a drag that began on the
                // delete handle removes nothing.
                if (!dragged && mode == DELETE) {
                    ((ViewGroup) getParent()).removeView(this);
                } else if (!dragged && mode == MOVE) {
                    performClick();
                }
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
