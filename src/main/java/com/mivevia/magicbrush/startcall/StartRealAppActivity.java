/*
 * Shows a single button that asks the system for any image, decodes the returned Uri at a size
 * reduced toward the screen's, stores it in both static fields and starts the editor.
 */
package com.mivevia.magicbrush.startcall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.mivevia.magicbrush.BrushEditActivity;
import com.mivevia.magicbrush.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The launcher: the user picks a photo, which opens the editor with it.
 */
public class StartRealAppActivity extends Activity {
    /**
     * Request code that tells this pick's result apart in onActivityResult.
     */
    private static final int PICK_PHOTO = 1;

    /** The picked photo, which the editor blurs for its background. */
    public static Bitmap selectedBitmap;
    /** The photo that the editor edits. */
    public static Bitmap resultBitmap;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button pickButton = new Button(this);
        pickButton.setText(R.string.pick_photo);
        pickButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
            }
        });
        setContentView(pickButton);
    }

    /**
     * A cancelled pick, or one that cannot be read, leaves the user here.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) {
            try {
                selectedBitmap = decodeScaled(data.getData());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Both fields refer to the same bitmap object.
            resultBitmap = selectedBitmap;
            startActivity(new Intent(this, BrushEditActivity.class));
        }
    }

    /**
     * Halves the photo while it stays at least as large as the screen.
     */
    private Bitmap decodeScaled(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and uses up the stream, so the second pass opens the
        // Uri again.
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        DisplayMetrics screen = getResources().getDisplayMetrics();
        options.inSampleSize = 1;
        // The sample size doubles while halving again would still leave both sides at least the
        // screen's. Example: a 4000x6000 photo on a 1080x1920 screen gets 2 and decodes at
        // 2000x3000, since a quarter, 1000 wide, is narrower than the screen; a photo smaller than
        // the screen stays at 1.
        while (options.outWidth / (options.inSampleSize * 2) >= screen.widthPixels
                && options.outHeight / (options.inSampleSize * 2) >= screen.heightPixels) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
