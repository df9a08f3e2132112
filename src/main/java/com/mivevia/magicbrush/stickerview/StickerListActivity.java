/*
 * Fills a three-column grid with six sticker drawables through MagicBrushAdapter and answers the
 * caller with the tapped one's id.
 */
package com.mivevia.magicbrush.stickerview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.MagicBrushAdapter;
import com.mivevia.magicbrush.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A grid of stickers. A tap returns the sticker's drawable id as the "stickerID" extra; back
 * returns nothing.
 */
public class StickerListActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same list backs the adapter and the click handler, so a position maps to the sticker
        // shown there; position 1 returns sticker_2.
        final ArrayList<Integer> stickerIds = new ArrayList<>(Arrays.asList(R.drawable.sticker_1, R.drawable.sticker_2,
                R.drawable.sticker_3, R.drawable.sticker_4, R.drawable.sticker_5, R.drawable.sticker_6));
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new MagicBrushAdapter(this, stickerIds));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The result must be set before finish for the caller to receive it.
                setResult(RESULT_OK, new Intent().putExtra("stickerID", stickerIds.get(position)));
                finish();
            }
        });
        setContentView(grid);
    }
}
