/*
 * Edits a crop on a downscaled copy of the photo while reading and writing CropParams in the
 * source file's upright pixels. The host sets the bitmap, file path, previous params and blur icon
 * bitmap before the view is created. onViewCreated works out sourceScale, the factor between the
 * two pixel spaces, restores the previous crop into an ImageCropView and builds three scrollable
 * rows: turn and mirror actions, ratios and backgrounds. Taps update ratioIndex or the background
 * indices, and refreshSelection repaints the highlights. getCropParams converts the view's state
 * back into source pixels.
 */
package com.mellarix.photo.photo_edit.Crop;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellarix.collagemaker.collage.background.BackgroundData;
import com.mellarix.photo.photo_edit.BaseEditFragment;
import com.mellarix.photo.photo_edit.EditPhotoActivity;
import com.mellarix.photo.photo_edit.R;
import com.mellarix.photo.photo_edit.Utils.UtilityClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Crops the source image: the crop rectangle, a turn and a mirror, and the result's ratio, whose
 * spare room is filled with a colour, gradient or blur background. Free keeps the rectangle's own
 * ratio.
 */
public class CropFragment extends BaseEditFragment {
    /**
     * These names pair with RATIOS by index; for example, "4:5" means height/width 5/4 = 1.25.
     */
    private static final String[] RATIO_NAMES = {"Free", "1:1", "4:5", "3:4", "4:3", "9:16", "16:9"};
    // height/width; 0 is free
    private static final float[] RATIOS = {0, 1f, 5f / 4, 4f / 3, 3f / 4, 16f / 9, 9f / 16};

    /**
     * A downscaled copy of the upright photo, shown and cropped on screen; its pixels relate to
     * the source's through sourceScale.
     */
    private Bitmap cropImageBitmap;
    private Bitmap bitmapForBlurBackgroundIcon;
    private CropParams defaultCropParams;
    private String imagePath;

    private ImageCropView imageCropView;
    // source pixels per pixel of cropImageBitmap
    private float sourceScale;
    /**
     * Index 0 is Free; the field also defaults to 0 when the previous params match no fixed ratio.
     */
    private int ratioIndex;
    /**
     * Together these pick one background: an enum ordinal and an item within that type. Both
     * default to 0.
     */
    private int backgroundTypePosition;
    private int backgroundPosition;
    private final List<TextView> ratioViews = new ArrayList<>();
    private final List<View> backgroundViews = new ArrayList<>();

    public CropFragment(EditPhotoActivity.Option option) {
        super(option);
        // ImageCropView fits the image inside itself, so the base class's centre-fit is switched
        // off.
        setMakePreviewCenterFit(false);
    }

    public void setCropImageBitmap(Bitmap cropImageBitmap) {
        this.cropImageBitmap = cropImageBitmap;
    }

    /**
     * Null means no crop yet: the whole image, free ratio.
     */
    public void setDefaultCropParams(CropParams defaultCropParams) {
        this.defaultCropParams = defaultCropParams;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setBitmapForBlurBackgroundIcon(Bitmap bitmapForBlurBackgroundIcon) {
        this.bitmapForBlurBackgroundIcon = bitmapForBlurBackgroundIcon;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Size sourceSize = ImageCropView.getUprightImageSize(imagePath);
        // One width ratio serves both axes. Example: a 4000 px wide upright source with a 1000 px
        // wide bitmap gives sourceScale 4.
        sourceScale = (float) sourceSize.getWidth() / cropImageBitmap.getWidth();

        imageCropView = new ImageCropView(getContext());
        imageCropView.setImage(cropImageBitmap);
        CropParams params = defaultCropParams;
        if (params != null) {
            // Dividing by sourceScale converts source pixels to bitmap pixels; with scale 4, a
            // saved left edge of 800 becomes 200.
            imageCropView.setCropRect(new RectF(params.imageCropRectLeft / sourceScale, params.imageCropRectTop / sourceScale,
                    params.imageCropRectRight / sourceScale, params.imageCropRectBottom / sourceScale));
            imageCropView.setImageRotation(params.rotation);
            imageCropView.setFlipState(params.flipState);
            backgroundTypePosition = params.backgroundTypePosition;
            backgroundPosition = params.backgroundPosition;
            // The loop starts at 1, so Free is never matched directly. A saved 1.25 selects index
            // 2 ("4:5"), while a value within 0.001 of no fixed ratio leaves Free selected.
            for (int i = 1; i < RATIOS.length; i++) {
                if (Math.abs(RATIOS[i] - params.ratio) < 0.001f) ratioIndex = i;
            }
        } else {
            // With no previous crop, the rect covers the whole bitmap and rotation, mirror and
            // ratio keep their defaults.
            imageCropView.setCropRect(new RectF(0, 0, cropImageBitmap.getWidth(), cropImageBitmap.getHeight()));
        }
        preview.addView(imageCropView);

        LinearLayout options = new LinearLayout(getContext());
        options.setOrientation(LinearLayout.VERTICAL);
        optionsHolderFL.addView(options);

        LinearLayout actions = addRow(options);
        // Each tap adds a quarter turn and wraps around, so 270 becomes 0.
        addTextButton(actions, "Rotate").setOnClickListener(v -> imageCropView.setImageRotation((imageCropView.getImageRotation() + 90) % 360));
        // XOR toggles one mirror bit and keeps the other; for example, state 3 becomes 2 here.
        addTextButton(actions, "Flip ↔").setOnClickListener(v -> imageCropView.setFlipState(imageCropView.getFlipState() ^ ImageCropView.FLIP_HORIZONTAL));
        addTextButton(actions, "Flip ↕").setOnClickListener(v -> imageCropView.setFlipState(imageCropView.getFlipState() ^ ImageCropView.FLIP_VERTICAL));

        LinearLayout ratios = addRow(options);
        for (int i = 0; i < RATIOS.length; i++) {
            // The lambda needs its own effectively final copy of the loop index.
            int index = i;
            TextView ratioView = addTextButton(ratios, RATIO_NAMES[i]);
            ratioView.setOnClickListener(v -> {
                ratioIndex = index;
                refreshSelection();
            });
            ratioViews.add(ratioView);
        }

        LinearLayout backgrounds = addRow(options);
        int size = UtilityClass.convertDpToPixel(36, getContext());
        int padding = UtilityClass.convertDpToPixel(3, getContext());
        for (BackgroundData.BackgroundType type : BackgroundData.BackgroundType.values()) {
            // the blurs differ only in their source, so one blur item stands for them
            int count = type == BackgroundData.BackgroundType.BLUR ? 1 : BackgroundData.getCount(type);
            for (int position = 0; position < count; position++) {
                FrameLayout item = new FrameLayout(getContext());
                item.setPadding(padding, padding, padding, padding);
                View swatch = new View(getContext());
                swatch.setBackground(BackgroundData.getDrawable(type, position, bitmapForBlurBackgroundIcon, getContext()));
                item.addView(swatch);
                backgrounds.addView(item, new LinearLayout.LayoutParams(size, size));
                // The ordinal is what CropParams stores, so saved indices depend on the enum's
                // declaration order.
                int typePosition = type.ordinal();
                int itemPosition = position;
                // The tag [type, item] lets refreshSelection match each item against the current
                // selection without a lookup table.
                item.setTag(new int[]{typePosition, itemPosition});
                item.setOnClickListener(v -> {
                    backgroundTypePosition = typePosition;
                    backgroundPosition = itemPosition;
                    refreshSelection();
                });
                backgroundViews.add(item);
            }
        }
        // Run once after the rows exist, so the restored selection is highlighted from the start.
        refreshSelection();
    }

    private LinearLayout addRow(LinearLayout options) {
        // Each row sits in its own horizontal scroller, so long rows scroll independently.
        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        scrollView.setHorizontalScrollBarEnabled(false);
        options.addView(scrollView);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(row);
        return row;
    }

    private TextView addTextButton(LinearLayout row, String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.gray));
        int padding = UtilityClass.convertDpToPixel(10, getContext());
        textView.setPadding(padding, padding, padding, padding);
        row.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    private void refreshSelection() {
        int purple = getResources().getColor(R.color.purple);
        int gray = getResources().getColor(R.color.gray);
        for (int i = 0; i < ratioViews.size(); i++) {
            ratioViews.get(i).setTextColor(i == ratioIndex ? purple : gray);
        }
        for (View item : backgroundViews) {
            int[] tag = (int[]) item.getTag();
            // The 3 dp padding around each swatch lets this background show as a purple frame
            // around the selected item.
            item.setBackgroundColor(tag[0] == backgroundTypePosition && tag[1] == backgroundPosition ? purple : Color.TRANSPARENT);
        }
    }

    /**
     * The image's rect as the crop view shows it, on screen.
     */
    @Override
    protected void setPreviewRectOnScreen(Rect rect) {
        // The incoming rect is ignored; what gets reported is the image's drawn area inside the
        // crop view, excluding its margins, in screen coordinates.
        int[] location = new int[2];
        imageCropView.getLocationOnScreen(location);
        RectF imageRect = imageCropView.getImageRectInView();
        // The int casts truncate the fractions from the float image rect.
        int left = (int) (location[0] + imageRect.left);
        int top = (int) (location[1] + imageRect.top);
        super.setPreviewRectOnScreen(new Rect(left, top, (int) (left + imageRect.width()), (int) (top + imageRect.height())));
    }

    public CropParams getCropParams() {
        RectF rect = imageCropView.getCropRect();
        CropParams params = new CropParams();
        // Scaling by sourceScale and rounding turns bitmap pixels back into source pixels; with
        // scale 4, a left edge of 200.3 becomes 801.
        params.imageCropRectLeft = Math.round(rect.left * sourceScale);
        params.imageCropRectTop = Math.round(rect.top * sourceScale);
        params.imageCropRectRight = Math.round(rect.right * sourceScale);
        params.imageCropRectBottom = Math.round(rect.bottom * sourceScale);
        params.rotation = imageCropView.getImageRotation();
        params.flipState = imageCropView.getFlipState();
        params.backgroundTypePosition = backgroundTypePosition;
        params.backgroundPosition = backgroundPosition;
        float w = params.imageCropRectRight - params.imageCropRectLeft;
        float h = params.imageCropRectBottom - params.imageCropRectTop;
        // Free uses the crop's own height/width as it will appear. Example: 1200 wide by 800 high
        // gives 0.667 unturned, and 1.5 after a 90 degree turn, because the sides swap.
        params.ratio = RATIOS[ratioIndex] != 0 ? RATIOS[ratioIndex] : (params.rotation % 180 == 0 ? h / w : w / h);
        return params;
    }
}
