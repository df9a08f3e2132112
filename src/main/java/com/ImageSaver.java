/*
 * Creates the app-named folder if needed, writes the bitmap as a lossless PNG under a fresh name
 * there, and records the file's path in the static field only after the write has succeeded.
 */
package com;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.mivevia.magicbrush.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the finished picture as a PNG file with a new name into the app's folder in the shared
 * Pictures folder.
 */
public class ImageSaver {
    /** The absolute path of the file saved last. */
    public static String savedPath;

    public void save(Context context, Bitmap bitmap) throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        folder.mkdirs();
        // If the folder could not be made, for instance because a file already stands in its
        // place, this throws IOException and no path is recorded.
        File file = File.createTempFile("magicbrush_", ".png", folder);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Could not write " + file);
            }
        }
        savedPath = file.getAbsolutePath();
    }
}
