/*
 * Builds its option panel in code inside the base class's holder: a text field, a colour row, a
 * typeface row and an Add button. Tapping a choice stores it in color or typefaceIndex and dims
 * the rest of its row; Add turns the current text and choices into a TextLayerObject.
 * TextOptions.initialize must have run first, since both rows read its arrays.
 */
package com.mellarix.photo.photo_edit.Layer.Text;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellarix.photo.photo_edit.EditPhotoActivity;
import com.mellarix.photo.photo_edit.Layer.LayerBaseFragment;
import com.mellarix.photo.photo_edit.R;

/**
 * Adds the typed text as a layer, in the chosen colour and typeface of TextOptions.
 */
public class TextFragment extends LayerBaseFragment {
    private int color;
    private int typefaceIndex;

    public TextFragment(EditPhotoActivity.Option option) {
        super(option);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The first colour and index 0 match the choices drawn as selected below, so Add works
        // before any tap.
        color = TextOptions.colors[0];
        LinearLayout optionView = new LinearLayout(getContext());
        optionView.setOrientation(LinearLayout.VERTICAL);
        optionView.setBackgroundColor(getResources().getColor(R.color.gray));
        optionsHolderFL.addView(optionView);

        final EditText editText = new EditText(getContext());
        editText.setHint("Type text");
        optionView.addView(editText);

        final LinearLayout colorsLl = addRow(optionView);
        for (int i = 0; i < TextOptions.colors.length; i++) {
            TextView swatch = addChoice(colorsLl, "\u25CF", i == 0);
            swatch.setTextColor(TextOptions.colors[i]);
            // The tag holds the colour itself, read back on click, so the listener needs no index.
            swatch.setTag(TextOptions.colors[i]);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    color = (int) v.getTag();
                    select(colorsLl, v);
                }
            });
        }

        final LinearLayout fontsLl = addRow(optionView);
        for (int i = 0; i < TextOptions.typefaces.length; i++) {
            TextView fontButton = addChoice(fontsLl, "Aa", i == 0);
            fontButton.setTypeface(TextOptions.typefaces[i]);
            // Here the tag is the index, since typefaceIndex is kept rather than the Typeface.
            fontButton.setTag(i);
            fontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    typefaceIndex = (int) v.getTag();
                    select(fontsLl, v);
                }
            });
        }

        // Passed as selected so it shows at full opacity; it sits outside the choice rows.
        TextView addButton = addChoice(optionView, "Add", true);
        addButton.setTextColor(getResources().getColor(R.color.purple));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text adds nothing; toString takes the content as a plain string, so
                // clearing the field afterwards leaves the layer's text as it is.
                if (editText.getText().length() == 0) return;
                addLayerObject(new TextLayerObject(editText.getText().toString(), color, TextOptions.typefaces[typefaceIndex]));
                editText.setText("");
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A horizontal scroll view holds the row, so more choices than fit the width can be scrolled
     * to.
     */
    private LinearLayout addRow(LinearLayout parent) {
        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        parent.addView(scrollView);
        LinearLayout row = new LinearLayout(getContext());
        scrollView.addView(row);
        return row;
    }

    private TextView addChoice(LinearLayout parent, String text, boolean selected) {
        TextView choice = new TextView(getContext());
        choice.setText(text);
        choice.setTextSize(24);
        choice.setPadding(24, 8, 24, 8);
        // 0.4 marks an unselected choice; select uses the same two alphas.
        choice.setAlpha(selected ? 1 : 0.4f);
        parent.addView(choice);
        return choice;
    }

    /**
     * Every child of the row is dimmed except the tapped one, so one choice per row looks
     * selected.
     */
    private void select(LinearLayout row, View choice) {
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setAlpha(row.getChildAt(i) == choice ? 1 : 0.4f);
        }
    }

    @Override
    protected String getTitleText() {
        return "Text";
    }
}
