/*
 * A Gallery with only the constructor that layout inflation calls, so it is built from layouts
 * with their attributes.
 */
package com.mivevia.magicbrush.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * One row of the adapter's views that scrolls sideways; a tapped item reaches the
 * OnItemClickListener with its position.
 */
public class HorizontalListView extends Gallery {
    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
