/*
 * Drives the editor as a user would, adding image and text stickers through the sticker list and
 * the text dialog, then checks placement, moving, control visibility and deletion by reading image
 * matrices and drawn pixels. Touches go to the main frame, so its children's own hit-testing
 * decides which sticker answers.
 */
package com;

import static com.mivevia.magicbrush.BrushEditActivityTest.drag;
import static com.mivevia.magicbrush.BrushEditActivityTest.draw;
import static com.mivevia.magicbrush.BrushEditActivityTest.openEditor;
import static com.mivevia.magicbrush.BrushEditActivityTest.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;

import com.mivevia.magicbrush.BrushEditActivity;
import com.mivevia.magicbrush.R;
import com.mivevia.magicbrush.stickerview.StickerListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerViewTest {

    /** Taps Sticker and hands the editor the sticker list's answer. */
    private static StickerView place(BrushEditActivity editor, int stickerId) {
        editor.findViewById(R.id.llSticker).performClick();
        // The editor must ask for the list with request code 3; receiving a result for that intent
        // routes it to the editor's result handler.
        ShadowActivity.IntentForResult list = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(StickerListActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(3, list.requestCode);
        shadowOf(editor).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("stickerID", stickerId));
        ViewGroup mainFrame = editor.findViewById(R.id.mainFrm);
        // Idling the main looper lets posted work and layout run, so the new sticker, the frame's
        // last child, has its size and centring matrix.
        shadowOf(Looper.getMainLooper()).idle();
        return (StickerView) mainFrame.getChildAt(mainFrame.getChildCount() - 1);
    }

    private static RectF bounds(StickerView sticker) {
        Drawable image = sticker.getDrawable();
        RectF bounds = new RectF(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        // Mirrors the sticker's own bounds calculation through the matrix it pushed to the image
        // view.
        sticker.getImageMatrix().mapRect(bounds);
        return bounds;
    }

    private static int pixel(View view, float x, float y) {
        return draw(view).getPixel((int) x, (int) y);
    }

    /** The delete handle, drawn red at the top left corner, stands for the controls. */
    private static boolean controlsShown(StickerView sticker) {
        RectF bounds = bounds(sticker);
        // The sticker is drawn on its own; with controls hidden its top-left corner is not red.
        return pixel(sticker, bounds.left, bounds.top) == Color.RED;
    }

    private static void tap(ViewGroup group, float x, float y) {
        // A down and an up at one point with no move between, so the sticker under it sees a tap.
        group.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        group.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void stickersArePlacedMovedShownHiddenAndDeleted() throws IOException {
        BrushEditActivity editor = openEditor(photo());
        ViewGroup mainFrame = editor.findViewById(R.id.mainFrm);
        StickerView first = place(editor, R.drawable.sticker_2);
        StickerView second = place(editor, R.drawable.sticker_3);
        RectF start = bounds(second);
        // Both stickers start centred on the same point, so each view's own drawing there shows
        // its own image colour.
        assertEquals(Color.rgb(0, 200, 0), pixel(first, start.centerX(), start.centerY()));
        assertEquals(Color.BLUE, pixel(second, start.centerX(), start.centerY()));

        // The second sticker is the top child, so it takes the drag from its centre and moves 60
        // pixels right while the first stays put.
        drag(mainFrame, start.centerX(), start.centerY(), start.centerX() + 60, start.centerY());
        assertEquals(start.left + 60, bounds(second).left, 0.5f);
        assertEquals(start, bounds(first));

        mainFrame.performClick();
        assertFalse(controlsShown(first));
        assertFalse(controlsShown(second));
        // The tap at the old centre reaches the first sticker, since the moved second no longer
        // claims that point, and only the first shows its controls.
        tap(mainFrame, start.centerX(), start.centerY());
        assertTrue(controlsShown(first));
        assertFalse(controlsShown(second));

        // The first tap shows the second sticker's controls; only then can the corner tap hit its
        // delete handle and remove it.
        tap(mainFrame, bounds(second).centerX(), bounds(second).centerY());
        tap(mainFrame, bounds(second).left, bounds(second).top);
        assertNull(second.getParent());
        assertSame(mainFrame, first.getParent());

        int count = mainFrame.getChildCount();
        editor.findViewById(R.id.llSticker).performClick();
        // A cancelled sticker pick adds no view.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(count, mainFrame.getChildCount());
    }

    @Test
    public void stickerListReturnsTappedStickersId() {
        StickerListActivity list = Robolectric.setupActivity(StickerListActivity.class);
        GridView grid = (GridView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Layout must run before the grid has a child at position 1 to click.
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(R.drawable.sticker_2, shadowOf(list).getResultIntent().getIntExtra("stickerID", 0));
    }

    /** Taps Text, types the text in yellow and serif, and presses OK. */
    private static Dialog enterText(BrushEditActivity editor, String text) {
        editor.findViewById(R.id.llText).performClick();
        // The newest dialog is the one the Text button opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_text)).setText(text);
        ((RadioButton) dialog.findViewById(R.id.rb_yellow)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.rb_serif)).setChecked(true);
        dialog.findViewById(R.id.btn_ok).performClick();
        return dialog;
    }

    @Test
    public void textIsPlacedInChosenColourAndFontUnlessEmpty() throws IOException {
        BrushEditActivity editor = openEditor(photo());
        ViewGroup mainFrame = editor.findViewById(R.id.mainFrm);
        // A non-empty OK closes the dialog and adds a text sticker as the frame's last child.
        assertFalse(enterText(editor, "Hello").isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        TextStickerView hello = (TextStickerView) mainFrame.getChildAt(mainFrame.getChildCount() - 1);
        assertEquals("Hello", hello.text);
        assertEquals(Color.YELLOW, hello.paint.getColor());
        assertEquals(Typeface.create("serif", Typeface.NORMAL), hello.paint.getTypeface());
        // A new text sticker shows its controls, and after they are hidden a tap shows them again
        // through its own performClick.
        assertTrue(controlsShown(hello));
        mainFrame.performClick();
        assertFalse(controlsShown(hello));
        tap(mainFrame, bounds(hello).centerX(), bounds(hello).centerY());
        assertTrue(controlsShown(hello));

        int count = mainFrame.getChildCount();
        enterText(editor, "World");
        assertEquals(count + 1, mainFrame.getChildCount());
        // Empty text leaves the dialog open and adds nothing.
        assertTrue(enterText(editor, "").isShowing());
        assertEquals(count + 1, mainFrame.getChildCount());
    }
}
