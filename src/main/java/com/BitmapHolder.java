/*
 * Static fields through which screens hand over the edited photo and its thumbnail.
 */
package com;

import android.graphics.Bitmap;

/**
 * The edited photo and its 100x100 thumbnail, shared between screens.
 */
public class BitmapHolder {
    public static Bitmap editedBitmap;
    public static Bitmap thumbnail;
}
