/*
 * Tests the editor end to end on a 64x48 half-black photo: the launcher pick that opens it, the
 * blurred background, brightness and colour filters, magic brush strokes, saving with and without
 * storage permission, sharing and leaving. Static helpers here open the editor, read shown
 * bitmaps, render views and send drags, and the sticker tests reuse them. Most checks read pixels
 * of rendered views, which native graphics mode draws for real.
 */
package com.mivevia.magicbrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.BrushTouchView;
import com.mivevia.magicbrush.Utils.HorizontalListView;
import com.mivevia.magicbrush.startcall.StartRealAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushEditActivityTest {
    /** The colours of the first and the third brush in the magic row. */
    static final int STAR = Color.rgb(255, 215, 0);
    static final int HEART = Color.rgb(220, 20, 60);

    /** A 64x48 photo, black on the left half and white on the right. */
    public static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // White everywhere, then columns 0 to 31 black, so the edge lies between x 31 and 32.
        photo.eraseColor(Color.WHITE);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 48; y++) {
                photo.setPixel(x, y, Color.BLACK);
            }
        }
        return photo;
    }

    /** Picks the photo in the launcher, as a file, and opens the editor that it starts. */
    public static BrushEditActivity openEditor(Bitmap photo) throws IOException {
        // The photo goes through a real PNG file so the launcher decodes it from a file Uri as it
        // would a picked image.
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StartRealAppActivity launcher = Robolectric.setupActivity(StartRealAppActivity.class);
        ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0).performClick();
        ShadowActivity shadow = shadowOf(launcher);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answering the pick with the file's Uri makes the launcher decode it and start the
        // editor, whose intent is checked and then used to build it.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(BrushEditActivity.class.getName(), edit.getComponent().getClassName());
        // setup runs the editor through create, start and resume.
        return Robolectric.buildActivity(BrushEditActivity.class, edit).setup().get();
    }

    static Bitmap shown(View imageView) {
        // Works only while the image view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
    }

    @Test
    public void launcherOpensEditorWithPickedPhotoOverItsBlur() throws IOException {
        BrushEditActivity editor = openEditor(photo());
        Bitmap result = shown(editor.findViewById(R.id.resultImageView));
        // The photo is narrower than the screen, so the launcher decodes it at sample size 1 and
        // its edge stays sharp.
        assertEquals(64, result.getWidth());
        assertEquals(Color.BLACK, result.getPixel(31, 10));
        assertEquals(Color.WHITE, result.getPixel(32, 10));
        Bitmap background = shown(editor.findViewById(R.id.imgView_backgroundImage));
        // Slider 50 gives radius 13: the white half reaches 13 pixels into the black one.
        assertEquals(Color.BLACK, background.getPixel(18, 10));
        // Pixel 18's window, 5 to 31, is all black; pixel 19's reaches 32.
        assertTrue(Color.red(background.getPixel(19, 10)) > 0);
        assertEquals(3, ((ViewGroup) editor.findViewById(R.id.native_ad_container)).getChildCount());
    }

    @Test
    public void cancelledPickStaysOnLauncher() {
        StartRealAppActivity launcher = Robolectric.setupActivity(StartRealAppActivity.class);
        ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0).performClick();
        ShadowActivity shadow = shadowOf(launcher);
        // A cancelled result starts nothing and leaves the launcher open.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void blurButtonTogglesPanelAndSliderReblursFromPhoto() throws IOException {
        BrushEditActivity editor = openEditor(photo());
        View panel = editor.findViewById(R.id.ll_blur);
        editor.findViewById(R.id.llBlur).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        SeekBar slider = editor.findViewById(R.id.sb_bluring);
        slider.setProgress(0);
        ImageView background = editor.findViewById(R.id.imgView_backgroundImage);
        // Still black at 27 although the earlier radius 13 had greyed it, so the slider blurs the
        // photo afresh, and at 0 its radius is at most 4.
        assertEquals(Color.BLACK, shown(background).getPixel(27, 10));
        slider.setProgress(100);
        // At 100 the radius is at least 5, so 27 takes in white.
        assertTrue(Color.red(shown(background).getPixel(27, 10)) > 0);
        editor.findViewById(R.id.llBlur).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void brightnessSliderOffsetsPhotoColours() throws IOException {
        BrushEditActivity editor = openEditor(photo());
        View panel = editor.findViewById(R.id.ll_bright_h);
        editor.findViewById(R.id.llbright).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((SeekBar) editor.findViewById(R.id.seek_brightness)).setProgress(55);
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) ((ImageView) editor.findViewById(R.id.resultImageView)).getColorFilter()).getColorMatrix(matrix);
        // Indexes 4 and 14 of the 4x5 colour matrix are the red and blue offsets.
        assertEquals(-100f, matrix.getArray()[4], 0f);
        assertEquals(-100f, matrix.getArray()[14], 0f);
        editor.findViewById(R.id.llbright).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void colourSliderTintsPhotoAndZeroClearsIt() throws IOException {
        BrushEditActivity editor = openEditor(photo());
        editor.findViewById(R.id.iv_colorfilter1).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_bright_h1).getVisibility());
        SeekBar slider = editor.findViewById(R.id.seekBarColorfilter);
        ImageView result = editor.findViewById(R.id.resultImageView);
        slider.setProgress(40);
        // A non-zero slider sets a tint filter; 0 removes any filter.
        assertTrue(result.getColorFilter() instanceof PorterDuffColorFilter);
        slider.setProgress(0);
        assertNull(result.getColorFilter());
    }

    /** Draws the view as the screen would show it. */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The view draws into a bitmap of its own size, so it must have been laid out.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A finger drag in the group's coordinates, in a few steps. */
    public static void drag(ViewGroup group, float fromX, float fromY, float toX, float toY) {
        // Idling first lets pending layout run before the touches arrive.
        shadowOf(Looper.getMainLooper()).idle();
        group.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Four equal moves; over 200 pixels each step is 50, under the brush's 60 spacing, so
        // stamps land at the start, the middle and the end.
        for (int step = 1; step <= 4; step++) {
            group.dispatchTouchEvent(MotionEvent.obtain(0, step, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
        }
        group.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void magicBrushesPaintKeepEarlierStrokesAndClear() throws IOException {
        BrushEditActivity editor = openEditor(photo());
        HorizontalListView row = editor.findViewById(R.id.grid_magic);
        ViewGroup brushFrame = editor.findViewById(R.id.main_frm2);
        editor.findViewById(R.id.llMagic).performClick();
        assertEquals(View.VISIBLE, row.getVisibility());
        // Position 0 picks the first brush of the magic row.
        row.performItemClick(null, 0, 0);
        drag(brushFrame, 50, 50, 250, 50);
        // Stamps land at 50, 150 and 250, so both ends carry the star colour.
        assertEquals(STAR, draw(brushFrame).getPixel(50, 50));
        assertEquals(STAR, draw(brushFrame).getPixel(250, 50));
        // Picking another brush adds a stroke without removing the stars.
        row.performItemClick(null, 2, 2);
        drag(brushFrame, 50, 150, 250, 150);
        Bitmap painted = draw(brushFrame);
        assertEquals(STAR, painted.getPixel(50, 50));
        assertEquals(HEART, painted.getPixel(250, 150));
        editor.findViewById(R.id.clear_magic).performClick();
        painted = draw(brushFrame);
        // Clear leaves the frame fully transparent at both strokes.
        assertEquals(0, painted.getPixel(50, 50));
        assertEquals(0, painted.getPixel(250, 150));
        editor.findViewById(R.id.llMagic).performClick();
        // Tapping Magic again hides the brush row.
        assertEquals(View.INVISIBLE, row.getVisibility());
    }

    @Test
    public void otherToolsLetDragsPassWithoutPainting() throws IOException {
        BrushEditActivity editor = openEditor(photo());
        ViewGroup brushFrame = editor.findViewById(R.id.main_frm2);
        editor.findViewById(R.id.llMagic).performClick();
        ((HorizontalListView) editor.findViewById(R.id.grid_magic)).performItemClick(null, 0, 0);
        // After switching to brightness the drag paints nothing and the static counter records no
        // stamp.
        editor.findViewById(R.id.llbright).performClick();
        drag(brushFrame, 50, 50, 250, 50);
        assertEquals(0, draw(brushFrame).getPixel(50, 50));
        assertEquals(0, BrushTouchView.drawCount);
    }

    /** Taps Save and runs the save task, if one starts, to its end. */
    static void save(BrushEditActivity editor) {
        // A paused executor holds the save task's background work until runAll; idling the main
        // looper then delivers its result step.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        editor.findViewById(R.id.ivSave).performClick();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveWithPermissionWritesCompositionAndOpensShare() throws IOException {
        // Granting write permission up front lets the save go straight to the file write.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BrushEditActivity editor = openEditor(photo());
        // A file in the folder's place makes writing fail: the editor stays, and a later save works.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Magic Brush");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        save(editor);
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertFalse(editor.isFinishing());
        assertTrue(folder.delete());
        // With the folder's place free again, saving writes the file and opens the share screen.
        save(editor);
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen gets the saved path as its FilePath extra, decoded here straight from
        // disk.
        Bitmap saved = BitmapFactory.decodeFile(share.getStringExtra("FilePath"));
        View mainFrame = editor.findViewById(R.id.mainFrm);
        // The saved picture has the main frame's size, with the photo's black and white halves on
        // the left and right.
        assertEquals(mainFrame.getWidth(), saved.getWidth());
        assertEquals(mainFrame.getHeight(), saved.getHeight());
        assertEquals(Color.BLACK, saved.getPixel(10, saved.getHeight() / 2));
        assertEquals(Color.WHITE, saved.getPixel(saved.getWidth() - 10, saved.getHeight() / 2));
        // A successful save closes the editor.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void saveWithoutPermissionAsksForItAndWritesNothing() throws IOException {
        BrushEditActivity editor = openEditor(photo());
        save(editor);
        assertFalse(editor.isFinishing());
        // Without permission the editor requests it with request code 5 and creates no folder.
        assertEquals(5, shadowOf(editor).getLastRequestedPermission().requestCode);
        // The check names the app's folder directly under Pictures.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Magic Brush").exists());
    }

    @Test
    public void shareShowsImageAndOffersItToOtherApps() throws IOException {
        File file = File.createTempFile("saved", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("FilePath", file.getPath())).setup().get();
        // The image view shows the decoded file, with the photo's edge still between 31 and 32.
        assertEquals(Color.BLACK, shown(share.findViewById(R.id.iv_saved)).getPixel(31, 10));
        share.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser wraps a send intent whose stream is the file's own Uri.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backButtonAndBackKeyLeaveEditor() throws IOException {
        BrushEditActivity editor = openEditor(photo());
        editor.findViewById(R.id.ivBack).performClick();
        assertTrue(editor.isFinishing());
        // A fresh editor is opened, since the first one is finishing.
        editor = openEditor(photo());
        // The system back key finishes the editor just as the back button does.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }
}
