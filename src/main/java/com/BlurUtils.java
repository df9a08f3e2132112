/*
 * Blurs a bitmap by running a one-dimensional box blur twice over its flat ARGB pixel array: along
 * rows into a scratch array, then down columns back into the first array, whose contents are then
 * copied into a new bitmap; the source bitmap is only read.
 */
package com;

import android.content.Context;
import android.graphics.Bitmap;

public class BlurUtils {

    /**
     * Returns a blurred copy of the same size: a box blur of the given radius, run across the
     * rows and then down the columns. Edge pixels are repeated past the borders.
     */
    public static Bitmap blur(Context context, Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] rows = new int[pixels.length];
        boxBlur(pixels, rows, width, height, 1, width, radius);
        // The column pass: a line is a column of height pixels lying width apart, and neighbouring
        // columns start one apart.
        boxBlur(rows, pixels, height, width, width, 1, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Blurs lines of length pixels; step is the distance between neighbours in a line and
     * lineStep the distance between the starts of lines.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        int size = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++) {
                add(sum, in[start + Math.min(Math.max(i, 0), length - 1) * step], 1);
            }
            for (int i = 0; i < length; i++) {
                // Each channel is averaged with truncating division; for radius 1 over a channel
                // 0, 0, 255 the clamped first window holds 0, 0, 0, then 255 enters and 0 leaves
                // at each step, giving 0, 85, 170.
                out[start + i * step] = (sum[0] / size) << 24 | (sum[1] / size) << 16 | (sum[2] / size) << 8 | sum[3] / size;
                add(sum, in[start + Math.min(i + radius + 1, length - 1) * step], 1);
                add(sum, in[start + Math.max(i - radius, 0) * step], -1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        for (int c = 0; c < 4; c++) {
            sum[c] += sign * ((color >>> (24 - 8 * c)) & 0xFF);
        }
    }
}
