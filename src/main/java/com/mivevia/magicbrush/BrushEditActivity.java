/*
 * Runs the photo editing screen: the picked image sits over a blurred copy of itself, and toolbar
 * buttons open panels for blur, brightness, a random colour overlay, decorative brush stamping,
 * stickers and text, after which the edit frame is flattened into one bitmap and saved. onCreate
 * sets the layout, then bindViews looks up the views and wires the listeners, then setupMagicGrid
 * builds the brush grid, so each step finds the views the step before it bound. onClick routes the
 * toolbar taps, and each tool case closes the other panels and resets their toggle flags, so
 * normally one panel is open at a time. Picking a brush decodes four stamp bitmaps into public
 * static fields and rotates them with a static Matrix that keeps adding angles from one pick to
 * the next. Sticker and text views get positive random ids collected in viewIds, and
 * hideControlItems walks that list to hide their handles, including just before saving.
 */
package com.mivevia.magicbrush;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.MagicBrushAdapter;
import com.BlurUtils;
import com.MagicBrushState;
import com.BrushTouchView;
import com.ImageSaver;
import com.BitmapHolder;
import com.TextInputDialog;
import com.StickerView;
import com.TextStickerView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.mivevia.magicbrush.Utils.HorizontalListView;
import com.mivevia.magicbrush.startcall.StartRealAppActivity;
import com.mivevia.magicbrush.stickerview.StickerListActivity;

import java.util.ArrayList;
import java.util.Random;

/**
 * The activity is itself the click listener for most toolbar views, so one switch in onClick on
 * the view id handles them, and most of the other state changes happen in the listeners that
 * bindViews and setupMagicGrid install.
 */
public class BrushEditActivity extends Activity implements View.OnClickListener {

    /**
     * The four stamp bitmaps for the current brush. The brush grid's item listener decodes and
     * scales them on every pick. brush1, brush3 and brush4 are replaced by rotated copies, while
     * brush2 stays unrotated and its rotated copy goes to rotatedBrush2.
     */
    public static Bitmap brush1;
    public static Bitmap brush2;
    public static Bitmap brush3;
    public static Bitmap brush4;
    /**
     * Snapshot of brushFrame taken when a brush is picked. It is shown in magicImageView so
     * strokes made before the pick stay visible after the drawing view is replaced.
     */
    public static Bitmap capturedFrame;
    public static ImageView textIcon;
    /**
     * Released and cleared by recycleCachedBitmap when the screen is left with back or through
     * onImageViewClicked.
     */
    static Bitmap cachedBitmap;
    /**
     * Container that receives a new BrushTouchView on each brush pick. It is bound in
     * setupMagicGrid, not in bindViews, and it is also the view that captureMainFrame snapshots.
     */
    public static FrameLayout brushFrame;
    public static FrameLayout overlayFrame;
    /**
     * brush2 rotated by rotationMatrix after the 180 degree turn and the random angle have been
     * added to it.
     */
    public static Bitmap rotatedBrush2;
    /**
     * Angles in degrees picked through randomBetween(0, 12), so the draws land on indexes 0 to 12.
     * For example, index 3 gives 90 and index 12 gives 150.
     */
    public static Integer[] rotationAngles = {
            0,
            30,
            60,
            90,
            150,
            180,
            210,
            240,
            270,
            300,
            330,
            360,
            150,
            180,
            200
    };
    public static ArrayList<Bitmap> bitmapList = new ArrayList<>();
    /**
     * Static panel flags. true means the panel is closed and the next tap on its button opens it.
     * Being static, their values carry over to the next instance of this screen.
     */
    private static boolean brightnessToggle = true;
    private static boolean magicToggle = true;
    private static boolean stickerToggle = true;
    private static boolean textToggle = true;
    /**
     * A single matrix that every brush pick keeps calling postRotate on. Nothing here resets it,
     * so each pick starts from the total angle left by the picks before it.
     */
    public static Matrix rotationMatrix = new Matrix();
    /**
     * Grid position of the last picked brush, from 0 to 9 for the ten entries that loadBrushIds
     * adds.
     */
    public static int selectedBrush = 0;
    public static Random random = new Random();
    public static Boolean editFlag = false;
    /**
     * Holds the last index drawn from 0 to 12 for rotationAngles. The same int is also passed
     * straight to postRotate as a number of degrees.
     */
    public static int angleIndex = 0;
    public static int rotationCount = 0;

    ImageView backButton;
    /**
     * Compared by identity against the clicked view in brushItemListener.
     */
    ArrayList<LinearLayout> brushItems;
    LinearLayout filterListLayout;
    /**
     * Drawable ids for the brush grid, filled by loadBrushIds. Their order sets which branch of
     * the grid's click listener runs for each position.
     */
    ArrayList<Integer> brushIds;
    NativeBannerAd nativeBannerAd;
    /**
     * Positive random id of the text view added last, set by textListener before it goes into
     * viewIds.
     */
    private int textViewId;
    private Bundle extras;
    private ImageView clearMagicButton;
    private ImageView doneMagicButton;
    private LinearLayout footer;
    private HorizontalListView magicGrid;
    private LinearLayout header;
    /**
     * The central edited image. The brightness and colour filter seek bars apply their filters to
     * it, and brushItemListener swaps its bitmap.
     */
    private ImageView resultImageView;
    private ImageView backgroundImageView;
    private ImageView saveButton;
    private ImageView blurIcon;
    private ImageView brightnessIcon;
    private ImageView magicIcon;
    private ImageView stickerIcon;
    private LinearLayout blurButton;
    private LinearLayout magicButton;
    private LinearLayout stickerButton;
    private LinearLayout textButton;
    private LinearLayout blurLayout;
    private LinearLayout brightnessLayout;
    private LinearLayout magicLayout;
    private LinearLayout brightnessButton;
    /**
     * Adapter over brushIds that feeds magicGrid.
     */
    private MagicBrushAdapter magicBrushAdapter;
    private ImageView magicImageView;
    private FrameLayout mainFrame;
    private LinearLayout colorFilterButton;
    private LinearLayout colorFilterLayout;
    private SeekBar blurSeekBar;
    private SeekBar brightnessSeekBar;
    private StickerView stickerView;
    private int stickerId;
    private int viewId;
    HorizontalScrollView filterScrollView;
    Bitmap baseBitmap;
    Bitmap originalBitmap;
    Bitmap filterBitmap;
    LinearLayout effectList;
    BrushTouchView brushTouchView;
    /**
     * Ids of added sticker and text views live in viewIds, declared further down. This list is
     * separate from it.
     */
    private ArrayList<Integer> savedIds = new ArrayList<>();

    /**
     * Callback handed to TextInputDialog. When text is confirmed, it builds a TextStickerView on
     * mainFrame and records its id so hideControlItems can later hide its handles.
     */
    TextListener textListener = new TextListener() {
        @Override
        public void onTextChanged(String text) {
        }

        @Override
        public void onTextAdded(String text, int color, String fontName, String fontFile) {
            // The view is created, filled with text and added to mainFrame before the colour and
            // font are set on it. The fontFile argument is not passed on.
            TextStickerView textView = new TextStickerView(BrushEditActivity.this);
            textView.setText(text);
            mainFrame.addView(textView);
            textView.setColor(color);
            textView.setFont(fontName);
            BrushEditActivity.this.textViewId = new Random().nextInt();
            // make the random id positive
            if (BrushEditActivity.this.textViewId < 0) {
                // Subtracting twice a negative value flips its sign. For example, -7 becomes -7 -
                // (-14) = 7.
                BrushEditActivity.this.textViewId = BrushEditActivity.this.textViewId - BrushEditActivity.this.textViewId * 2;
            }
            textView.setId(BrushEditActivity.this.textViewId);

            // Without this entry, hideControlItems would never find the view, and its handles
            // would stay visible in the saved image.
            viewIds.add(BrushEditActivity.this.textViewId);
        }
    };

    /**
     * Instance flag, unlike the static toggles. true means the blur panel is closed and the next
     * tap on the blur button opens it.
     */
    private boolean blurToggle = true;
    private boolean colorToggle = true;
    ArrayList<FrameLayout> frameList = new ArrayList<>();
    private boolean isMagicApplied = false;
    /**
     * Receives the random viewId on brush picks in the grid's click listener.
     */
    ArrayList<Integer> brushViewIds = new ArrayList<>();
    /**
     * A 4×5 colour matrix that starts as the identity. Slots 4, 9 and 14 are the offsets added to
     * red, green and blue. applyBrightness writes only those three and leaves alpha untouched.
     */
    public float[] brightnessMatrix = {
            1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };

    /**
     * Finds which brush item was clicked by comparing views, starting at index 1, and stores i - 1
     * as MagicBrushState.selectedIndex. For example, item 3 gives 2. It then stores filterBitmap
     * as both the selected and the original bitmap in MagicBrushState and shows it in
     * resultImageView.
     */
    View.OnClickListener brushItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i = 1; i < BrushEditActivity.this.brushItems.size(); i++) {
                if (view == BrushEditActivity.this.brushItems.get(i)) {
                    Bitmap bitmap = BrushEditActivity.this.filterBitmap;
                    MagicBrushState.selectedIndex = i - 1;
                    if (i != 0) {
                        bitmap = BrushEditActivity.this.filterBitmap;
                    }
                    MagicBrushState.selectedBitmap = bitmap;
                    MagicBrushState.originalBitmap = MagicBrushState.selectedBitmap;
                    BrushEditActivity.this.resultImageView.setImageBitmap(MagicBrushState.selectedBitmap);
                }
            }
        }
    };
    /**
     * Blur radius passed to BlurUtils.blur. The blur seek bar recomputes it as progress / 4 + 1,
     * so the setProgress(50) in bindViews turns the starting 16 into 13.
     */
    int blurRadius = 16;
    ArrayList<Integer> viewIds = new ArrayList<>();

    /**
     * Both ends are inclusive: nextInt(max - min + 1) returns 0 to max - min, and adding min
     * shifts that range. For example, randomBetween(0, 12) calls nextInt(13) and yields 0 to 12.
     */
    public static int randomBetween(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * Requests a native banner ad with the placement id from R.string.native_banner. When it
     * loads, the ad is rendered 50 units high into native_ad_container. On error, the loading and
     * failed views are hidden instead.
     */
    private void loadBannerAd()
    {
        nativeBannerAd = new NativeBannerAd(this, getResources().getString(R.string.native_banner));
        nativeBannerAd.setAdListener(new NativeAdListener()
        {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Any exception while hiding the placeholder views is only printed, so a failed ad
                // request never stops the editor.
                try {
                    findViewById(R.id.txtLoading).setVisibility(View.GONE);
                    findViewById(R.id.failed).setVisibility(View.GONE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // An invalidated ad is dropped before anything is rendered, and the loading text
                // stays as it was.
                if (ad.isAdInvalidated()) {
                    return;
                }

                try {
                    findViewById(R.id.txtLoading).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                View adView = NativeBannerAdView.render(BrushEditActivity.this, nativeBannerAd, NativeBannerAdView.Type.HEIGHT_50);
                LinearLayout nativeAdContainer = findViewById(R.id.native_ad_container);
                nativeAdContainer.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // The listener is attached before loadAd, so the result of this request is delivered to
        // the callbacks above.
        nativeBannerAd.loadAd();
    }

    /**
     * Adds the same offset, progress - 255, to the red, green and blue channels, then sets the
     * matrix as the view's colour filter. The brightness bar passes its progress plus 100, so the
     * offset is really progress - 155. Progress 155 leaves the image unchanged, and progress 0
     * subtracts 155 from each channel.
     */
    private void applyBrightness(ImageView imageView, int progress) {
        float enhanceValue = progress - 255;
        brightnessMatrix[4] = enhanceValue;
        brightnessMatrix[9] = enhanceValue;
        brightnessMatrix[14] = enhanceValue;
        imageView.setColorFilter(new ColorMatrixColorFilter(brightnessMatrix));
    }

    /**
     * Looks up the controls, attaches the activity or small anonymous listeners, and sets the
     * starting visibility of the panels. The background shows StartRealAppActivity.selectedBitmap
     * center-cropped, and the blur listener later replaces it with blurred copies.
     */
    private void bindViews() {
        this.backButton = this.findViewById(R.id.ivBack);
        this.backButton.setOnClickListener(this);
        this.colorFilterButton = this.findViewById(R.id.iv_colorfilter1);
        this.colorFilterLayout = this.findViewById(R.id.ll_bright_h1);
        this.colorFilterButton.setOnClickListener(this);
        this.saveButton = this.findViewById(R.id.ivSave);
        this.saveButton.setOnClickListener(this);
        this.colorFilterLayout.setVisibility(View.GONE);
        this.backgroundImageView = this.findViewById(R.id.imgView_backgroundImage);
        // The background starts unblurred. The setProgress(50) call further down replaces it with
        // a blur of radius 13.
        this.backgroundImageView.setImageBitmap(StartRealAppActivity.selectedBitmap);
        this.backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        this.blurSeekBar = this.findViewById(R.id.sb_bluring);
        this.blurLayout = this.findViewById(R.id.ll_blur);
        this.mainFrame = this.findViewById(R.id.mainFrm);

        overlayFrame = this.findViewById(R.id.main_frm3);
        // Taps on the overlay frame only hide the handles of stickers and text, and nothing else
        // changes.
        overlayFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrushEditActivity.this.hideControlItems();
            }
        });

        this.mainFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrushEditActivity.this.hideControlItems();
            }
        });

        this.blurIcon = this.findViewById(R.id.iv_blur);
        this.footer = this.findViewById(R.id.footer);
        this.footer.setOnClickListener(this);
        this.magicButton = this.findViewById(R.id.llMagic);
        this.magicButton.setOnClickListener(this);
        this.stickerButton = this.findViewById(R.id.llSticker);
        this.stickerButton.setOnClickListener(this);
        this.textButton = this.findViewById(R.id.llText);
        this.textButton.setOnClickListener(this);
        this.brightnessButton = this.findViewById(R.id.llbright);
        this.brightnessButton.setOnClickListener(this);
        this.brightnessSeekBar = this.findViewById(R.id.seek_brightness);
        this.magicGrid = this.findViewById(R.id.grid_magic);

        this.blurButton = this.findViewById(R.id.llBlur);
        this.blurButton.setOnClickListener(this);
        this.magicIcon = this.findViewById(R.id.iv_magic);
        this.stickerIcon = this.findViewById(R.id.iv_sticker);
        textIcon = this.findViewById(R.id.iv_text);
        this.brightnessIcon = this.findViewById(R.id.iv_brightness);
        // This replaces the anonymous listener set on mainFrame above. onClick's mainFrm case
        // calls hideControlItems too, so a tap on the frame still has the same effect.
        this.mainFrame.setOnClickListener(this);
        this.magicLayout = this.findViewById(R.id.ll_magic_h);
        this.magicLayout.setVisibility(View.INVISIBLE);

        this.brightnessLayout = this.findViewById(R.id.ll_bright_h);
        this.brightnessLayout.setVisibility(View.INVISIBLE);

        this.clearMagicButton = this.findViewById(R.id.clear_magic);
        this.clearMagicButton.setOnClickListener(this);
        this.doneMagicButton = this.findViewById(R.id.done_magic);
        this.doneMagicButton.setOnClickListener(this);
        this.effectList = this.findViewById(R.id.effectList);
        this.filterScrollView = this.findViewById(R.id.hsFilterList);
        this.filterListLayout = this.findViewById(R.id.llhsList);

        // Created here so the setIs_touch calls in onClick have an instance before any brush has
        // been picked. The grid listener replaces it on each pick.
        this.brushTouchView = new BrushTouchView(this);

        this.blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division buckets the progress in steps of four, and the +1 keeps the
                // radius at 1 or more. For example, progress 0 gives 1 and progress 50 gives 13.
                BrushEditActivity.this.blurRadius = (progress / 4) + 1;
                try {
                    // Each blur starts from the unblurred selectedBitmap rather than from the
                    // previous result, so moving the bar back and forth never compounds the blur.
                    BrushEditActivity.this.backgroundImageView.setImageBitmap(BlurUtils.blur(BrushEditActivity.this, StartRealAppActivity.selectedBitmap, BrushEditActivity.this.blurRadius));
                } catch (Exception e) {
                }
            }
        });
        try {
            // Moving the bar to 50 fires onProgressChanged when 50 differs from the current
            // progress, so the background opens already blurred with a radius of 13.
            this.blurSeekBar.setProgress(50);
        } catch (Exception exception) {
        }
        this.brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The +100 shifts the bar's range before applyBrightness subtracts 255.
                applyBrightness(BrushEditActivity.this.resultImageView, progress + 100);
            }
        });

        SeekBar seekBarColorfilter = this.findViewById(R.id.seekBarColorfilter);
        seekBarColorfilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only zero versus non-zero matters here. Every other progress change picks a
                // fresh random colour, so dragging the bar keeps switching colours, and going back
                // to 0 removes the overlay.
                final Random rnd = new Random();
                if (progress == 0) {
                    BrushEditActivity.this.resultImageView.clearColorFilter();
                } else {
                    // nextInt(255) yields 0 to 254 for each channel. The colour is blended over
                    // the image in OVERLAY mode.
                    BrushEditActivity.this.resultImageView.setColorFilter(new PorterDuffColorFilter(Color.rgb(rnd.nextInt(255), rnd.nextInt(255), rnd.nextInt(255)), PorterDuff.Mode.OVERLAY));
                }
            }
        });
    }

    /**
     * Looks up each recorded id inside mainFrame and hides the handles of sticker and text views.
     * An id that no longer resolves gives null, which fails both instanceof checks, so it is
     * skipped.
     */
    private void hideControlItems()
    {
        for(int i=0;i<viewIds.size();i++)
        {
            View v= mainFrame.findViewById(viewIds.get(i));
            if(v instanceof  StickerView)
            {
                ((StickerView) v).setControlItemsHidden(true);
            }
            if(v instanceof  TextStickerView)
            {
                ((TextStickerView) v).setControlItemsHidden(true);
            }
        }
    }

    /**
     * Binds brushFrame and the snapshot view, fills the grid from brushIds, and installs the click
     * listener that prepares a new drawing layer for the chosen brush.
     */
    private void setupMagicGrid() {
        brushFrame = this.findViewById(R.id.main_frm2);
        this.magicImageView = this.findViewById(R.id.magic_image);
        loadBrushIds();
        this.magicBrushAdapter = new MagicBrushAdapter(this, this.brushIds);
        this.magicGrid.setAdapter(this.magicBrushAdapter);
        this.magicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Every pick resets the static tint and drawCount on BrushTouchView and draws a
                // new positive viewId. This happens before the branch, even for a position that
                // ends in the final return.
                selectedBrush = position;
                BrushTouchView.tint = 0;
                BrushTouchView.drawCount = 0;
                viewId = new Random().nextInt();
                if (viewId < 0) {
                    viewId -= viewId * 2;
                }
                // Branches 0 to 9 follow one pattern. They snapshot brushFrame into
                // magicImageView, take the current BrushTouchView out, create a fresh one, decode
                // and scale the four stamp images, and rotate them with the shared matrix. They
                // differ in the images, the scale sizes, and, in branch 2, the point where
                // angleIndex is drawn.
                if (selectedBrush == 0) {
                    BrushTouchView.drawCount = 0;
                    brushViewIds.add(viewId);
                    // The snapshot is taken before the old drawing view is removed, so the strokes
                    // it holds are kept in magicImageView.
                    capturedFrame = captureMainFrame();
                    magicImageView.setImageBitmap(capturedFrame);
                    brushFrame.invalidate();
                    brushFrame.removeView(brushTouchView);
                    // Applies the angle left over from the previous pick. On the very first pick,
                    // angleIndex is 0 and the matrix is the identity, so brush1 is not rotated.
                    rotationMatrix.postRotate(angleIndex);
                    brushTouchView = new BrushTouchView(BrushEditActivity.this);
                    brushFrame.removeView(brushTouchView);
                    brush1 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_star_1);
                    brush2 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_star_2);
                    brush3 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_star_3);
                    brush4 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_star_4);
                    // Stamp sizes in pixels. The last argument picks filtered scaling; the false
                    // used for some brush4 sizes gives nearest-neighbour scaling.
                    brush1 = Bitmap.createScaledBitmap(brush1, 92,100, true);
                    brush2 = Bitmap.createScaledBitmap(brush2, 80,70, true);
                    brush3 = Bitmap.createScaledBitmap(brush3, 85,75, true);
                    brush4 = Bitmap.createScaledBitmap(brush4, 80,70, true);
                    // createBitmap with a matrix returns a copy sized to the bounds of the rotated
                    // image. After a 45 degree turn, for example, the copy is wider and taller
                    // than 92 by 100.
                    brush1 = Bitmap.createBitmap(brush1, 0, 0, brush1.getWidth(), brush1.getHeight(), rotationMatrix, true);
                    // Example trace starting from an identity matrix: if angleIndex comes out as
                    // 3, the next two calls add 180 and rotationAngles[3] = 90, so brush2 and
                    // brush3 are turned by 270 degrees. A further random index of 1 adds 30, and
                    // brush4 is turned by 300. The final postRotate(3) then leaves 303 for the
                    // next pick's brush1.
                    angleIndex = randomBetween(0, 12);
                    rotationMatrix.postRotate(180f);
                    rotationMatrix.postRotate(rotationAngles[angleIndex]);
                    // brush2 stays unrotated. Only rotatedBrush2 gets the turn.
                    rotatedBrush2 = Bitmap.createBitmap(brush2, 0, 0, brush2.getWidth(), brush2.getHeight(), rotationMatrix, true);
                    brush3 = Bitmap.createBitmap(brush3, 0, 0, brush3.getWidth(), brush3.getHeight(), rotationMatrix, true);
                    // A second random angle drawn after brush3, so brush4, which is rotated after
                    // the branches, ends up at a different angle from brush2 and brush3.
                    rotationMatrix.postRotate(rotationAngles[randomBetween(0, 12)]);
                } else if (selectedBrush == 1) {
                    BrushTouchView.drawCount = 0;
                    brushViewIds.add(viewId);
                    capturedFrame = captureMainFrame();
                    magicImageView.setImageBitmap(capturedFrame);
                    brushFrame.invalidate();
                    brushFrame.removeView(brushTouchView);
                    rotationMatrix.postRotate(angleIndex);
                    brushTouchView = new BrushTouchView(BrushEditActivity.this);
                    brushFrame.removeView(brushTouchView);
                    brush1 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_chocolate_1);
                    brush2 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_chocolate_2);
                    brush3 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_chocolate_3);
                    brush4 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_chocolate_4);

                    brush1 = Bitmap.createScaledBitmap(brush1, 92, 90, true);
                    brush2 = Bitmap.createScaledBitmap(brush2, 80,70, true);
                    brush3 = Bitmap.createScaledBitmap(brush3, 85,75, true);
                    brush4 = Bitmap.createScaledBitmap(brush4, 92, 92, false);
                    brush1 = Bitmap.createBitmap(brush1, 0, 0, brush1.getWidth(), brush1.getHeight(), rotationMatrix, true);
                    angleIndex = randomBetween(0, 12);
                    rotationMatrix.postRotate(180f);
                    rotationMatrix.postRotate(rotationAngles[angleIndex]);
                    rotatedBrush2 = Bitmap.createBitmap(brush2, 0, 0, brush2.getWidth(), brush2.getHeight(), rotationMatrix, true);
                    brush3 = Bitmap.createBitmap(brush3, 0, 0, brush3.getWidth(), brush3.getHeight(), rotationMatrix, true);
                    rotationMatrix.postRotate(rotationAngles[randomBetween(0, 12)]);
                } else if (selectedBrush == 2) {
                    BrushTouchView.drawCount = 0;
                    capturedFrame = captureMainFrame();
                    magicImageView.setImageBitmap(capturedFrame);
                    brushFrame.invalidate();
                    brushFrame.removeView(brushTouchView);
                    brushTouchView = new BrushTouchView(BrushEditActivity.this);
                    // This branch draws angleIndex before decoding and applies it afterwards, so
                    // brush1 here is rotated by the freshly drawn value instead of the one left by
                    // the previous pick.
                    angleIndex = randomBetween(0, 12);
                    brushFrame.removeView(brushTouchView);
                    brush1 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_heart_1);
                    brush2 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_heart_2);
                    brush3 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_heart_3);
                    brush4 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_heart_4);
                    rotationMatrix.postRotate(angleIndex);
                    // In this branch brush3 is scaled first, and without filtering.
                    brush3 = Bitmap.createScaledBitmap(brush3, 92, 100, false);
                    brush1 = Bitmap.createScaledBitmap(brush1, 92, 90, true);
                    brush2 = Bitmap.createScaledBitmap(brush2, 80,70, true);
                    brush4 = Bitmap.createScaledBitmap(brush4, 100,100, false);
                    brush1 = Bitmap.createBitmap(brush1, 0, 0, brush1.getWidth(), brush1.getHeight(), rotationMatrix, true);
                    angleIndex = randomBetween(0, 12);
                    rotationMatrix.postRotate(180f);
                    rotationMatrix.postRotate(rotationAngles[angleIndex]);
                    rotatedBrush2 = Bitmap.createBitmap(brush2, 0, 0, brush2.getWidth(), brush2.getHeight(), rotationMatrix, true);
                    brush3 = Bitmap.createBitmap(brush3, 0, 0, brush3.getWidth(), brush3.getHeight(), rotationMatrix, true);
                    rotationMatrix.postRotate(rotationAngles[randomBetween(0, 12)]);
                } else if (selectedBrush == 3) {
                    BrushTouchView.drawCount = 0;
                    brushViewIds.add(viewId);
                    capturedFrame = captureMainFrame();
                    magicImageView.setImageBitmap(capturedFrame);
                    brushFrame.invalidate();
                    brushFrame.removeView(brushTouchView);
                    rotationMatrix.postRotate(angleIndex);
                    brushTouchView = new BrushTouchView(BrushEditActivity.this);
                    brushFrame.removeView(brushTouchView);
                    brush1 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_bubble_1);
                    brush2 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_bubble_2);
                    brush3 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_bubble_3);
                    brush4 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_bubble_4);
                    brush1 = Bitmap.createScaledBitmap(brush1, 100, 90, true);
                    brush2 = Bitmap.createScaledBitmap(brush2, 80,70, true);
                    brush3 = Bitmap.createScaledBitmap(brush3, 85,75, true);
                    brush4 = Bitmap.createScaledBitmap(brush4, 92, 100, false);
                    brush1 = Bitmap.createBitmap(brush1, 0, 0, brush1.getWidth(), brush1.getHeight(), rotationMatrix, true);
                    angleIndex = randomBetween(0, 12);
                    rotationMatrix.postRotate(180f);
                    rotationMatrix.postRotate(rotationAngles[angleIndex]);
                    rotatedBrush2 = Bitmap.createBitmap(brush2, 0, 0, brush2.getWidth(), brush2.getHeight(), rotationMatrix, true);
                    brush3 = Bitmap.createBitmap(brush3, 0, 0, brush3.getWidth(), brush3.getHeight(), rotationMatrix, true);
                    rotationMatrix.postRotate(rotationAngles[randomBetween(0, 12)]);
                } else if (selectedBrush == 4) {
                    BrushTouchView.drawCount = 0;
                    brushViewIds.add(viewId);
                    capturedFrame = captureMainFrame();
                    magicImageView.setImageBitmap(capturedFrame);
                    brushFrame.invalidate();
                    brushFrame.removeView(brushTouchView);
                    rotationMatrix.postRotate(angleIndex);
                    brushTouchView = new BrushTouchView(BrushEditActivity.this);
                    brushFrame.removeView(brushTouchView);
                    brush1 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_ball_1);
                    brush2 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_ball_2);
                    brush3 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_ball_3);
                    brush4 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_ball_4);
                    brush1 = Bitmap.createScaledBitmap(brush1, 100, 90, true);
                    brush2 = Bitmap.createScaledBitmap(brush2, 80,70, true);
                    brush3 = Bitmap.createScaledBitmap(brush3, 85, 75, true);
                    brush4 = Bitmap.createScaledBitmap(brush4, 120, 120, false);
                    brush1 = Bitmap.createBitmap(brush1, 0, 0, brush1.getWidth(), brush1.getHeight(), rotationMatrix, true);
                    angleIndex = randomBetween(0, 12);
                    rotationMatrix.postRotate(180f);
                    rotationMatrix.postRotate(rotationAngles[angleIndex]);
                    rotatedBrush2 = Bitmap.createBitmap(brush2, 0, 0, brush2.getWidth(), brush2.getHeight(), rotationMatrix, true);
                    brush3 = Bitmap.createBitmap(brush3, 0, 0, brush3.getWidth(), brush3.getHeight(), rotationMatrix, true);
                    rotationMatrix.postRotate(rotationAngles[randomBetween(0, 12)]);
                } else if (selectedBrush == 5) {
                    BrushTouchView.drawCount = 0;
                    brushViewIds.add(viewId);
                    capturedFrame = captureMainFrame();
                    magicImageView.setImageBitmap(capturedFrame);
                    brushFrame.invalidate();
                    brushFrame.removeView(brushTouchView);
                    rotationMatrix.postRotate(angleIndex);
                    brushTouchView = new BrushTouchView(BrushEditActivity.this);
                    brushFrame.removeView(brushTouchView);
                    brush1 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_flower_1);
                    brush2 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_flower_2);
                    brush3 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_flower_3);
                    brush4 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_flower_4);
                    brush1 = Bitmap.createScaledBitmap(brush1, 92, 90, true);
                    brush2 = Bitmap.createScaledBitmap(brush2, 80,70, true);
                    brush3 = Bitmap.createScaledBitmap(brush3, 85,75, true);
                    brush4 = Bitmap.createScaledBitmap(brush4, 92, 92, false);
                    brush1 = Bitmap.createBitmap(brush1, 0, 0, brush1.getWidth(), brush1.getHeight(), rotationMatrix, true);
                    angleIndex = randomBetween(0, 12);
                    rotationMatrix.postRotate(180f);
                    rotationMatrix.postRotate(rotationAngles[angleIndex]);
                    rotatedBrush2 = Bitmap.createBitmap(brush2, 0, 0, brush2.getWidth(), brush2.getHeight(), rotationMatrix, true);
                    brush3 = Bitmap.createBitmap(brush3, 0, 0, brush3.getWidth(), brush3.getHeight(), rotationMatrix, true);
                    rotationMatrix.postRotate(rotationAngles[randomBetween(0, 12)]);
                } else if (selectedBrush == 6) {
                    BrushTouchView.drawCount = 0;
                    brushViewIds.add(viewId);
                    capturedFrame = captureMainFrame();
                    magicImageView.setImageBitmap(capturedFrame);
                    brushFrame.invalidate();
                    brushFrame.removeView(brushTouchView);
                    rotationMatrix.postRotate(angleIndex);
                    brushTouchView = new BrushTouchView(BrushEditActivity.this);
                    brushFrame.removeView(brushTouchView);
                    brush1 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_star_effect_1);
                    brush2 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_star_effect_2);
                    brush3 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_star_effect_3);
                    brush4 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_star_effect_3);
                    brush1 = Bitmap.createScaledBitmap(brush1, 92, 90, true);
                    brush2 = Bitmap.createScaledBitmap(brush2, 80,70, true);
                    brush3 = Bitmap.createScaledBitmap(brush3, 85,75, true);
                    brush4 = Bitmap.createScaledBitmap(brush4, 92, 92, false);
                    brush1 = Bitmap.createBitmap(brush1, 0, 0, brush1.getWidth(), brush1.getHeight(), rotationMatrix, true);
                    angleIndex = randomBetween(0, 12);
                    rotationMatrix.postRotate(180f);
                    rotationMatrix.postRotate(rotationAngles[angleIndex]);
                    rotatedBrush2 = Bitmap.createBitmap(brush2, 0, 0, brush2.getWidth(), brush2.getHeight(), rotationMatrix, true);
                    brush3 = Bitmap.createBitmap(brush3, 0, 0, brush3.getWidth(), brush3.getHeight(), rotationMatrix, true);
                    rotationMatrix.postRotate(rotationAngles[randomBetween(0, 12)]);
                } else if (selectedBrush == 7) {
                    BrushTouchView.drawCount = 0;
                    brushViewIds.add(viewId);
                    capturedFrame = captureMainFrame();
                    magicImageView.setImageBitmap(capturedFrame);
                    brushFrame.invalidate();
                    brushFrame.removeView(brushTouchView);
                    rotationMatrix.postRotate(angleIndex);
                    brushTouchView = new BrushTouchView(BrushEditActivity.this);
                    brushFrame.removeView(brushTouchView);
                    brush1 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_butterfly_1);
                    brush2 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_butterfly_2);
                    brush3 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_butterfly_3);
                    brush4 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_butterfly_4);
                    brush1 = Bitmap.createScaledBitmap(brush1, 92, 90, true);
                    brush2 = Bitmap.createScaledBitmap(brush2, 80,70, true);
                    brush3 = Bitmap.createScaledBitmap(brush3, 85,75, true);
                    brush4 = Bitmap.createScaledBitmap(brush4, 92, 92, false);
                    brush1 = Bitmap.createBitmap(brush1, 0, 0, brush1.getWidth(), brush1.getHeight(), rotationMatrix, true);
                    angleIndex = randomBetween(0, 12);
                    rotationMatrix.postRotate(180f);
                    rotationMatrix.postRotate(rotationAngles[angleIndex]);
                    rotatedBrush2 = Bitmap.createBitmap(brush2, 0, 0, brush2.getWidth(), brush2.getHeight(), rotationMatrix, true);
                    brush3 = Bitmap.createBitmap(brush3, 0, 0, brush3.getWidth(), brush3.getHeight(), rotationMatrix, true);
                    rotationMatrix.postRotate(rotationAngles[randomBetween(0, 12)]);
                } else if (selectedBrush == 8) {
                    BrushTouchView.drawCount = 0;
                    brushViewIds.add(viewId);
                    capturedFrame = captureMainFrame();
                    magicImageView.setImageBitmap(capturedFrame);
                    brushFrame.invalidate();
                    brushFrame.removeView(brushTouchView);
                    rotationMatrix.postRotate(angleIndex);
                    brushTouchView = new BrushTouchView(BrushEditActivity.this);
                    brushFrame.removeView(brushTouchView);
                    brush1 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_diamond_1);
                    brush2 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_diamond_2);
                    brush3 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_diamond_3);
                    brush4 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_diamond_4);
                    brush1 = Bitmap.createScaledBitmap(brush1, 92, 90, true);
                    brush2 = Bitmap.createScaledBitmap(brush2, 80,70, true);
                    brush3 = Bitmap.createScaledBitmap(brush3, 85,75, true);
                    brush4 = Bitmap.createScaledBitmap(brush4, 92, 92, false);
                    brush1 = Bitmap.createBitmap(brush1, 0, 0, brush1.getWidth(), brush1.getHeight(), rotationMatrix, true);
                    angleIndex = randomBetween(0, 12);
                    rotationMatrix.postRotate(180f);
                    rotationMatrix.postRotate(rotationAngles[angleIndex]);
                    rotatedBrush2 = Bitmap.createBitmap(brush2, 0, 0, brush2.getWidth(), brush2.getHeight(), rotationMatrix, true);
                    brush3 = Bitmap.createBitmap(brush3, 0, 0, brush3.getWidth(), brush3.getHeight(), rotationMatrix, true);
                    rotationMatrix.postRotate(rotationAngles[randomBetween(0, 12)]);
                } else if (selectedBrush == 9) {
                    BrushTouchView.drawCount = 0;
                    brushViewIds.add(viewId);
                    capturedFrame = captureMainFrame();
                    magicImageView.setImageBitmap(capturedFrame);
                    brushFrame.invalidate();
                    brushFrame.removeView(brushTouchView);
                    rotationMatrix.postRotate(angleIndex);
                    brushTouchView = new BrushTouchView(BrushEditActivity.this);
                    brushFrame.removeView(brushTouchView);
                    brush1 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_leaf_1);
                    brush2 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_leaf_2);
                    brush3 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_leaf_3);
                    brush4 = BitmapFactory.decodeResource(BrushEditActivity.this.getResources(), R.mipmap.ic_leaf_2);
                    brush1 = Bitmap.createScaledBitmap(brush1, 92, 90, true);
                    brush2 = Bitmap.createScaledBitmap(brush2, 80,70, true);
                    brush3 = Bitmap.createScaledBitmap(brush3, 85,75, true);
                    brush4 = Bitmap.createScaledBitmap(brush4, 92, 92, false);
                    brush1 = Bitmap.createBitmap(brush1, 0, 0, brush1.getWidth(), brush1.getHeight(), rotationMatrix, true);
                    angleIndex = randomBetween(0, 12);
                    rotationMatrix.postRotate(180f);
                    rotationMatrix.postRotate(rotationAngles[angleIndex]);
                    rotatedBrush2 = Bitmap.createBitmap(brush2, 0, 0, brush2.getWidth(), brush2.getHeight(), rotationMatrix, true);
                    brush3 = Bitmap.createBitmap(brush3, 0, 0, brush3.getWidth(), brush3.getHeight(), rotationMatrix, true);
                    rotationMatrix.postRotate(rotationAngles[randomBetween(0, 12)]);
                } else {
                    // A position outside 0 to 9 stops here. No bitmaps are changed and no view is
                    // added, although the counters and viewId above have already been reset.
                    return;
                }

                // brush4 is rotated by the total matrix, which by now includes both random angles.
                brush4 = Bitmap.createBitmap(brush4, 0, 0, brush4.getWidth(), brush4.getHeight(), rotationMatrix, true);
                // This angle stays in the matrix and is the starting rotation that the next pick's
                // brush1 gets.
                rotationMatrix.postRotate(angleIndex);
                // The fresh drawing view is added last, so it becomes the top child of brushFrame.
                brushFrame.addView(brushTouchView);
            }
        });
    }

    /**
     * Grid position maps to branch number. For example, position 0 shows ic_magic_brush_8 and runs
     * branch 0, which decodes the ic_star images. Reordering these entries changes which stamps
     * each icon loads.
     */
    private void loadBrushIds() {
        this.brushIds = new ArrayList<>();
        this.brushIds.add(R.drawable.ic_magic_brush_8);
        this.brushIds.add(R.drawable.ic_magic_brush_5);
        this.brushIds.add(R.drawable.ic_magic_brush_1);
        this.brushIds.add(R.drawable.ic_magic_brush_7);
        this.brushIds.add(R.drawable.ic_magic_brush_6);
        this.brushIds.add(R.drawable.ic_magic_brush_3);
        this.brushIds.add(R.drawable.ic_magic_brush_9);
        this.brushIds.add(R.drawable.ic_magic_brush_4);
        this.brushIds.add(R.drawable.ic_magic_brush_2);
        this.brushIds.add(R.drawable.ic_magic_brush_10);
    }

    /**
     * recycle frees the pixel memory. Clearing the field afterwards means a second call skips the
     * recycle and the field no longer points at a freed bitmap.
     */
    private void recycleCachedBitmap() {
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    /**
     * Copies brushFrame's drawing cache into a separate bitmap and returns it. The cache is
     * switched off right after, so only the copy outlives the call.
     */
    private Bitmap captureMainFrame() {
        // The drawing cache is built only while this flag is on, and getDrawingCache reads it.
        brushFrame.setDrawingCacheEnabled(true);
        // The copy is needed because turning the cache off on the next lines lets the view drop
        // the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(brushFrame.getDrawingCache());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bitmap.setConfig(Bitmap.Config.ARGB_8888);
        }
        brushFrame.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Handles the sticker picker's reply. A cancelled result or any other request code is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 3 is the request code that the llSticker case passes to startActivityForResult.
            if (requestCode == 3) {
                this.stickerView = new StickerView(this);
                // With RESULT_OK, the picker is expected to return data carrying an int extra
                // named stickerID, used here as an image resource id.
                this.extras = data.getExtras();
                this.stickerId = this.extras.getInt("stickerID");
                this.stickerView.setImageResource(this.stickerId);
                this.viewId = new Random().nextInt();
                if (this.viewId < 0) {
                    this.viewId -= this.viewId * 2;
                }
                this.stickerView.setId(this.viewId);

                this.viewIds.add(viewId);

                // A tap on the sticker shows its handles again, while taps on mainFrame and other
                // areas hide them through hideControlItems.
                this.stickerView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ((StickerView) view).setControlItemsHidden(false);
                    }
                });
                // The sticker goes on mainFrame, so it is included in the frame that SaveImageTask
                // flattens.
                this.mainFrame.addView(this.stickerView);
            }

        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested, so only the first entry of grantResults is checked.
        // When it is denied, nothing happens and the user can tap save again.
        if (requestCode == 5 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new SaveImageTask().execute(new String[0]);
        }
    }

    /**
     * Frees the cached bitmap before the default back handling finishes the activity.
     */
    public void onBackPressed() {
        recycleCachedBitmap();
        super.onBackPressed();
    }

    /**
     * Each tool case closes the panels of the other tools and sets their toggles back to true, so
     * the next tap on any of those buttons opens its panel fresh.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clear_magic:

                // Clearing shows the brush panel and footer, empties the snapshot, resets
                // drawCount and swaps in a new BrushTouchView. The new view is not added to
                // brushFrame here; picking a brush in the grid adds one.
                effectList.setVisibility(View.INVISIBLE);
                magicLayout.setVisibility(View.VISIBLE);
                footer.setVisibility(View.VISIBLE);
                BrushTouchView.drawCount = 0;
                magicImageView.setImageBitmap(null);
                brushFrame.invalidate();
                brushFrame.removeView(brushTouchView);
                brushTouchView = new BrushTouchView(this);
                brushFrame.removeView(brushTouchView);
                return;

            case R.id.ivBack:
                finish();
                return;

            case R.id.ivSave:

                // Handles are hidden first so the selection frames of stickers and text are not
                // drawn into the saved bitmap.
                hideControlItems();
                effectList.setVisibility(View.INVISIBLE);
                colorToggle = true;
                magicToggle = true;
                stickerToggle = true;
                textToggle = true;
                brightnessToggle = true;
                this.magicIcon.setColorFilter(null);
                this.stickerIcon.setColorFilter(null);
                textIcon.setColorFilter(null);
                this.brightnessIcon.setColorFilter(null);
                this.magicGrid.setVisibility(View.INVISIBLE);
                this.brightnessLayout.setVisibility(View.INVISIBLE);
                this.clearMagicButton.setVisibility(View.INVISIBLE);
                this.doneMagicButton.setVisibility(View.INVISIBLE);
                this.colorFilterLayout.setVisibility(View.GONE);

                // Below API 23 the storage permission is granted at install, so saving starts at
                // once. Otherwise it starts at once when the permission is already held; when it
                // is not, request code 5 is sent, and saving starts once it is granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Each start makes a new SaveImageTask, because an AsyncTask instance can be
                    // executed only once.
                    new SaveImageTask().execute(new String[0]);
                } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    new SaveImageTask().execute(new String[0]);
                } else {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                    }
                }
                return;

            // Opens only the colour filter panel. No toggle flag is changed.
            case R.id.iv_colorfilter1:
                brightnessLayout.setVisibility(View.INVISIBLE);
                blurLayout.setVisibility(View.INVISIBLE);
                this.blurSeekBar.setVisibility(View.INVISIBLE);
                this.doneMagicButton.setVisibility(View.INVISIBLE);
                this.clearMagicButton.setVisibility(View.INVISIBLE);
                magicGrid.setVisibility(View.INVISIBLE);
                effectList.setVisibility(View.INVISIBLE);
                colorFilterLayout.setVisibility(View.VISIBLE);
                return;

            case R.id.llBlur:

                // The first tap shows the blur bar and its layout. The next tap hides them and
                // clears the blur icon's tint.
                if (this.blurToggle) {
                    this.blurSeekBar.setVisibility(View.VISIBLE);
                    blurLayout.setVisibility(View.VISIBLE);
                    this.blurToggle = false;
                } else {

                    blurIcon.setColorFilter(null);
                    this.blurSeekBar.setVisibility(View.INVISIBLE);
                    this.blurLayout.setVisibility(View.INVISIBLE);
                    this.blurToggle = true;

                }
                hideControlItems();

                magicToggle = true;
                stickerToggle = true;
                textToggle = true;
                brightnessToggle = true;
                colorToggle = true;
                this.magicIcon.setColorFilter(null);
                this.stickerIcon.setColorFilter(null);
                textIcon.setColorFilter(null);
                this.brightnessIcon.setColorFilter(null);
                this.doneMagicButton.setVisibility(View.INVISIBLE);
                this.clearMagicButton.setVisibility(View.INVISIBLE);
                this.magicGrid.setVisibility(View.INVISIBLE);
                this.brightnessLayout.setVisibility(View.INVISIBLE);
                this.effectList.setVisibility(View.INVISIBLE);
                colorFilterLayout.setVisibility(View.GONE);
                return;
            case R.id.llMagic:
                // The string "true" is passed on to BrushTouchView as the touch setting. The other
                // tool cases pass "false".
                brushTouchView.setIs_touch("true");
                // The first tap shows the brush grid with the clear button. A second tap hides
                // them again, yet the brush layout itself is made visible on both paths below.
                if (magicToggle) {
                    this.magicGrid.setVisibility(View.VISIBLE);
                    this.doneMagicButton.setVisibility(View.INVISIBLE);
                    this.clearMagicButton.setVisibility(View.VISIBLE);
                    magicToggle = false;
                } else {
                    this.magicIcon.setColorFilter(null);
                    this.doneMagicButton.setVisibility(View.INVISIBLE);
                    this.magicGrid.setVisibility(View.INVISIBLE);
                    this.clearMagicButton.setVisibility(View.INVISIBLE);
                    magicToggle = true;

                }
                colorToggle = true;
                stickerToggle = true;
                textToggle = true;
                brightnessToggle = true;
                this.blurIcon.setColorFilter(null);
                this.blurSeekBar.setVisibility(View.INVISIBLE);
                blurLayout.setVisibility(View.INVISIBLE);

                this.blurToggle = true;
                this.stickerIcon.setColorFilter(null);
                textIcon.setColorFilter(null);
                this.brightnessIcon.setColorFilter(null);
                this.effectList.setVisibility(View.INVISIBLE);
                this.brightnessLayout.setVisibility(View.INVISIBLE);
                magicLayout.setVisibility(View.VISIBLE);
                colorFilterLayout.setVisibility(View.GONE);
                return;
            case R.id.llSticker:
                brushTouchView.setIs_touch("false");
                // Opening the picker uses request code 3, which onActivityResult matches to add
                // the sticker.
                if (stickerToggle) {
                    startActivityForResult(new Intent(this, StickerListActivity.class), 3);
                    magicToggle = false;
                } else {
                    magicToggle = true;
                }

                this.blurIcon.setColorFilter(null);

                blurLayout.setVisibility(View.INVISIBLE);
                this.blurSeekBar.setVisibility(View.INVISIBLE);
                this.blurToggle = true;

                colorToggle = true;
                magicToggle = true;
                textToggle = true;
                brightnessToggle = true;
                this.magicIcon.setColorFilter(null);
                textIcon.setColorFilter(null);
                this.brightnessIcon.setColorFilter(null);
                this.doneMagicButton.setVisibility(View.INVISIBLE);
                this.clearMagicButton.setVisibility(View.INVISIBLE);
                this.effectList.setVisibility(View.INVISIBLE);
                this.magicGrid.setVisibility(View.INVISIBLE);
                this.brightnessLayout.setVisibility(View.INVISIBLE);
                colorFilterLayout.setVisibility(View.GONE);
                return;
            case R.id.llText:
                brushTouchView.setIs_touch("false");
                blurIcon.setColorFilter(null);
                blurLayout.setVisibility(View.INVISIBLE);

                this.blurSeekBar.setVisibility(View.INVISIBLE);
                this.blurToggle = true;
                this.colorToggle = true;

                this.doneMagicButton.setVisibility(View.INVISIBLE);
                this.clearMagicButton.setVisibility(View.INVISIBLE);
                this.effectList.setVisibility(View.INVISIBLE);
                this.brightnessLayout.setVisibility(View.INVISIBLE);
                this.magicGrid.setVisibility(View.INVISIBLE);
                colorFilterLayout.setVisibility(View.GONE);
                hideControlItems();
                // The dialog starts with empty text, and confirmed text arrives through
                // textListener.onTextAdded.
                new TextInputDialog(this, "", textListener).show();
                return;
            case R.id.llbright:
                brushTouchView.setIs_touch("false");
                // Toggles the brightness bar the same way as the blur case: the first tap shows it
                // and the next hides it.
                if (brightnessToggle) {
                    this.brightnessLayout.setVisibility(View.VISIBLE);
                    brightnessToggle = false;
                } else {
                    this.brightnessIcon.setColorFilter(null);
                    this.brightnessLayout.setVisibility(View.INVISIBLE);
                    brightnessToggle = true;
                }

                colorToggle = true;
                hideControlItems();
                stickerToggle = true;
                textToggle = true;
                magicToggle = true;
                blurIcon.setColorFilter(null);
                blurLayout.setVisibility(View.INVISIBLE);
                this.blurSeekBar.setVisibility(View.INVISIBLE);
                this.blurToggle = true;

                this.stickerIcon.setColorFilter(null);
                textIcon.setColorFilter(null);
                this.magicIcon.setColorFilter(null);
                this.doneMagicButton.setVisibility(View.INVISIBLE);
                this.clearMagicButton.setVisibility(View.INVISIBLE);
                this.magicGrid.setVisibility(View.INVISIBLE);
                this.effectList.setVisibility(View.INVISIBLE);
                colorFilterLayout.setVisibility(View.GONE);
                return;
            // Reached for mainFrame taps, since bindViews made the activity that view's listener.
            case R.id.mainFrm:
                hideControlItems();
                return;
            default:
                return;
        }
    }

    /**
     * Order matters here. The window feature has to be requested before setContentView, and
     * bindViews needs the inflated layout. setupMagicGrid uses magicGrid, which bindViews binds.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_editing);
        this.bindViews();

        this.header = this.findViewById(R.id.header);

        this.resultImageView = this.findViewById(R.id.resultImageView);
        this.resultImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideControlItems();
            }
        });

        // The two branches below set resultImageView again, so the bitmap set here is replaced
        // right away.
        resultImageView.setImageBitmap(StartRealAppActivity.resultBitmap);

        baseBitmap = StartRealAppActivity.selectedBitmap;
        originalBitmap = StartRealAppActivity.selectedBitmap;
        Bitmap thumbnail;
        // Shows the previously edited bitmap when BitmapHolder has one, otherwise the selected
        // photo. The 100×100 thumbnail comes from the same source, or from a fixed drawable when
        // nothing was edited yet.
        if (BitmapHolder.editedBitmap == null) {
            this.resultImageView.setImageBitmap(StartRealAppActivity.selectedBitmap);
            thumbnail = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_bln), 100, 100, true);
        } else {
            this.resultImageView.setImageBitmap(BitmapHolder.editedBitmap);
            thumbnail = Bitmap.createScaledBitmap(BitmapHolder.editedBitmap, 100, 100, false);
        }
        // Published in a static holder so other screens can read it without passing it through an
        // Intent.
        BitmapHolder.thumbnail = thumbnail;
        try {
            Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        setupMagicGrid();

        // Requested last, after the editor's own views are wired, so a slow or failed ad does not
        // hold up setting up the editor.
        loadBannerAd();

    }

    /**
     * Destroys the banner ad together with the activity. The null check covers the case where
     * loadBannerAd never ran.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
    }

    /**
     * Its public signature taking a View fits a layout onClick handler. It frees the cached
     * bitmap, then closes the screen.
     */
    public void onImageViewClicked(View view) {
        recycleCachedBitmap();
        finish();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Contract between TextInputDialog and this activity. onTextAdded carries the text, its colour
     * and the font to apply.
     */
    public interface TextListener {
        void onTextChanged(String text);

        void onTextAdded(String text, int color, String fontName, String fontFile);
    }

    /**
     * Saving flattens mainFrame into one bitmap, writes it through ImageSaver, then opens
     * ShareActivity with the saved path, or stays in the editor when writing failed.
     */
    class SaveImageTask extends AsyncTask<String, Integer, String> {
        /**
         * Shown in onPreExecute and dismissed on both the success and the failure path of
         * onSaveFinished.
         */
        ProgressDialog progressDialog;
        String filePath = "";
        /**
         * Set on the UI thread by the saving runnable and read in onSaveFinished to choose between
         * the toast and opening the share screen.
         */
        boolean failed;

        /**
         * Called from doInBackground on the worker thread. It posts the flatten-and-save work to
         * the UI thread and returns null without waiting for that work.
         */
        protected String saveImageInBackground(String... params) {
            // drawing the view must happen on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // The output is exactly as large as mainFrame is at this moment, in full
                    // 32-bit colour.
                    Bitmap mainBitmap = Bitmap.createBitmap(mainFrame.getWidth(), mainFrame.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mainBitmap);
                    // The white fill means transparent areas of the frame come out white in the
                    // saved image.
                    canvas.drawColor(Color.WHITE);
                    // draw renders mainFrame with all its children, which include the added
                    // stickers and text views.
                    BrushEditActivity.this.mainFrame.draw(canvas);

                    // Any Throwable from saving is caught, printed and marked as a failure, so the
                    // UI runnable does not crash.
                    try {
                        // ImageSaver writes the bitmap. Its path is then read back from the static
                        // ImageSaver.savedPath in onSaveFinished.
                        new ImageSaver().save(BrushEditActivity.this, mainBitmap);
                    } catch (Throwable th) {
                        th.printStackTrace();
                        failed = true;
                    }

                }
            });
            return null;
        }

        /**
         * Runs on the UI thread. On failure, it dismisses the dialog and shows a toast, and the
         * editor stays open. Otherwise, it opens ShareActivity with the saved path under the
         * "FilePath" extra and finishes the editor.
         */
        protected void onSaveFinished(String result) {
            super.onPostExecute(result);
            if (this.failed) {
                this.progressDialog.dismiss();
                Toast.makeText(BrushEditActivity.this, "Saving failed", Toast.LENGTH_LONG).show();
                return;
            }
            // The path is taken from a static field that ImageSaver fills, not from the task's
            // result, which is always null.
            this.filePath = ImageSaver.savedPath;
            Intent intent = new Intent(BrushEditActivity.this, ShareActivity.class);
            intent.putExtra("FilePath", this.filePath);
            BrushEditActivity.this.startActivity(intent);
            // Finishing removes the editor from the back stack, so back from the share screen does
            // not return to it.
            BrushEditActivity.this.finish();
            this.progressDialog.dismiss();
        }

        /**
         * Runs on the worker thread and delegates to saveImageInBackground.
         */
        protected String doInBackground(String... params) {
            return saveImageInBackground(params);
        }

        /**
         * Runs on the UI thread after doInBackground returns and delegates to onSaveFinished.
         */
        protected void onPostExecute(String result) {
            onSaveFinished(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(BrushEditActivity.this);
            this.progressDialog.setMessage("please wait...");
            // The dialog cannot be cancelled, so the user cannot close it and keep editing while
            // the task runs.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.show();
        }
    }

}
