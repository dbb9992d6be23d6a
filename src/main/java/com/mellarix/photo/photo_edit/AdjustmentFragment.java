/*
 * A fragment that shows one seek bar per Option and turns each bar's progress into a float in
 * optionValues, indexed by the option's ordinal. Each change re-renders the preview through
 * startEditing, and edit delegates to the static editImage. editImage runs the RenderScript
 * adjustment only when some value differs from its default. The static helpers assume the array
 * has one slot per Option.
 */
package com.mellarix.photo.photo_edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellarix.collagemaker.custom_view.BothSidedSeekBar;
import com.mellarix.photo.photo_edit.PhotoFilter.RenderScriptFilter;
import com.mellarix.photo.photo_edit.Utils.Helper;
import com.mellarix.photo.photo_edit.Utils.UtilityClass;

public class AdjustmentFragment extends BaseEditFragment implements SeekBar.OnSeekBarChangeListener {
    private String TAG = getTag();

    private View[] optionItemViews;
    /**
     * One value per Option, indexed by ordinal; getOptionValues returns this live array, not a
     * copy.
     */
    private float[] optionValues;

    /**
     * Each option's default sits at the middle of its bar, so the two halves can cover different
     * spans: EXPOSURE gives 1.3 units left of the middle and 0.7 to the right.
     */
    public enum Option {
        EXPOSURE("Exposure", -1.3f, 0, 0.7f),
        BRIGHTNESS("Brightness", -0.3f, 0, 0.3f),
        CONTRAST("Contrast", 0.5f, 1, 1.5f),
        SATURATION("Saturation", 0f, 1, 2f),
        TEMPERATURE("Warmth", -0.2f, 0, 0.2f),
        HIGHLIGHTS("Highlights", -1f, 0, 1f),
        SHADOWS("Shadows", -1f, 0, 1f);

        final String name;
        final float minValue;
        final float defaultValue;
        final float maxValue;

        Option(String name, float minValue, float defaultValue, float maxValue) {
            this.name = name;
            this.minValue = minValue;
            this.defaultValue = defaultValue;
            this.maxValue = maxValue;
        }
    }

    /**
     * Fills slots by position from Option.values(), so an array longer than the enum throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void setupDefaultValues(float[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = Option.values()[i].defaultValue;
        }
    }

    public AdjustmentFragment(EditPhotoActivity.Option activityOption) {
        super(activityOption);
        // Starts as zeros, which are not the defaults for CONTRAST or SATURATION (both 1).
        // onViewCreated places the bars from whatever values are here, so real values belong here
        // first.
        optionValues = new float[Option.values().length];
        enableActiveInactivePreviewSystem();
        enableGeneralEditingSystem();
    }

    /**
     * Copies element by element into the fragment's own array; values must have at least as many
     * entries as there are options.
     */
    public void setOptionValues(float[] values) {
        for (int i = 0; i < optionValues.length; i++) {
            this.optionValues[i] = values[i];
        }
    }

    public float[] getOptionValues() {
        return optionValues;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The top bar's next button is reused as a reset control.
        super.topNavBar.nextButtonText.setText("Reset");
        topNavBar.nextButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        ScrollView scrollView = new ScrollView(getContext());
        optionsHolderFL.addView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UtilityClass.convertDpToPixel(200f, getContext())));

        LinearLayout optionsHolderLl = new LinearLayout(getContext());
        optionsHolderLl.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(optionsHolderLl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //add adjustment options views
        optionItemViews = new View[Option.values().length];
        for (int i = 0; i < optionItemViews.length; i++) {
            Option option = Option.values()[i];

            optionItemViews[i] = getLayoutInflater().inflate(R.layout.photo_editing_adjustment_seek_item, null);
            optionsHolderLl.addView(optionItemViews[i]);
            ((TextView) optionItemViews[i].findViewById(R.id.name_text)).setText(option.name);
            BothSidedSeekBar seekBar = optionItemViews[i].findViewById(R.id.seek_bar);
            // A large max gives fine steps when progress is mapped to a float.
            seekBar.setMax(1_000_000);
            // the middle of the bar is the option's default value
            int defaultProgress = seekBar.getMax() / 2;
            float optionValue = getOptionValue(option);
            // Values below the default map from min..default onto 0..500,000; the rest map from
            // default..max onto 500,000..1,000,000.
            seekBar.setProgress(optionValue < option.defaultValue ?
                    Math.round(Helper.mapValueToNewRange(optionValue, option.minValue, option.defaultValue, 0, defaultProgress)) :
                    Math.round(Helper.mapValueToNewRange(optionValue, option.defaultValue, option.maxValue, defaultProgress, seekBar.getMax())));
            // The ordinal is stored so the listener callbacks can find both the option and its row
            // view.
            seekBar.setTag(option.ordinal());
            seekBar.setProgressColor(getContext().getResources().getColor(R.color.purple));
            seekBar.setProgressBackgroundColor(getContext().getResources().getColor(R.color.gray));
            seekBar.setOnSeekBarChangeListener(this);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    private void reset() {
        // Touch stays off until the last animation ends, so the user can't move bars mid-reset.
        parentActivity.setTouchEnabled(false);

        for (int i = 0; i < optionItemViews.length; i++) {
            SeekBar seekBar = optionItemViews[i].findViewById(R.id.seek_bar);
            // Each animated progress step fires onProgressChanged, so the preview re-renders
            // during the animation.
            ObjectAnimator animator = ObjectAnimator.ofInt(seekBar, "progress", seekBar.getProgress(), seekBar.getMax() / 2);
            animator.setDuration(250);
            animator.start();

            if (i == optionItemViews.length - 1) {
                // The listener is added only to the last animator. Every animator has the same 250
                // ms duration and starts in this loop, so the last one finishes with the rest.
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Defaults are written directly rather than taken from the mapped
                        // midpoint, so editImage's exact comparison sees the values as unedited.
                        setupDefaultValues(optionValues);
                        startEditing();
                        parentActivity.setTouchEnabled(true);
                    }
                });
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int tag = (int) seekBar.getTag();
        Option option = Option.values()[tag];

        // The shown number runs from -100 to 100, with 0 at the middle of the bar.
        setVisibleOptionProgressText(tag, Math.round(Helper.mapValueToNewRange(seekBar.getProgress(), 0, seekBar.getMax(), -100, 100)));

        float middlePoint = (float) seekBar.getMax() / 2;
        // Progress exactly at the middle takes the upper branch, starting at the default value.
        float value = progress < middlePoint ? Helper.mapValueToNewRange(progress, 0, middlePoint, option.minValue, option.defaultValue)
                : Helper.mapValueToNewRange(progress, middlePoint, seekBar.getMax(), option.defaultValue, option.maxValue);
        setOptionValue(option, value);

        // Runs whether or not fromUser is set, so programmatic changes such as the reset animation
        // also re-render.
        startEditing();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        showOptionProgressValue((int) seekBar.getTag());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        hideOptionProgressValue((int) seekBar.getTag());
    }


    /**
     * Cross-fades the row from its name to its numeric value while the bar is being dragged.
     */
    private void showOptionProgressValue(int index) {
        View view = optionItemViews[index];
        view.findViewById(R.id.value_text).animate().alpha(1).start();
        view.findViewById(R.id.name_text).animate().alpha(0).start();
    }

    private void hideOptionProgressValue(int index) {
        View view = optionItemViews[index];
        view.findViewById(R.id.value_text).animate().alpha(0).start();
        view.findViewById(R.id.name_text).animate().alpha(1).start();
    }

    private void setVisibleOptionProgressText(int index, int progress) {
        View view = optionItemViews[index];
        ((TextView) view.findViewById(R.id.value_text)).setText("" + progress);
    }

    private void setOptionValue(Option option, float value) {
        optionValues[option.ordinal()] = value;
    }

    private float getOptionValue(Option option) {
        return optionValues[option.ordinal()];
    }


    @Override
    protected Bitmap edit(Bitmap bitmap) {
        return editImage(bitmap, parentActivity, optionValues);
    }

    /**
     * Compares each value with its default using exact float equality. When all of them match, it
     * returns the input bitmap without creating a filter. Otherwise it passes the seven values in
     * fixed enum order to adjustImage and destroys the filter afterwards. The result may be a
     * different bitmap object.
     */
    public static Bitmap editImage(Bitmap bitmap, Context context, float[] optionValues) {
        boolean edited = false;
        for (int i = 0; i < optionValues.length; i++) {
            if (optionValues[i] != Option.values()[i].defaultValue) {
                edited = true;
                break;
            }
        }

        if (edited) {
            RenderScriptFilter renderScriptFilter = new RenderScriptFilter(context);
            bitmap = renderScriptFilter.adjustImage(bitmap, optionValues[Option.EXPOSURE.ordinal()], optionValues[Option.BRIGHTNESS.ordinal()]
                    , optionValues[Option.CONTRAST.ordinal()], optionValues[Option.SATURATION.ordinal()], optionValues[Option.TEMPERATURE.ordinal()]
                    , optionValues[Option.HIGHLIGHTS.ordinal()], optionValues[Option.SHADOWS.ordinal()]);
            renderScriptFilter.destroy();
        }
        return bitmap;
    }
}
