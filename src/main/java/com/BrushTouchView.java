/*
 * Collects stamps from touch events into two parallel lists, bitmaps and centres at the same
 * index, and redraws all of them in order on each invalidate, so later stamps lie over earlier
 * ones. The static draw counter is shared by every instance and picks which of the editor's four
 * brush images the next stamp uses.
 */
package com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.mivevia.magicbrush.BrushEditActivity;

import java.util.ArrayList;

/**
 * The magic brush's canvas. While touch is on, a finger drag stamps the picked brush's four
 * images in turn along its path; the stamps stay until the editor replaces this view.
 */
public class BrushTouchView extends View {
    public static int tint;
    /** Stamps drawn since the brush was picked. */
    public static int drawCount;
    /** Least distance in pixels between two stamps, so that they do not pile up. */
    private static final float SPACING = 60f;

    private final ArrayList<Bitmap> stampBitmaps = new ArrayList<>();
    private final ArrayList<float[]> stampCentres = new ArrayList<>();
    private boolean touch = true;
    private float lastX;
    private float lastY;

    public BrushTouchView(Context context) {
        super(context);
    }

    /** "true" lets a drag paint; "false" lets touches pass to the views below. */
    public void setIs_touch(String isTouch) {
        touch = Boolean.parseBoolean(isTouch);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touch) {
            // Returning false on the down event means this view gets no more events of that
            // gesture, so they reach the views below.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // A down always stamps; a move stamps only once the finger is SPACING from the last stamp,
        // so a drag from x 50 to 250 in 50-pixel steps stamps at 50, 150 and 250.
        if (event.getAction() == MotionEvent.ACTION_DOWN || Math.hypot(x - lastX, y - lastY) >= SPACING) {
            Bitmap[] images = {BrushEditActivity.brush1, BrushEditActivity.rotatedBrush2, BrushEditActivity.brush3, BrushEditActivity.brush4};
            stampBitmaps.add(images[drawCount % images.length]);
            stampCentres.add(new float[]{x, y});
            drawCount++;
            lastX = x;
            lastY = y;
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < stampBitmaps.size(); i++) {
            Bitmap bitmap = stampBitmaps.get(i);
            float[] centre = stampCentres.get(i);
            canvas.drawBitmap(bitmap, centre[0] - bitmap.getWidth() / 2f, centre[1] - bitmap.getHeight() / 2f, null);
        }
    }
}
