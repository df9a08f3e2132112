/*
 * Adapts a list of drawable resource ids for grids and rows, each item shown as one image view.
 */
package com;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * One image view per drawable id, in the list's order.
 */
public class MagicBrushAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The caller's list itself is kept, not a copy.
     */
    private final ArrayList<Integer> drawableIds;

    public MagicBrushAdapter(Context context, ArrayList<Integer> drawableIds) {
        this.context = context;
        this.drawableIds = drawableIds;
    }

    public int getCount() {
        return drawableIds.size();
    }

    public Object getItem(int position) {
        return drawableIds.get(position);
    }

    public long getItemId(int position) {
        // The drawable id doubles as the item id, so click listeners receive it in their id
        // argument.
        return drawableIds.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled image view is reused and only its image is changed.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        imageView.setImageResource(drawableIds.get(position));
        return imageView;
    }
}
