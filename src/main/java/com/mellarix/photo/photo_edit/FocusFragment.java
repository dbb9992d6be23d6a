/*
 * Lets the user choose a focus mode (off, radial or linear) and place a focus area with a
 * FocusView over the preview. The state is six strings indexed by Value ordinal. onFocus writes
 * them, then startEditing re-renders through the static editImage. editImage scales a mask
 * drawable to the focus rectangle and rotates it about the rectangle's center. It cuts the sharp
 * image with that mask and draws the result over a blurred copy of the whole image.
 */
package com.mellarix.photo.photo_edit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.mellarix.photo.photo_edit.CustomView.FocusView;
import com.mellarix.photo.photo_edit.Genaral.PressedStateOnTouchListener;
import com.mellarix.photo.photo_edit.PhotoFilter.RenderScriptFilter;
import com.mellarix.collagemaker.util.BitmapOperation;

import java.util.ArrayList;
import java.util.List;

public class FocusFragment extends BaseEditFragment implements FocusView.FocusListener {

    /**
     * Ordinals index the values array. The RECT values are fractions of the image size, multiplied
     * by bitmap width or height in editImage, and ROTATION is in degrees for Canvas.rotate.
     */
    public enum Value {
        TYPE, RECT_L, RECT_T, RECT_R, RECT_B, ROTATION
    }

    private List<ViewGroup> optionButtons;
    private FocusView focusView;

    private String[] values;

    /**
     * Every slot becomes "0": type 0 means no focus effect, and the rectangle and rotation parse
     * to 0.
     */
    public static void setupDefaultValues(String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (i == Value.TYPE.ordinal()) {
                array[i] = Integer.toString(0);
            } else {
                array[i] = "0";
            }
        }
    }

    public FocusFragment(EditPhotoActivity.Option activityOption) {
        super(activityOption);
        // The slots start as null and onViewCreated parses them, so parsing fails unless setValues
        // has filled them first.
        values = new String[Value.values().length];
        enableGeneralEditingSystem();
    }

    /**
     * Copies into the fragment's own array; the source needs at least six entries.
     */
    public void setValues(String[] values) {
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = values[i];
        }
    }

    public String[] getValues() {
        return values;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        topNavBar.nextButton.setVisibility(View.GONE);

        //add options
        getLayoutInflater().inflate(R.layout.fragment_edit_focus_options_view, optionsHolderFL);
        optionButtons = new ArrayList<>();
        optionButtons.add(optionsHolderFL.findViewById(R.id.option_off_button));
        optionButtons.add(optionsHolderFL.findViewById(R.id.option_radial_button));
        optionButtons.add(optionsHolderFL.findViewById(R.id.option_linear_button));
        // The tags are the focus types editImage understands: 0 off, 1 radial, 2 linear.
        optionButtons.get(0).setTag(0);
        optionButtons.get(1).setTag(1);
        optionButtons.get(2).setTag(2);
        for (int i = 0; i < optionButtons.size(); i++) {
            setClickListener(optionButtons.get(i));
            optionButtons.get(i).setOnTouchListener(new PressedStateOnTouchListener());
            optionButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored values are not written here; they change only when FocusView
                    // reports through onFocus.
                    int tag = (int) v.getTag();
                    focusView.setFocusType(tag);
                    performButtonSelection(tag);
                }
            });
        }


        //add preview image view
        previewImageView = new ImageView(parentActivity);
        preview.addView(previewImageView);

        //add focus view on top of preview image view
        focusView = new FocusView(parentActivity);
        // Restores the saved type, normalized rectangle and rotation into the new FocusView.
        int type = Integer.parseInt(getValue(Value.TYPE));
        float rectL = Float.parseFloat(getValue(Value.RECT_L));
        float rectT = Float.parseFloat(getValue(Value.RECT_T));
        float rectR = Float.parseFloat(getValue(Value.RECT_R));
        float rectB = Float.parseFloat(getValue(Value.RECT_B));
        float rotation = Float.parseFloat(getValue(Value.ROTATION));
        focusView.setFocusType(type);
        focusView.setDefaultNormalizedFocusRect(new RectF(rectL, rectT, rectR, rectB));
        focusView.setDefaultRotation(rotation);
        focusView.setFocusListener(this);
        preview.addView(focusView);

        setImageToPreviewImageView();

        // Highlights the button whose tag matches the restored type.
        performButtonSelection(type);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Each button group is expected to hold the label at child 0 and the icon at child 1. The
     * match is colored purple and the others revert to gray text with no tint.
     */
    private void performButtonSelection(int index) {
        int purpleColor = getContext().getResources().getColor(R.color.purple);
        for (int i = 0; i < optionButtons.size(); i++) {
            if (index == (int) optionButtons.get(i).getTag()) {
                ImageViewCompat.setImageTintList((ImageView) optionButtons.get(i).getChildAt(1), ColorStateList.valueOf(purpleColor));
                ((TextView) optionButtons.get(i).getChildAt(0)).setTextColor(purpleColor);
            } else {
                ImageViewCompat.setImageTintList((ImageView) optionButtons.get(i).getChildAt(1), null);
                ((TextView) optionButtons.get(i).getChildAt(0)).setTextColor(getResources().getColor(R.color.gray));
            }
        }
    }

    @Override
    public void onFocus(int type, float rectL, float rectT, float rectR, float rectB, float rotation, FocusView focusView) {
        setValue(Value.TYPE, Integer.toString(type));
        setValue(Value.RECT_L, Float.toString(rectL));
        setValue(Value.RECT_T, Float.toString(rectT));
        setValue(Value.RECT_R, Float.toString(rectR));
        setValue(Value.RECT_B, Float.toString(rectB));
        setValue(Value.ROTATION, Float.toString(rotation));

        startEditing();
    }

    private static String getValue(String[] values, Value value) {
        return values[value.ordinal()];
    }

    private String getValue(Value value) {
        return getValue(values, value);
    }

    private void setValue(Value value, String newValue) {
        values[value.ordinal()] = newValue;
    }

    @Override
    protected Bitmap edit(Bitmap bitmap) {
        return editImage(bitmap, parentActivity, values);
    }

    /**
     * Example: a 1000x800 bitmap with rect 0.25, 0.25, 0.75, 0.75 gives focusRect 250, 200, 750,
     * 600 (500x400). A radial mask is scaled to 1000x800 and a linear one to 500x800, in both
     * cases centered on (500, 400).
     */
    public static Bitmap editImage(Bitmap bitmap, Context context, String[] values) {
        try {
            int type = Integer.parseInt(values[Value.TYPE.ordinal()]);
            // Type 0 returns the input bitmap itself.
            if (type == 0) return bitmap;

            RectF focusRect = new RectF();

            float focusRectL = Float.parseFloat(values[Value.RECT_L.ordinal()]);
            float focusRectT = Float.parseFloat(values[Value.RECT_T.ordinal()]);
            float focusRectR = Float.parseFloat(values[Value.RECT_R.ordinal()]);
            float focusRectB = Float.parseFloat(values[Value.RECT_B.ordinal()]);
            float rotation = Float.parseFloat(values[Value.ROTATION.ordinal()]);

            focusRect.set(focusRectL * bitmap.getWidth(), focusRectT * bitmap.getHeight(), focusRectR * bitmap.getWidth(), focusRectB * bitmap.getHeight());

            // A type other than 1 or 2 leaves the mask null, and a rectangle that rounds to zero
            // size also makes createScaledBitmap throw. Either way the catch returns the input.
            Bitmap maskBitmap = null;
            int w = 0;
            int h = 0;
            if (type == 1) {
                maskBitmap = new BitmapOperation(context).getBitmapFromResource(R.drawable.radial_focus_mask);
                w = Math.round(focusRect.width() * 2);
                h = Math.round(focusRect.height() * 2);
            } else if (type == 2) {
                maskBitmap = new BitmapOperation(context).getBitmapFromResource(R.drawable.linear_focus_mask);
                w = Math.round(focusRect.width());
                h = Math.round(focusRect.height() * 2);
            }
            Bitmap scaledMaskBitmap = Bitmap.createScaledBitmap(maskBitmap, w, h, true);
            // createScaledBitmap may return the source itself, so the original is recycled only
            // when a new bitmap was made.
            if (maskBitmap != scaledMaskBitmap) maskBitmap.recycle();
            Bitmap focusMaskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(focusMaskBitmap);
            // The mask canvas starts transparent, so everything outside the drawn mask stays
            // transparent.
            canvas.drawColor(Color.TRANSPARENT);

            canvas.save();
            // Rotation is about the focus rectangle's center; save and restore keep it from
            // touching later draws.
            canvas.rotate(rotation, focusRect.centerX(), focusRect.centerY());
            canvas.drawBitmap(scaledMaskBitmap, focusRect.centerX() - (float) scaledMaskBitmap.getWidth() / 2, focusRect.centerY() - (float) scaledMaskBitmap.getHeight() / 2, null);
            canvas.restore();

            if (scaledMaskBitmap != focusMaskBitmap) scaledMaskBitmap.recycle();
            Bitmap maskedBitmap = BitmapOperation.getMaskedBitmap(bitmap, focusMaskBitmap);
            // Intermediate bitmaps are recycled only when they are not the input or the result.
            if (focusMaskBitmap != maskedBitmap && focusMaskBitmap != bitmap) focusMaskBitmap.recycle();

            RenderScriptFilter renderScriptFilter = new RenderScriptFilter(context);
            // The whole original is blurred with a radius of 10.
            Bitmap blurredBitmap = renderScriptFilter.getBlurredBitmap(bitmap, 10);
            renderScriptFilter.destroy();

            // sharp focus area drawn over the blurred image
            Bitmap finalBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas finalCanvas = new Canvas(finalBitmap);
            // Blurred first, then the masked sharp area on top, so only the focus region stays
            // crisp.
            finalCanvas.drawBitmap(blurredBitmap, 0, 0, null);
            finalCanvas.drawBitmap(maskedBitmap, 0, 0, null);
            if (blurredBitmap != finalBitmap && blurredBitmap != bitmap) blurredBitmap.recycle();
            if (maskedBitmap != finalBitmap && maskedBitmap != bitmap) maskedBitmap.recycle();

            return finalBitmap;
        } catch (Exception e) {
            return bitmap;
        }
    }
}
