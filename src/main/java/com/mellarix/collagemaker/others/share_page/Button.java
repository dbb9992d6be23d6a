/*
 * Lists the share-page buttons, each carrying a numeric id, a hex background color string, an icon
 * drawable and a label.
 */
package com.mellarix.collagemaker.others.share_page;

import android.graphics.Color;

import androidx.annotation.ColorInt;

import com.mellarix.collagemaker.R;

public enum Button {

    /**
     * Each id equals the constant's ordinal, 0 through 3.
     */
    FACEBOOK(0, "#4267B2", R.drawable.share_fb_icon, "Facebook"),
    INSTAGRAM(1, "#D93175", R.drawable.share_insta_icon, "Instagram"),
    SAVE(2, "#0DA5A3", R.drawable.share_save_icon, "Save"),
    MORE_SHARE(3, "#E95C41", R.drawable.share_more_icon, "More");

    final int id;
    final String backgroundColor;
    final int iconId;
    final String name;

    Button(int id, String backgroundColor, int iconId, String name) {
        this.id = id;
        this.backgroundColor = backgroundColor;
        this.iconId = iconId;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @ColorInt
    public int getBackgroundColor() {
        // The color string is parsed on every call, and Color.parseColor throws
        // IllegalArgumentException if the string is malformed.
        return Color.parseColor(backgroundColor);
    }

    public int getIconId() {
        return iconId;
    }

}
