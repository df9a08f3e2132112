/*
 * Decodes the file named by the FilePath extra into the image view and, on Share, sends a file Uri
 * for it through the system chooser as an image.
 */
package com.mivevia.magicbrush;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the saved picture, whose path comes as the "FilePath" extra, and shares it.
 */
public class ShareActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        final String filePath = getIntent().getStringExtra("FilePath");
        ImageView savedImage = findViewById(R.id.iv_saved);
        savedImage.setImageBitmap(BitmapFactory.decodeFile(filePath));
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // From target SDK 24 a file:// Uri in an intent throws unless the VM policy lets
                // it pass; the file lies in the shared Pictures folder, which other apps can read.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                // The empty policy set just above stays in force for the whole process. Any app
                // that accepts an image type may be picked, under the share string as the chooser
                // title.
                Intent share = new Intent(Intent.ACTION_SEND).setType("image/*")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                startActivity(Intent.createChooser(share, getString(R.string.share)));
            }
        });
    }
}
