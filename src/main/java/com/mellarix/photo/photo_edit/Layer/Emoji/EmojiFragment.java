/*
 * Emoji picker screen for the layer editor. It builds a panel of emoji categories below the photo,
 * and each tapped emoji becomes a new EmojiLayerObject added to the shared layer list through the
 * base class. The panel height is sized from the screen, and categories are filtered through
 * EmojiCompat when its font has loaded. A toggle button slides the panel down to its tab bar, and
 * the emoji view is released in onDestroy.
 */
package com.mellarix.photo.photo_edit.Layer.Emoji;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.emoji.text.EmojiCompat;

import com.mellarix.photo.andromoji.EmojiCategory;
import com.mellarix.photo.andromoji.EmojiViewMaker;
import com.mellarix.photo.andromoji.emoji_data.Cars;
import com.mellarix.photo.andromoji.emoji_data.Electr;
import com.mellarix.photo.andromoji.emoji_data.Flag;
import com.mellarix.photo.andromoji.emoji_data.Food;
import com.mellarix.photo.andromoji.emoji_data.Nature;
import com.mellarix.photo.andromoji.emoji_data.People;
import com.mellarix.photo.andromoji.emoji_data.Sport;
import com.mellarix.photo.andromoji.emoji_data.Symbols;
import com.mellarix.photo.photo_edit.EditPhotoActivity;
import com.mellarix.photo.photo_edit.Layer.LayerBaseFragment;
import com.mellarix.photo.photo_edit.R;
import com.mellarix.photo.photo_edit.Utils.UtilityClass;

import java.util.ArrayList;
import java.util.List;

public class EmojiFragment extends LayerBaseFragment {
    private EmojiViewMaker emojiViewMaker;
    private FrameLayout optionView;
    /**
     * True while the panel is slid down. Flipped on each tap of the toggle button.
     */
    private boolean emojiViewHidden;

    public EmojiFragment(EditPhotoActivity.Option option) {
        super(option);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Point screenSize = UtilityClass.getScreenSize(getContext());
        // The space left under a square image area as wide as the screen and under two top bars.
        // Example: a 1920 by 1080 px screen with 150 px bars gives 1920 - 1080 - 300 = 540.
        int height = (int) (screenSize.y - screenSize.x - getResources().getDimension(R.dimen.top_bar_height) * 2);
        int minHeight = UtilityClass.convertDpToPixel(200, getContext());
        // The panel is never shorter than 200 dp. If that converts to 600 px, the 540 above
        // becomes 600.
        height = Math.max(height, minHeight);

        optionView = new FrameLayout(getContext());
        optionsHolderFL.addView(optionView);

        // Set only after addView, because the view gets its layout params when it is added to its
        // parent.
        optionView.getLayoutParams().height = height;

        // When EmojiCompat has loaded, emojis without a glyph are dropped. Otherwise every entry
        // is kept as raw text.
        if (EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            setupEmojis(true);
        } else {
            setupEmojis(false);
        }
        // The base class builds the layer view and the Clear button after this panel is in place.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAddingFinished() {
        super.onAddingFinished();
    }

    private void setupEmojis(boolean supported) {
        ArrayList<EmojiCategory> emojiCategoryList = new ArrayList<>();
        addEmojiCategory(People.getData(), emojiCategoryList, supported);
        addEmojiCategory(Nature.getData(), emojiCategoryList, supported);
        addEmojiCategory(Food.getData(), emojiCategoryList, supported);
        addEmojiCategory(Sport.getData(), emojiCategoryList, supported);
        addEmojiCategory(Cars.getData(), emojiCategoryList, supported);
        addEmojiCategory(Electr.getData(), emojiCategoryList, supported);
        addEmojiCategory(Symbols.getData(), emojiCategoryList, supported);
        addEmojiCategory(Flag.getData(), emojiCategoryList, supported);

        emojiViewMaker = new EmojiViewMaker(getContext())
                .setFragmentManager(getChildFragmentManager())
                .setParentView(optionView)
                .setTabbedBarBackgroundColor(getResources().getColor(R.color.purple))
                .setTabIndicatorColor(getResources().getColor(R.color.white))
                .setEmojiCategoryList(emojiCategoryList)
                .setEmojiSelectionListener(new EmojiViewMaker.EmojiSelectionListener() {
                    @Override
                    public void onEmojiSelected(EmojiCategory category, int index, CharSequence text) {
                        // Each selection creates a new object, so tapping the same emoji twice
                        // adds two separate layers.
                        EmojiLayerObject emojiLayerObject = new EmojiLayerObject();
                        emojiLayerObject.setEmojiText(text);
                        addLayerObject(emojiLayerObject);
                    }
                })
                .makeView();

        final ImageView imageView = new ImageView(getContext());
        emojiViewMaker.getTabbedBarExtraView().addView(imageView);
        imageView.setBackgroundColor(getResources().getColor(R.color.purple));
        int dimension = UtilityClass.convertDpToPixel(50, getContext());
        imageView.getLayoutParams().width = dimension;
        imageView.getLayoutParams().height = dimension;
        imageView.setImageResource(R.drawable.emoji_bar_show_hide_icon_btn);
        // toggles the emoji panel, sliding it down so only the tab bar stays visible
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiViewHidden = !emojiViewHidden;
                imageView.animate().rotation(emojiViewHidden ? 180 : 0).setDuration(200).start();
                // Hiding moves the panel down by its height minus the tab bar. Example: a 600 px
                // panel with a 150 px bar moves to y = 450.
                optionView.animate().y(emojiViewHidden ? optionView.getHeight() - emojiViewMaker.getTabbedBar().getHeight() : 0).setDuration(200).start();
            }
        });
    }

    private void addEmojiCategory(CharSequence[] emojiText, List<EmojiCategory> emojiCategoryList, boolean supported) {
        List<CharSequence> emojiTextList = new ArrayList<>();
        EmojiCompat emojiCompat = EmojiCompat.get();
        for (int i = 0; i < emojiText.length; i++) {
            if (supported) {
                // process wraps the text in EmojiCompat spans, and hasEmojiGlyph keeps only
                // sequences the loaded font can draw.
                CharSequence charSequence = emojiCompat.process(emojiText[i]);
                if (emojiCompat.hasEmojiGlyph(charSequence)) {
                    emojiTextList.add(charSequence);
                }
            } else {
                emojiTextList.add(emojiText[i]);
            }
        }
        // A category is added even when it is empty. Its tab icon is the first emoji kept, or an
        // empty string when none remain.
        emojiCategoryList.add(new EmojiCategory(emojiTextList, emojiTextList.size() > 0 ? emojiTextList.get(0) : ""));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check and reset make a second call, or a destroy before onViewCreated ran, do
        // nothing.
        if (emojiViewMaker != null) {
            emojiViewMaker.destroyView();
            emojiViewMaker = null;
        }
    }

    @Override
    protected String getTitleText() {
        return "Emoji";
    }
}
