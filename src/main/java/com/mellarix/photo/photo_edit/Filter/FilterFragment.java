/*
 * Lets the user pick one of five colour-matrix filters and its strength, and applies the choice to
 * a bitmap. The choice lives in a String array indexed by Value ordinals; setValues fills it
 * before the view exists, and edit and the static editImage read it. Each list item shows a
 * thumbnail with its filter at full strength. Picking an item restores the strength last used for
 * that filter from the activity's filterIntensityHashMap, and slider drags write back to that map.
 * applyFilter blends the filter's matrix with the identity by the intensity and draws the image
 * through it into a new bitmap.
 */
package com.mellarix.photo.photo_edit.Filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellarix.collagemaker.util.BitmapOperation;
import com.mellarix.photo.photo_edit.BaseEditFragment;
import com.mellarix.photo.photo_edit.EditPhotoActivity;
import com.mellarix.photo.photo_edit.R;
import com.mellarix.photo.photo_edit.Utils.UtilityClass;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FilterFragment extends BaseEditFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Constant order is the index into the values array. FILTER is a filter name ("" = no filter)
     * and INTENSITY a number from 0 to 1.
     */
    public enum Value {
        FILTER, INTENSITY
    }

    /**
     * The named colour filters, each a 4x5 colour matrix.
     */
    private static final String[] FILTER_NAMES = {"Mono", "Sepia", "Warm", "Cool", "Invert"};
    /**
     * Row i belongs to FILTER_NAMES[i]. Each row holds 20 floats that ColorMatrix reads as four
     * output rows (red, green, blue, alpha), each with R, G, B and A weights plus an offset on the
     * 0–255 scale. For example, Mono sets every channel to 0.299 R + 0.587 G + 0.114 B.
     */
    private static final float[][] FILTER_MATRICES = {
            {0.299f, 0.587f, 0.114f, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0, 0, 0, 0, 1, 0},
            {0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0},
            {1.2f, 0, 0, 0, 10, 0, 1.05f, 0, 0, 0, 0, 0, 0.8f, 0, 0, 0, 0, 0, 1, 0},
            {0.8f, 0, 0, 0, 0, 0, 1.05f, 0, 0, 0, 0, 0, 1.2f, 0, 10, 0, 0, 0, 1, 0},
            {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}};

    /**
     * Values are parsed with Float.parseFloat where a number is needed, so INTENSITY must hold a
     * float string.
     */
    private String[] values;
    /**
     * Index 0 is the None item and index i + 1 names FILTER_NAMES[i]; kept so the selection can be
     * recoloured.
     */
    private TextView[] nameTexts;
    private SeekBar intensitySeekBar;

    /**
     * No filter at full intensity.
     */
    public static void setupDefaultValues(String[] array) {
        array[Value.FILTER.ordinal()] = "";
        array[Value.INTENSITY.ordinal()] = "1";
    }

    public FilterFragment(EditPhotoActivity.Option activityOption) {
        super(activityOption);
        // The entries stay null until setValues fills them. That must happen before the view is
        // created, because onViewCreated parses the stored intensity and showSelection reads the
        // name.
        values = new String[Value.values().length];
        enableActiveInactivePreviewSystem();
        enableGeneralEditingSystem();
    }

    /**
     * Copies instead of keeping the caller's array.
     */
    public void setValues(String[] values) {
        // Only this.values.length entries are read, so the source array must be at least that
        // long.
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = values[i];
        }
    }

    public String[] getValues() {
        return values;
    }

    /**
     * No filter is paid, so there is nothing to unlock.
     */
    public void setRewardedIds(List<Integer> rewardedIds) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout optionsHolderLl = new LinearLayout(getContext());
        optionsHolderLl.setOrientation(LinearLayout.VERTICAL);
        optionsHolderFL.addView(optionsHolderLl);

        intensitySeekBar = new SeekBar(getContext());
        // Steps 0–100 stand for intensity 0–1, so "0.75" shows as 75.
        intensitySeekBar.setMax(100);
        intensitySeekBar.setProgress(Math.round(Float.parseFloat(values[Value.INTENSITY.ordinal()]) * 100));
        intensitySeekBar.setOnSeekBarChangeListener(this);
        optionsHolderLl.addView(intensitySeekBar);

        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        optionsHolderLl.addView(scrollView);
        LinearLayout filtersLl = new LinearLayout(getContext());
        scrollView.addView(filtersLl);

        // The first item is "None"; item i + 1 is FILTER_NAMES[i].
        int thumbSize = UtilityClass.convertDpToPixel(64, getContext());
        // Made once and reused for every item.
        Bitmap thumb = BitmapOperation.getCenterCroppedBitmap(mainEditableImage, 1.0f, thumbSize);
        nameTexts = new TextView[FILTER_NAMES.length + 1];
        for (int i = 0; i < nameTexts.length; i++) {
            String name = i == 0 ? "" : FILTER_NAMES[i - 1];
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            // thumbSize / 8 gives 8dp on each side of a 64dp thumb.
            item.setPadding(thumbSize / 8, 0, thumbSize / 8, 0);
            ImageView thumbView = new ImageView(getContext());
            // Each preview uses full intensity whatever the current setting. The None item shows
            // the thumb itself, because an empty name matches no filter.
            thumbView.setImageBitmap(applyFilter(thumb, name, 1));
            item.addView(thumbView, new ViewGroup.LayoutParams(thumbSize, thumbSize));
            nameTexts[i] = new TextView(getContext());
            nameTexts[i].setText(i == 0 ? "None" : name);
            item.addView(nameTexts[i]);
            // The tag carries the filter name back to selectFilter, with "" for None.
            item.setTag(name);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter((String) v.getTag());
                }
            });
            filtersLl.addView(item);
        }
        showSelection();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A filter starts at the intensity it was last used with.
     */
    private void selectFilter(String name) {
        String intensity = getFilterIntensityHashMap().get(name);
        values[Value.FILTER.ordinal()] = name;
        // A filter that was never adjusted has no entry in the map and starts at "1".
        values[Value.INTENSITY.ordinal()] = intensity != null ? intensity : "1";
        // This setProgress comes from code, not the user, so onProgressChanged ignores it.
        intensitySeekBar.setProgress(Math.round(Float.parseFloat(values[Value.INTENSITY.ordinal()]) * 100));
        showSelection();
        startEditing();
    }

    private void showSelection() {
        String name = values[Value.FILTER.ordinal()];
        for (int i = 0; i < nameTexts.length; i++) {
            boolean selected = (i == 0 ? "" : FILTER_NAMES[i - 1]).equals(name);
            // The selected name is purple and the rest are gray.
            nameTexts[i].setTextColor(getResources().getColor(selected ? R.color.purple : R.color.gray));
        }
        // INVISIBLE rather than GONE keeps the slider's space, so the list below does not shift
        // when None is picked.
        intensitySeekBar.setVisibility(name.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    private HashMap<String, String> getFilterIntensityHashMap() {
        return parentActivity.filterIntensityHashMap;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This skips the calls from setProgress in onViewCreated and selectFilter, so only user
        // drags change the values and the map, and a restored intensity is never written back over
        // the map.
        if (!fromUser) return;
        // Progress 75 becomes "0.75", which is stored for the current filter and remembered in the
        // map under that filter's name.
        String intensity = Float.toString(progress / 100f);
        values[Value.INTENSITY.ordinal()] = intensity;
        getFilterIntensityHashMap().put(values[Value.FILTER.ordinal()], intensity);
        startEditing();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected Bitmap edit(Bitmap bitmap) {
        return editImage(bitmap, parentActivity, values);
    }

    /**
     * With no filter the input itself is returned; otherwise a new bitmap.
     */
    public static Bitmap editImage(Bitmap bitmap, Context context, String[] values) {
        return applyFilter(bitmap, values[Value.FILTER.ordinal()], Float.parseFloat(values[Value.INTENSITY.ordinal()]));
    }

    /**
     * The matrix is blended with the identity by the intensity: 0 leaves the colours, 1 is the
     * full filter.
     */
    private static Bitmap applyFilter(Bitmap bitmap, String name, float intensity) {
        // An empty or unknown name gives -1, and the input is returned as it is, without a copy.
        int index = Arrays.asList(FILTER_NAMES).indexOf(name);
        if (index < 0) return bitmap;
        // A new ColorMatrix is the identity, so its array is a fresh starting point for the blend.
        float[] matrix = new ColorMatrix().getArray();
        for (int i = 0; i < matrix.length; i++) {
            // A linear blend for each entry. Example: for Invert at 0.5, the red weight goes from
            // 1 to 0 and the red offset from 0 to 127.5.
            matrix[i] += (FILTER_MATRICES[index][i] - matrix[i]) * intensity;
        }
        // A new bitmap of the same size; the input is only read.
        Bitmap image = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(image).drawBitmap(bitmap, 0, 0, paint);
        return image;
    }
}
