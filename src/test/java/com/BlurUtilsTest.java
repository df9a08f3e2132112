/*
 * Checks the blur on the test photo, black up to x 31 and white from 32, with radius 4.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.mivevia.magicbrush.BrushEditActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlurUtilsTest {

    @Test
    public void blurSpreadsSharpEdgeByRadiusAndKeepsSize() {
        Bitmap edge = BrushEditActivityTest.photo();
        Bitmap blurred = BlurUtils.blur(RuntimeEnvironment.getApplication(), edge, 4);
        assertEquals(edge.getWidth(), blurred.getWidth());
        assertEquals(edge.getHeight(), blurred.getHeight());
        // Pixel 27 averages 23 to 31, all black, while 28 first takes in 32; likewise 36 averages
        // 32 to 40, all white, while 35 still holds 31.
        assertEquals(Color.BLACK, blurred.getPixel(27, 24));
        assertNotEquals(Color.BLACK, blurred.getPixel(28, 24));
        assertNotEquals(Color.WHITE, blurred.getPixel(35, 24));
        assertEquals(Color.WHITE, blurred.getPixel(36, 24));
        // The source keeps its sharp edge, so the blur works on a copy.
        assertEquals(Color.BLACK, edge.getPixel(31, 24));
    }
}
