/*
 * Turns its text into a bitmap sized to fit and hands it to StickerView as the image, redrawing
 * whenever text, colour or font changes; the sticker's matrix is untouched, so a redraw changes
 * the size but not the placement.
 */
package com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A sticker whose image is its text, drawn in the chosen colour and font.
 */
public class TextStickerView extends StickerView {
    String text = "";
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextStickerView(Context context) {
        super(context);
        paint.setTextSize(36 * context.getResources().getDisplayMetrics().density);
    }

    public void setText(String text) {
        this.text = text;
        drawText();
    }

    public void setColor(int color) {
        paint.setColor(color);
        drawText();
    }

    /** The name is a font family that the framework resolves, such as "serif". */
    public void setFont(String fontName) {
        paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        drawText();
    }

    private void drawText() {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Width comes from the measured text and height from ascent to descent; with ascent -40
        // and descent 10 the bitmap is 50 high and the baseline sits at y 40. Empty text gives
        // width 0, which createBitmap rejects, so setText with real text must come first.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)),
                (int) Math.ceil(metrics.descent - metrics.ascent), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        setImageBitmap(bitmap);
    }

    /** The editor sets no click listener on text, so a tap shows the controls here. */
    @Override
    public boolean performClick() {
        setControlItemsHidden(false);
        return super.performClick();
    }
}
