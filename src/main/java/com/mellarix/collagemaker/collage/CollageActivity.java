/*
 * Runs the collage editor: it reads a collage type and a list of photo or video URIs from the
 * intent, loads each file into a CollagePortion once the CollageView has been measured, and shows
 * those portions in the view. Edit panels (layout, border, scale, ratio, background and per-item
 * actions) report back through the listener methods, which update the shared CollageData and then
 * rebuild or restyle the portions' paths before redrawing. Saving renders a still image on a
 * worker thread, or, when any portion is a video, asks for a resolution and play mode and hands
 * off to a RenderDialog. Both paths write into one creation folder and then open the share page,
 * and the folder is deleted on exit if it is still empty.
 */
package com.mellarix.collagemaker.collage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mellarix.collagemaker.BaseActivity;
import com.mellarix.collagemaker.BaseFragment;
import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.background.BackgroundData;
import com.mellarix.collagemaker.collage.background.BackgroundFragment;
import com.mellarix.collagemaker.collage.border.BorderFragment;
import com.mellarix.collagemaker.collage.collage_portion.CollagePortion;
import com.mellarix.collagemaker.collage.collage_portion.FixedCollagePortion;
import com.mellarix.collagemaker.collage.collage_portion.FreeStyleCollagePortion;
import com.mellarix.collagemaker.collage.collage_view.CollageView;
import com.mellarix.collagemaker.collage.edit_video.EditVideoFragment;
import com.mellarix.collagemaker.collage.layout.LayoutData;
import com.mellarix.collagemaker.collage.layout.LayoutFragment;
import com.mellarix.collagemaker.collage.layout.generator._FreeStyleCollagePortionsGenerator;
import com.mellarix.collagemaker.collage.ratio.RatioFragment;
import com.mellarix.collagemaker.collage.render.RenderDialog;
import com.mellarix.collagemaker.collage.render.ResolutionChooser;
import com.mellarix.collagemaker.collage.scale.ScaleFragment;
import com.mellarix.collagemaker.others.share_page.ShareAndSaveActivity;
import com.mellarix.collagemaker.util.ContextActivityExtensionsKt;
import com.mellarix.collagemaker.util.FileOperation;
import com.mellarix.collagemaker.util.SharedPrefsUtil;
import com.mellarix.collagemaker.util.Utility;
import com.mellarix.photo.photo_edit.EditPhotoActivity;
import com.mellarix.videoprocessor.composer.VideoEncoder;
import com.mellarix.videoprocessor.composer.collage.CollageComposer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jaiselrahman.filepicker.activity.FilePickerActivity;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is registered as the listener for every edit panel and for the CollageView, so all
 * edits flow back through the callback methods below and land in collageData.
 */
public class CollageActivity extends BaseActivity implements BaseEditFragment.CloseListener,
        LayoutFragment.LayoutSelectionListener,
        BorderFragment.BorderChangeListener,
        ScaleFragment.ScaleChangeListener,
        RatioFragment.RatioListener,
        BackgroundFragment.BackgroundListener,
        SpecificItemActionFragment.ClickAction,
        CollageView.CollagePortionSelectionListener {

    /**
     * The intent must carry this list: onCreate reads its size without a null check, and the item
     * count is fixed from it for the whole session.
     */
    public static final String KEY_DEFAULT_URI_ARRAYLIST = "default_uris";
    public static final String KEY_COLLAGE_TYPE = "collage_type";
    public static final int COLLAGE_TYPE_FIXED = 0;
    public static final int COLLAGE_TYPE_FREESTYLE = 1;
    /**
     * The two request codes route the file chooser and photo editor results apart in
     * onActivityResult.
     */
    private final int REQUEST_CODE_CHOOSE_FILE = 1001;
    private final int REQUEST_CODE_PHOTO_EDIT = 1002;
    /**
     * Holds the activity so that anonymous listener classes, where this means the listener, can
     * still pass the activity.
     */
    private final CollageActivity thisActivity = this;
    private FrameLayout collageViewContainer;
    private CollageView collageView;
    /**
     * Set in onCreate to half of OUTPUT_IMAGE_SIZE; it is the cap passed to CollageUtil.getImage
     * whenever a portion image is loaded.
     */
    private int MAX_COLLAGE_PORTION_IMAGE_SIZE;
    /**
     * Set in onCreate to the screen diagonal in pixels; it becomes the longer side of the saved
     * still image.
     */
    private int OUTPUT_IMAGE_SIZE;
    private FrameLayout fullViewFragmentContainer;
    private FrameLayout specificFragmentContainer;
    private SpecificItemActionFragment specificItemActionFragment;
    private InterstitialAd interstitialAd;
    /**
     * Width-to-height ratio of the CollageView as first laid out, given to RatioFragment as its
     * default choice.
     */
    private float defaultCollageViewRatio;
    private int collageType = COLLAGE_TYPE_FIXED;
    private CollageData collageData = new CollageData();
    private CollagePortion selectedCollagePortion;
    /**
     * Created on the first save and then reused, so repeated saves write into the same folder.
     */
    private File creationFolder;
    /**
     * Index of the last chosen play mode in the render dialog, kept across dialogs so the previous
     * choice is preselected.
     */
    private int playModeCheckedItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved panel is restored: the panels hold the collage's portions and listeners, which
        // a saved state cannot rebuild, and the collage itself is laid out anew from the intent.
        super.onCreate(null);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_collage);
        Point screenSize = Utility.getScreenSize(this);
        // Uses the screen diagonal. For a 1080 by 1920 screen: sqrt(1080² + 1920²) = sqrt(4852800)
        // ≈ 2202.9, truncated to 2202, which makes MAX_COLLAGE_PORTION_IMAGE_SIZE 1101.
        OUTPUT_IMAGE_SIZE = (int) Math.sqrt(Math.pow(screenSize.x, 2) + Math.pow(screenSize.y, 2));
        MAX_COLLAGE_PORTION_IMAGE_SIZE = OUTPUT_IMAGE_SIZE / 2;

        // Falls back to the field's initial value, COLLAGE_TYPE_FIXED, when the extra is absent.
        collageType = getIntent().getIntExtra(KEY_COLLAGE_TYPE, collageType);

        ArrayList<Uri> defaultUriArrayList = getIntent().getParcelableArrayListExtra(KEY_DEFAULT_URI_ARRAYLIST);
        // numberOfItems has to be set before any layout paths are generated or LayoutFragment is
        // opened, since both are keyed on it.
        collageData.numberOfItems = defaultUriArrayList.size();

        Toolbar toolBar = findViewById(R.id.tool_bar);
        ((TextView) toolBar.findViewById(R.id.tool_bar_title)).setText(isFreeStyle() ? "FreeStyle" : "Collage");
        toolBar.findViewById(R.id.back_btn).setOnClickListener(v -> back());
        toolBar.findViewById(R.id.next_btn).setOnClickListener(v -> save());

        // Freestyle shapes come from the image sizes rather than from a chosen layout, so the
        // layout panel is hidden.
        if (isFreeStyle()) {
            findViewById(R.id.layout_btn).setVisibility(View.GONE);
        }

        AdView adView = findViewById(R.id.ad_view);
        // Purchased users get no banner ad; everyone else gets one banner request here.
        if (SharedPrefsUtil.isAppPurchased(this)) {
            adView.setVisibility(View.GONE);
        } else {
            adView.loadAd(new AdRequest.Builder().build());
        }

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        // After each interstitial is closed a new one is requested, so a later gotoSharePage can
        // find one already loaded.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        loadInterstitialAdIfNeeded();

        fullViewFragmentContainer = findViewById(R.id.full_view_edit_fragment_container);
        specificFragmentContainer = findViewById(R.id.specific_fragment_container);

        collageViewContainer = findViewById(R.id.collage_view_container);
        collageView = findViewById(R.id.collage_view);
        collageView.setFreeStyleView(isFreeStyle());
        collageView.setCollagePortionSelectionListener(thisActivity);
        collageView.setSelectedCollagePortionIndicatorColor(getResources().getColor(R.color.content_color_primary));
        collageView.setCollageBackground(getCollageBackground());
        // Posting to the container and then to the view delays this block until after layout, so
        // getWidth and getHeight are non-zero. The collage size and ratio recorded here are what
        // all path generation starts from.
        collageViewContainer.post(() -> {
            collageView.post(() -> {
                defaultCollageViewRatio = (float) collageView.getWidth() / collageView.getHeight();

                collageData.collageWidth = collageView.getWidth();
                collageData.collageHeight = collageView.getHeight();
                collageData.collageRatio = (float) collageData.collageWidth / collageData.collageHeight;

                collageView.setBackground(getCollageBackground());

                // Portions are built only after collageWidth and collageHeight are known, because
                // the paths are generated at that size.
                generatePrimaryCollagePortions(defaultUriArrayList);
            });
        });
    }

    /**
     * Opens the panel matching the tapped button's id, seeded with the current CollageData values.
     * Each panel goes into the small specific container and reports back through the listener set
     * on it.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.layout_btn:
                LayoutFragment layoutFragment = new LayoutFragment(collageData.numberOfItems, collageData.layoutPosition, collageData.rewardedLayoutIds);
                layoutFragment.setLayoutSelectionListener(thisActivity);
                addEditFragment(layoutFragment, specificFragmentContainer);
                break;
            case R.id.border_btn:
                BorderFragment borderFragment = new BorderFragment(collageData.borderFactor);
                borderFragment.setBorderChangeListener(thisActivity);
                addEditFragment(borderFragment, specificFragmentContainer);
                break;
            case R.id.scale_btn:
                ScaleFragment scaleFragment = new ScaleFragment(collageData.layoutScale);
                scaleFragment.setScaleChangeListener(thisActivity);
                addEditFragment(scaleFragment, specificFragmentContainer);
                break;
            case R.id.ratio_btn:
                RatioFragment ratioFragment = new RatioFragment(collageData.collageRatio, defaultCollageViewRatio);
                ratioFragment.setRatioListener(thisActivity);
                addEditFragment(ratioFragment, specificFragmentContainer);
                break;
            case R.id.background_btn:
                BackgroundFragment backgroundFragment = new BackgroundFragment(collageData.backgroundType, collageData.backgroundPosition);
                backgroundFragment.setBackgroundListener(thisActivity);
                addEditFragment(backgroundFragment, specificFragmentContainer);
                break;
        }
    }

    /**
     * Requests an interstitial first so that one may be ready by the time gotoSharePage shows it.
     */
    private void save() {
        loadInterstitialAdIfNeeded();

        if (creationFolder == null) {
            creationFolder = FileOperation.getNewCreationFolder(thisActivity);
        }

        // Any video portion makes the whole output a video; otherwise a still image is written on
        // a worker thread and the result is handled back on the UI thread.
        if (isCollageVideo()) {
            renderVideo();
        } else {
            ContextActivityExtensionsKt.showProgressBar(thisActivity, "Saving...");
            new Thread(() -> {
                // Emptying the folder first stops files from an earlier image save from piling up
                // next to the new one.
                FileOperation.deleteAllContentsOfDirectory(creationFolder);
                boolean success = saveImage();

                runOnUiThread(() -> {
                    ContextActivityExtensionsKt.hideProgressBar();

                    if (success) {
                        gotoSharePage();
                    } else {
                        showProcessingFailureMessage();
                    }
                });
            }).start();
        }
    }

    /**
     * The longer side of the output gets OUTPUT_IMAGE_SIZE and the other side follows the collage
     * ratio. With a size of 2202: a ratio of 1.5 gives 2202 by round(2202 / 1.5) = 1468, and a
     * ratio of 0.75 gives a height of 2202 and a width of round(1651.5) = 1652. A ratio of exactly
     * 1 takes the else branch and yields a square.
     */
    private boolean saveImage() {
        int collageImageWidth, collageImageHeight;
        if (collageData.collageRatio > 1) {
            collageImageWidth = OUTPUT_IMAGE_SIZE;
            collageImageHeight = Math.round(collageImageWidth / collageData.collageRatio);
        } else {
            collageImageHeight = OUTPUT_IMAGE_SIZE;
            collageImageWidth = Math.round(collageImageHeight * collageData.collageRatio);
        }

        Bitmap collageImage = Bitmap.createBitmap(collageImageWidth, collageImageHeight, Bitmap.Config.ARGB_8888);
        Canvas collageImageCanvas = new Canvas(collageImage);
        // Portions are laid out in view pixels, so they are scaled by output width over view
        // width. For example, 2202 / 1000 = 2.202 for a view 1000 px wide. Layout scale and
        // background are applied the same way as on screen.
        CollageUtil.drawCollagePortionsToCanvas(
                collageImageCanvas,
                collageView.getCollagePortions(),
                collageImageWidth / (float) collageData.collageWidth,
                collageData.layoutScale,
                getCollageBackground());

        boolean success = true;

        // Any exception while writing is reported as failure instead of being thrown, and the
        // bitmap is still recycled afterwards.
        try {
            File imageFile = FileOperation.getCreationImageFile(creationFolder);
            FileOperation.saveImageToFile(collageImage, imageFile, true, 100);
        } catch (Exception e) {
            success = false;
        }

        collageImage.recycle();
        return success;
    }

    /**
     * The flow is a chain of dialogs: first the resolution chooser, then a play mode picker, then
     * a RenderDialog that does the encoding. Only RenderDialog's callbacks lead on to the share
     * page or the failure toast.
     */
    private void renderVideo() {
        VideoEncoder videoEncoder = VideoEncoder.AVC_H264;

        ResolutionChooser resolutionChooser = new ResolutionChooser(videoEncoder, collageData.collageRatio, new ResolutionChooser.ResolutionChooseListener() {
            @Override
            public void onResolutionChosen(int width, int height) {

                String[] playModeNames = new String[]{"Parallel", "Sequential"};
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setTitle("Video Play Mode");
                builder.setSingleChoiceItems(playModeNames, playModeCheckedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        playModeCheckedItem = which;
                    }
                });
                builder.setPositiveButton("Render", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // The index maps to the order of playModeNames: 0 is "Parallel" and
                        // anything else is SEQUENTIAL. Reorder both together. The field outlives
                        // the dialog, so the last choice is preselected next time.
                        CollageComposer.RenderType renderType = playModeCheckedItem == 0 ? CollageComposer.RenderType.PARALLEL : CollageComposer.RenderType.SEQUENTIAL;
                        RenderDialog renderDialog = new RenderDialog(thisActivity,
                                collageView.getCollagePortions(),
                                height / (float) collageData.collageHeight,
                                collageData.layoutScale,
                                getCollageBackground(),
                                creationFolder,
                                videoEncoder,
                                renderType,
                                width,
                                height,
                                new RenderDialog.SuccessListener() {
                                    @Override
                                    public void onSuccess() {
                                        gotoSharePage();
                                    }

                                    @Override
                                    public void onFailed(String message) {
                                        showProcessingFailureMessage();
                                    }

                                    // Cancelling the render leaves the editor as it is, with no
                                    // message.
                                    @Override
                                    public void onCanceled() {

                                    }
                                });
                        renderDialog.create();
                        renderDialog.show();
                    }
                });
                // A null listener means Cancel only dismisses the dialog and nothing is rendered.
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
            }
        });
        resolutionChooser.showResolutionsDialog(thisActivity);
    }

    private void showProcessingFailureMessage() {
        Toast.makeText(thisActivity, "Processing failed!", Toast.LENGTH_LONG).show();
    }

    /**
     * Shows an interstitial if one is ready, then opens the share page on the creation folder.
     * Both save paths call this only after success, so the folder has already been created.
     */
    private void gotoSharePage() {
        showInterstitialAdIfLoaded();

        Intent intent = new Intent(thisActivity, ShareAndSaveActivity.class);
        intent.putExtra(ShareAndSaveActivity.OPENING_STYLE_INTENT_KEY, ShareAndSaveActivity.OPENING_STYLE_HORIZONTAL);
        intent.putExtra(ShareAndSaveActivity.SOURCE_DIR_PATH_INTENT_KEY, creationFolder.getAbsolutePath());
        startActivity(intent);
    }

    private boolean isFreeStyle() {
        return collageType == COLLAGE_TYPE_FREESTYLE;
    }

    /**
     * Returns true as soon as any one portion is a video; an empty portion list gives false, which
     * is treated as an image collage.
     */
    private boolean isCollageVideo() {
        for (int i = 0; i < collageView.getCollagePortions().size(); i++) {
            if (collageView.getCollagePortions().get(i).getType() == CollagePortion.Type.VIDEO) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives one path per item for the current layout id, collage size and border factor. Callers
     * index it in step with the portion list, so the path count must match numberOfItems.
     */
    private List<Path> getFixedCollagePaths() {
        return LayoutData.getCollagePortionPathList(
                collageData.numberOfItems,
                collageData.layoutId,
                collageData.collageWidth,
                collageData.collageHeight,
                collageData.borderFactor);
    }

    /**
     * Freestyle paths are shaped from each image's own size and placed within the current collage
     * size.
     */
    private List<Path> getFreeStyleCollagePaths(List<android.util.Size> sizes) {
        return LayoutData.getFreeStyleCollagePortionPaths(sizes, collageData.collageWidth, collageData.collageHeight);
    }

    /**
     * Converts the border factor into pixels using half of the shorter collage side. For example,
     * a factor of 0.1 on a 1000 by 1200 collage gives 0.1 × 0.5 × 1000 = 50.
     */
    private float getBorderForFreeStyleCollage() {
        return collageData.borderFactor * 0.5f * Math.min(collageData.collageWidth, collageData.collageHeight);
    }

    /**
     * Builds a fresh drawable from the stored type and position on each call, so the view, saved
     * image and video all follow the current choice.
     */
    private Drawable getCollageBackground() {
        return BackgroundData.getDrawable(collageData.backgroundType, collageData.backgroundPosition, null, thisActivity);
    }

    /**
     * Loads every URI on a worker thread, capped at MAX_COLLAGE_PORTION_IMAGE_SIZE. The loaded
     * sizes are collected because freestyle paths are derived from them. Portions are created by
     * matching index to path, and only the final list is handed to the view on the UI thread.
     */
    private void generatePrimaryCollagePortions(List<Uri> uris) {
        ContextActivityExtensionsKt.showProgressBar(this, "Loading...");

        new Thread(() -> {
            List<Bitmap> collageImages = new ArrayList<>();
            List<android.util.Size> collagePortionOriginalSizes = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                Uri uri = uris.get(i);

                Bitmap collagePortionImage = CollageUtil.getImage(thisActivity, uri, MAX_COLLAGE_PORTION_IMAGE_SIZE);
                collageImages.add(collagePortionImage);
                collagePortionOriginalSizes.add(new Size(collagePortionImage.getWidth(), collagePortionImage.getHeight()));
            }

            List<Path> paths = isFreeStyle() ? getFreeStyleCollagePaths(collagePortionOriginalSizes) : getFixedCollagePaths();
            List<CollagePortion> collagePortions = new ArrayList<>();
            for (int i = 0; i < collageImages.size(); i++) {
                CollagePortion collagePortion;
                if (isFreeStyle()) {
                    collagePortion = new FreeStyleCollagePortion(
                            paths.get(i),
                            collageImages.get(i),
                            getBorderForFreeStyleCollage());
                    // Each freestyle item is tilted by an angle that depends only on its index.
                    collagePortion.rotateImage(_FreeStyleCollagePortionsGenerator.getRotationForItemIndex(i));
                } else {
                    collagePortion = new FixedCollagePortion(paths.get(i), collageImages.get(i));
                }

                // Whether a portion is a video is decided by the file path of its URI. That type
                // later decides between image and video saving, and between the two edit flows.
                collagePortion.setType(CollageUtil.isVideoFile(uris.get(i).getPath()) ? CollagePortion.Type.VIDEO : CollagePortion.Type.IMAGE);
                collagePortion.setPhotoOrVideoUri(uris.get(i));
                collagePortions.add(collagePortion);
            }

            runOnUiThread(() -> {
                collageView.setCollagePortions(collagePortions);
                ContextActivityExtensionsKt.hideProgressBar();
            });
        }).start();
    }

    /**
     * Swaps the selected portion's media for the new URI on a worker thread, keeping the portion's
     * place in the collage. The selection field is read on that thread, so it must still hold the
     * portion when the thread runs.
     */
    private void changeItem(Uri newImageUri) {
        if (selectedCollagePortion == null) { //shouldn't happen actually.
            return;
        }

        ContextActivityExtensionsKt.showProgressBar(thisActivity, "Loading...");
        new Thread(() -> {
            Path path = selectedCollagePortion.getPath();
            Bitmap collagePortionImage = CollageUtil.getImage(
                    thisActivity,
                    newImageUri,
                    MAX_COLLAGE_PORTION_IMAGE_SIZE);

            if(isFreeStyle()){
                // The new freestyle shape comes from the new image's size together with the old
                // path, so the item keeps its place while matching the new proportions.
                Path newPath = _FreeStyleCollagePortionsGenerator.getPathForPath(collagePortionImage.getWidth(), collagePortionImage.getHeight(), path);
                selectedCollagePortion.setPath(newPath);
            }

            selectedCollagePortion.setImage(collagePortionImage);

            if (!isFreeStyle()) { // in freestyle collages we don't need to reset the parameters since in freestyle, photo size is the factor of shape. not the other way around
                selectedCollagePortion.resetParams();
            }

            selectedCollagePortion.setType(CollageUtil.isVideoFile(newImageUri.getPath()) ? CollagePortion.Type.VIDEO : CollagePortion.Type.IMAGE);
            selectedCollagePortion.setPhotoOrVideoUri(newImageUri);

            runOnUiThread(() -> {
                collageView.refreshDrawing();
                ContextActivityExtensionsKt.hideProgressBar();
            });
        }).start();
    }

    /**
     * Freestyle portions only get a new stroke width. Fixed portions get freshly generated paths,
     * because in a fixed layout the border changes the cell geometry itself.
     */
    private void changeBorder() {
        List<CollagePortion> collagePortions = collageView.getCollagePortions();
        if (isFreeStyle()) {
            float borderWidth = getBorderForFreeStyleCollage();
            for (int i = 0; i < collagePortions.size(); i++) {
                ((FreeStyleCollagePortion) collagePortions.get(i)).setBorderWidth(borderWidth);
            }
        } else {
            List<Path> collagePortionPaths = getFixedCollagePaths();
            for (int i = 0; i < collagePortions.size(); i++) {
                collagePortions.get(i).setPath(collagePortionPaths.get(i));
            }
        }

        collageView.refreshDrawing();
    }

    /**
     * Rebuilds every portion's path for the current layout or size and resets its params. It is
     * used when the layout or the ratio changes, since old positions no longer fit the new shapes.
     */
    private void resetCollages() {
        List<CollagePortion> collagePortions = collageView.getCollagePortions();
        List<Path> paths;
        if (isFreeStyle()) {
            List<android.util.Size> collagePortionOriginalSizes = new ArrayList<>();
            for (int i = 0; i < collagePortions.size(); i++) {
                Bitmap collagePortionImage = collagePortions.get(i).getImage();
                collagePortionOriginalSizes.add(new Size(collagePortionImage.getWidth(), collagePortionImage.getHeight()));
            }
            paths = getFreeStyleCollagePaths(collagePortionOriginalSizes);
        } else {
            paths = getFixedCollagePaths();
        }

        for (int i = 0; i < collagePortions.size(); i++) {
            CollagePortion collagePortion = collagePortions.get(i);
            collagePortion.setPath(paths.get(i));
            collagePortion.resetParams();
        }

        collageView.refreshDrawing();
    }

    @Override
    public void onLayoutSelect(int layoutId, int pos) {
        // Picking the layout already in use does nothing, so existing adjustments are kept.
        if (collageData.layoutId != layoutId) {
            collageData.layoutId = layoutId;
            collageData.layoutPosition = pos;
            resetCollages();
        }
    }

    /**
     * Fits the largest box of the new ratio inside the container and centres it. For example, a
     * 1080 by 1500 container (ratio 0.72) with a new ratio of 1.0 goes to the else-if branch:
     * height = round(1080 / 1.0) = 1080, so the view is 1080 by 1080 with y = 750 − 540 = 210.
     */
    @Override
    public void onRatioSelected(float newRatio) {
        if (collageData.collageRatio != newRatio) {
            int collageViewContainerWidth = collageViewContainer.getWidth();
            int collageViewContainerHeight = collageViewContainer.getHeight();
            float collageContainerRatio = (float) collageViewContainerWidth / collageViewContainerHeight;
            if (newRatio < collageContainerRatio) {
                collageViewContainerWidth = Math.round(collageViewContainerHeight * newRatio);
            } else if (newRatio > collageContainerRatio) {
                collageViewContainerHeight = Math.round(collageViewContainerWidth / newRatio);
            }

            collageView.getLayoutParams().width = collageViewContainerWidth;
            collageView.getLayoutParams().height = collageViewContainerHeight;
            collageView.setX(collageViewContainer.getWidth() / 2f - collageViewContainerWidth / 2f);
            collageView.setY(collageViewContainer.getHeight() / 2f - collageViewContainerHeight / 2f);
            collageView.requestLayout();

            // The stored collage size must follow the resized view before resetCollages, because
            // the paths are generated from these fields.
            collageData.collageWidth = collageViewContainerWidth;
            collageData.collageHeight = collageViewContainerHeight;
            collageData.collageRatio = newRatio;
            resetCollages();
        }
    }

    @Override
    public void onBorderChanged(float newBorder) {
        collageData.borderFactor = newBorder;
        changeBorder();
    }

    /**
     * Scale changes only how the view draws the existing portions, so no paths are rebuilt. The
     * stored value is also applied when saving and rendering.
     */
    @Override
    public void onScaleChanged(float newScale) {
        collageData.layoutScale = newScale;
        collageView.setLayoutScale(collageData.layoutScale);
    }

    @Override
    public void onBackgroundChanged(BackgroundData.BackgroundType newBackgroundType, int newBackgroundPosition) {
        collageData.backgroundType = newBackgroundType;
        collageData.backgroundPosition = newBackgroundPosition;
        collageView.setCollageBackground(getCollageBackground());
    }

    @Override
    public void onCollagePortionSelect(CollagePortion collagePortion, int index) {
        selectedCollagePortion = collagePortion;
    }

    /**
     * Losing the selection in the view also closes the per-item action panel; false is passed as
     * its saved flag.
     */
    @Override
    public void onCollagePortionUnSelect() {
        selectedCollagePortion = null;
        if (specificItemActionFragment != null) {
            onBaseEditFragmentClose(specificItemActionFragment, false);
        }
    }

    /**
     * Only one action panel is created at a time. The field is cleared again in
     * removeEditFragment, so a later click can open a new one.
     */
    @Override
    public void onCollagePortionClicked(CollagePortion collagePortion, int index) {
        if (specificItemActionFragment == null) {
            specificItemActionFragment = new SpecificItemActionFragment(thisActivity);
            addEditFragment(specificItemActionFragment, specificFragmentContainer);
        }
    }

    @Override
    public void onChangeClicked() {
        if (selectedCollagePortion == null) {
            return;
        }

        // Closing the panels through removeEditFragment does not clear selectedCollagePortion. The
        // selection is still needed when the chooser result reaches changeItem.
        removeAllEditFragments();
        CollageUtil.openSinglePhotoVideoChooser(thisActivity, REQUEST_CODE_CHOOSE_FILE);
    }

    @Override
    public void onResetClicked() {
        selectedCollagePortion.resetParams();
        collageView.refreshDrawing();
    }

    /**
     * Video portions are edited in an in-app full-view panel. Image portions go to
     * EditPhotoActivity with the original file reloaded at the capped size and the current portion
     * image, passed through its static setters. The edited result is read back in
     * onActivityResult.
     */
    @Override
    public void onEditClicked() {
        if (selectedCollagePortion == null) {
            return;
        }

        if (selectedCollagePortion.getType() == CollagePortion.Type.VIDEO) {
            EditVideoFragment editVideoFragment = new EditVideoFragment(this.selectedCollagePortion);
            addEditFragment(editVideoFragment, fullViewFragmentContainer);
        } else if (selectedCollagePortion.getType() == CollagePortion.Type.IMAGE) {
            ContextActivityExtensionsKt.showProgressBar(thisActivity, "Loading....");
            new Thread(() -> {
                Bitmap originalImage = CollageUtil.getImage(
                        thisActivity,
                        selectedCollagePortion.getPhotoOrVideoUri(),
                        MAX_COLLAGE_PORTION_IMAGE_SIZE);
                runOnUiThread(() -> {
                    ContextActivityExtensionsKt.hideProgressBar();
                    EditPhotoActivity.setImages(
                            selectedCollagePortion.getPhotoOrVideoUri().getPath(),
                            originalImage,
                            selectedCollagePortion.getImage());
                    startActivityForResult(new Intent(thisActivity, EditPhotoActivity.class), REQUEST_CODE_PHOTO_EDIT);
                });
            }).start();
        }
    }

    /**
     * Type and close listener are set before the commit so the panel can call
     * onBaseEditFragmentClose and adapt to the collage type once it is shown.
     */
    private void addEditFragment(BaseEditFragment fragment, View fragmentContainer) {
        fragment.setCollageType(collageType);
        fragment.setCloseListener(this);
        getSupportFragmentManager().beginTransaction().add(fragmentContainer.getId(), fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }

    private void removeEditFragment(BaseEditFragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();

        if (fragment instanceof SpecificItemActionFragment) {
            specificItemActionFragment = null;
        }
    }

    /**
     * Walks the fragment list from its end and removes only BaseEditFragment instances, leaving
     * any other fragments attached.
     */
    private void removeAllEditFragments() {
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        for (int i = allFragments.size() - 1; i >= 0; i--) {
            if (allFragments.get(i) instanceof BaseEditFragment) {
                removeEditFragment((BaseEditFragment) allFragments.get(i));
            }
        }
    }

    /**
     * Closing the per-item action panel also ends the selection, both here and in the view, so
     * that the next tap starts fresh.
     */
    @Override
    public void onBaseEditFragmentClose(BaseEditFragment baseEditFragment, boolean saved) {
        removeEditFragment(baseEditFragment);

        if (baseEditFragment instanceof SpecificItemActionFragment) {
            selectedCollagePortion = null;
            collageView.setSelection(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first picked file is used; it replaces the selected portion through changeItem.
        if (requestCode == REQUEST_CODE_CHOOSE_FILE && resultCode == RESULT_OK && data != null) {
            ArrayList<MediaFile> files = data.getParcelableArrayListExtra(FilePickerActivity.MEDIA_FILES);
            if (files.size() > 0) {
                changeItem(Uri.fromFile(new File(files.get(0).getPath())));
            }

        }
        if (requestCode == REQUEST_CODE_PHOTO_EDIT) {
            if (resultCode == RESULT_OK) {
                if (selectedCollagePortion != null) {
                    Bitmap editedImage = EditPhotoActivity.getEditedImage();
                    selectedCollagePortion.setImage(editedImage);
                    collageView.refreshDrawing();
                }
            }
            // The editor's static images are released whatever the result code, including when
            // editing was cancelled.
            EditPhotoActivity.releaseStaticResources();
        }
    }

    /**
     * Purchased users never load interstitials; otherwise a request is made only when none is
     * loading or loaded, so repeated saves don't stack requests.
     */
    private void loadInterstitialAdIfNeeded() {
        if (!SharedPrefsUtil.isAppPurchased(this)) {
            if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    private void showInterstitialAdIfLoaded() {
        if (!SharedPrefsUtil.isAppPurchased(this)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Fragments are asked from the newest to the oldest, and the first one that handles back stops
     * the walk. Only when none handles it is the discard dialog shown.
     */
    private void back() {
        boolean shouldCloseThisPage = true;
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        for (int i = allFragments.size() - 1; i >= 0; i--) {
            if (allFragments.get(i) instanceof BaseFragment) {
                boolean fragmentHandledItByItself = ((BaseFragment) allFragments.get(i)).onBackPress();
                if (fragmentHandledItByItself) {
                    shouldCloseThisPage = false;
                    break;
                }
            }
        }

        if (shouldCloseThisPage) {
            closeThisPage();
        }
    }

    /**
     * Leaving the page needs confirmation. Only the Discard button finishes the activity; the
     * Cancel callback does nothing.
     */
    private void closeThisPage() {
        ContextActivityExtensionsKt.createSimpleDoubleButtonAlert(
                this,
                null,
                "Are you sure to discard?",
                "Discard",
                "Cancel",
                () -> {
                    finish();
                    return null;
                },
                () -> null,
                getResources().getColor(R.color.unsafe_color_dark),
                null
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The cleanup runs in both finish and onDestroy; the null check lets whichever runs second
        // skip.
        deleteEmptyCreationFolderIfAny();
    }

    @Override
    public void finish() {
        super.finish();

        deleteEmptyCreationFolderIfAny();
    }

    /**
     * Removes the creation folder only when it exists and holds no files, then clears the field so
     * the folder is not deleted twice or reused.
     */
    private void deleteEmptyCreationFolderIfAny() {
        if (creationFolder != null && creationFolder.listFiles().length < 1) {
            FileOperation.deleteFileOrDirectory(creationFolder);
            creationFolder = null;
        }
    }

}
