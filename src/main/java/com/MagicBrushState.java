/*
 * Static fields that let screens share the picked brush item's position and its bitmaps.
 */
package com;

import android.graphics.Bitmap;

/**
 * The brush item picked last and the bitmaps it works on.
 */
public class MagicBrushState {
    public static int selectedIndex;
    public static Bitmap selectedBitmap;
    public static Bitmap originalBitmap;
}
