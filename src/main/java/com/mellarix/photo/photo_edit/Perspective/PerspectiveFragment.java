/*
 * Shows a perspective-correction editor: a PerspectiveView added to the preview draws the editable
 * image with a horizontal and a vertical perspective factor, and a ValueScrollerView edits
 * whichever axis is selected. Scroller values in the range ±getValue() are converted to factors in
 * ±MAX_PERSPECTIVE_FACTOR and back through Helper.mapValueToNewRange. The two buttons flip
 * isCurrentPerspectiveHorizontal, and setCurrentPerspectiveStates then copies that axis's factor
 * into the scroller, its label and the button tints. Starting factors must be supplied through
 * setDefaultPerspectiveParams before onViewCreated runs; the static editImage applies saved params
 * to a bitmap with no view involved.
 */
package com.mellarix.photo.photo_edit.Perspective;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.mellarix.photo.photo_edit.BaseEditFragment;
import com.mellarix.collagemaker.custom_view.ValueScrollerView;
import com.mellarix.photo.photo_edit.EditPhotoActivity;
import com.mellarix.photo.photo_edit.R;
import com.mellarix.photo.photo_edit.Utils.Helper;

import java.text.DecimalFormat;

public class PerspectiveFragment extends BaseEditFragment implements ValueScrollerView.ValueListener {

    /**
     * Bound of the factor range in both directions; the two ends of the scroller correspond to
     * -0.4 and +0.4.
     */
    private static final float MAX_PERSPECTIVE_FACTOR = 0.4f;

    private PerspectiveView perspectiveView;

    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private ValueScrollerView valueScrollerView;
    private TextView scrollerTextView;
    private ImageButton horizontalButton;
    private ImageButton verticalButton;

    //default params, have to be set before
    private PerspectiveParams perspectiveParams = new PerspectiveParams();
    /**
     * Chooses which of the two factors the single scroller reads and writes; the horizontal factor
     * is edited first.
     */
    private boolean isCurrentPerspectiveHorizontal = true;

    public PerspectiveFragment(EditPhotoActivity.Option option) {
        super(option);
        setMakePreviewCenterFit(false);
    }

    //have to be called before
    public void setDefaultPerspectiveParams(PerspectiveParams perspectiveParams) {
        this.perspectiveParams = perspectiveParams;
    }

    /**
     * Once the view exists its live factors are returned as a new object, so edits made with the
     * scroller are included; before that, the defaults from setDefaultPerspectiveParams are
     * returned unchanged.
     */
    public PerspectiveParams getPerspectiveParams() {
        if (perspectiveView != null)
            return new PerspectiveParams(perspectiveView.getHorizontalPerspectiveFactor(), perspectiveView.getVerticalPerspectiveFactor());
        else
            return perspectiveParams;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getLayoutInflater().inflate(R.layout.fragment_edit_perspective_options_view, optionsHolderFL);

        perspectiveView = new PerspectiveView(preview.getContext());
        preview.addView(perspectiveView);

        perspectiveView.setIneffectiveRegionColor(getResources().getColor(R.color.gray));

        perspectiveView.setImage(mainEditableImage);
        // This is the only place the default params reach the view, so setDefaultPerspectiveParams
        // called after onViewCreated has no visible effect.
        perspectiveView.setPerspectiveFactors(perspectiveParams.horizontalFactor, perspectiveParams.verticalFactor);

        valueScrollerView = optionsHolderFL.findViewById(R.id.value_scroller);
        scrollerTextView = optionsHolderFL.findViewById(R.id.scroller_value_text);


        // This value acts as the half-width of the scroller range: both mappings below use -20 to
        // 20, and the label shows values in that range with a degree sign.
        valueScrollerView.setValue(20f);

        valueScrollerView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        valueScrollerView.setCurrentValueIndicatorColor(getContext().getResources().getColor(R.color.purple));
        valueScrollerView.setValueDividerLineColor(getContext().getResources().getColor(R.color.gray));

        valueScrollerView.setValueListener(this);


        horizontalButton = optionsHolderFL.findViewById(R.id.horizontal_button);
        verticalButton = optionsHolderFL.findViewById(R.id.vertical_button);

        horizontalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCurrentPerspectiveHorizontal = true;

                setCurrentPerspectiveStates();
            }
        });

        verticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCurrentPerspectiveHorizontal = false;

                setCurrentPerspectiveStates();
            }
        });


        // Posting defers the first sync until the current setup has returned and the queued
        // runnable runs on the UI thread, rather than reading and writing the scroller while it is
        // still being set up.
        valueScrollerView.post(() -> {
            setCurrentPerspectiveStates();
        });
    }

    @Override
    protected void setPreviewRectOnScreen(Rect rect) {

        int[] vLocation = new int[2];
        perspectiveView.getLocationOnScreen(vLocation);

        RectF rectF = perspectiveView.getImageRectInView();

        int left = (int) (vLocation[0] + rectF.left);
        int top = (int) (vLocation[1] + rectF.top);

        int right = (int) (left + rectF.width());
        int bottom = (int) (top + rectF.height());

        super.setPreviewRectOnScreen(new Rect(left, top, right, bottom));
    }

    /**
     * The value must be written before the label, because setScrollValueText reads the scroller's
     * current value. The active axis's button is disabled and tinted purple so it cannot be
     * pressed again; the other is enabled and gray.
     */
    private void setCurrentPerspectiveStates() {

        //set appropriate value from perspectiveView to scroller
        setCurrentValueToValueScrollerView();

        //set scroller text
        setScrollValueText();

        //refresh buttons
        int purple = getContext().getResources().getColor(R.color.purple);
        int gray = getContext().getResources().getColor(R.color.gray);

        ColorStateList purpleColorStateList = ColorStateList.valueOf(purple);
        ColorStateList grayColorStateList = ColorStateList.valueOf(gray);

        if (isCurrentPerspectiveHorizontal) {
            horizontalButton.setEnabled(false);
            ImageViewCompat.setImageTintList(horizontalButton, purpleColorStateList);

            verticalButton.setEnabled(true);
            ImageViewCompat.setImageTintList(verticalButton, grayColorStateList);

        } else {
            horizontalButton.setEnabled(true);
            ImageViewCompat.setImageTintList(horizontalButton, grayColorStateList);

            verticalButton.setEnabled(false);
            ImageViewCompat.setImageTintList(verticalButton, purpleColorStateList);
        }
    }

    private void setCurrentValueToValueScrollerView() {
        float currentPerspectiveFactor = isCurrentPerspectiveHorizontal ? perspectiveView.getHorizontalPerspectiveFactor() : perspectiveView.getVerticalPerspectiveFactor();

        // Converts the stored factor from the ±MAX_PERSPECTIVE_FACTOR range onto the scroller's
        // ±getValue() range, the reverse of the mapping in onValueChanged.
        float newValue = Helper.mapValueToNewRange(currentPerspectiveFactor,
                -MAX_PERSPECTIVE_FACTOR, MAX_PERSPECTIVE_FACTOR,
                -valueScrollerView.getValue(), valueScrollerView.getValue());

        valueScrollerView.setCurrentValue(newValue);
    }

    private void setScrollValueText() {
        float currentScrollValue = valueScrollerView.getCurrentValue();
        // The "#.#" pattern keeps at most one decimal and drops a trailing zero, so 12.34 shows as
        // "12.3°" and 5.0 as "5°".
        scrollerTextView.setText(decimalFormat.format(currentScrollValue) + "°");
    }

    @Override
    public void onValueChanged(float currentValue, float oldValue) {
        // Only the selected axis is changed, so moving the scroller never alters the other axis's
        // factor.
        float mappedNewValue = Helper.mapValueToNewRange(currentValue, -valueScrollerView.getValue(), valueScrollerView.getValue(), -MAX_PERSPECTIVE_FACTOR, MAX_PERSPECTIVE_FACTOR);
        if (isCurrentPerspectiveHorizontal) {
            perspectiveView.setHorizontalPerspectiveFactor(mappedNewValue);
        } else {
            perspectiveView.setVerticalPerspectiveFactor(mappedNewValue);
        }

        setScrollValueText();
    }

    @Override
    public void onValueScrollingStopped(float newValue) {
        // When scrolling ends within 0.3 of zero, the scroller is snapped to exactly 0, so a
        // near-zero release means no perspective at all rather than a barely visible tilt.
        if (newValue >= -0.3f && newValue <= 0.3f) {
            valueScrollerView.setCurrentValue(0);
        }
    }


    /**
     * Applies saved params to a full bitmap through the same PerspectiveView routine that the
     * on-screen editor uses, so no fragment or view is needed.
     */
    public static Bitmap editImage(Bitmap image, PerspectiveParams perspectiveParams) {
        return PerspectiveView.getPerspectiveCorrectedImage(image, perspectiveParams.horizontalFactor, perspectiveParams.verticalFactor);
    }
}
