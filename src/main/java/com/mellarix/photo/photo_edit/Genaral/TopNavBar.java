/*
 * Wraps an inflated top bar layout and keeps references to its title and its back and next
 * buttons, so screens can relabel the buttons or attach click handlers. The constructor finds each
 * child by id and applies the bar colour, a white title and white back-button styling. It then
 * attaches press feedback to both buttons and starts with an icon back button and a text next
 * button.
 */
package com.mellarix.photo.photo_edit.Genaral;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.mellarix.photo.photo_edit.R;

public class TopNavBar {
    /**
     * These fields are public so callers can change texts, visibility and listeners directly.
     */
    public ViewGroup topNavBar;
    public TextView titleText;
    public FrameLayout backButton, nextButton;
    public TextView backButtonText, nextButtonText;
    public ImageView backButtonImage, nextButtonImage;

    public TopNavBar(ViewGroup topNavBar) {
        this.topNavBar = topNavBar;

        titleText = topNavBar.findViewById(R.id.top_bar_title_text);

        backButton = topNavBar.findViewById(R.id.top_bar_back_button);
        backButtonText = topNavBar.findViewById(R.id.back_button_text);
        backButtonImage = topNavBar.findViewById(R.id.back_button_image);

        nextButton = topNavBar.findViewById(R.id.top_bar_next_button);
        nextButtonText = topNavBar.findViewById(R.id.next_button_text);
        nextButtonImage = topNavBar.findViewById(R.id.next_button_image);

        Resources res = topNavBar.getContext().getResources();

        // Colours come from the bar's own context resources, so no Context has to be passed in.
        topNavBar.setBackgroundColor(res.getColor(R.color.navbar_statusbar_color));
        titleText.setTextColor(res.getColor(R.color.white));

        // Only the back button's text and icon are tinted here. The next button keeps the colours
        // from its layout.
        backButtonText.setTextColor(res.getColor(R.color.white));
        ImageViewCompat.setImageTintList(backButtonImage, ColorStateList.valueOf(res.getColor(R.color.white)));

        backButton.setOnTouchListener(new PressedStateOnTouchListener());
        nextButton.setOnTouchListener(new PressedStateOnTouchListener());

        // Without these two calls, both the image and the text of each button would show as the
        // layout defines them.
        useImageAsBackButton();
        useTextAsNextButton();
    }

    public void setBackgroundColor(int color) {
        topNavBar.setBackgroundColor(color);
    }

    /**
     * Each button holds both an image and a text view. These four methods show exactly one of the
     * pair and set the other to GONE, so it takes no space.
     */
    public void useImageAsBackButton() {
        backButtonImage.setVisibility(View.VISIBLE);
        backButtonText.setVisibility(View.GONE);
    }

    public void useTextAsBackButton() {
        backButtonImage.setVisibility(View.GONE);
        backButtonText.setVisibility(View.VISIBLE);
    }

    public void useImageAsNextButton() {
        nextButtonImage.setVisibility(View.VISIBLE);
        nextButtonText.setVisibility(View.GONE);
    }

    public void useTextAsNextButton() {
        nextButtonImage.setVisibility(View.GONE);
        nextButtonText.setVisibility(View.VISIBLE);
    }
}
