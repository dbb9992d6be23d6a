/*
 * Shows a modal offer dialog with watch-ad, purchase and cancel buttons, optional title and
 * description text, and an optional image. Constructor arguments and setContentDrawable may be
 * supplied before the dialog is shown, and onCreate inflates the layout and applies them. Each
 * button tap reports to the registered ButtonClickListener and then closes the dialog.
 */
package com.mellarix.photo.photo_edit.Genaral;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellarix.photo.photo_edit.R;

public class PremiumDialog extends Dialog implements View.OnClickListener {
    private String title, description;
    private ImageView contentImageView;
    /**
     * Kept so that an image set before onCreate can be applied once the view exists.
     */
    private Drawable contentDrawable;

    private ButtonClickListener buttonClickListener;

    public PremiumDialog(Context context) {
        this(context, null, null);
    }

    public PremiumDialog(Context context, String title, String description) {
        super(context);

        this.title = title;
        this.description = description;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView. The transparent window background lets the layout's own
        // shape show.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.premium_dialog_layout);

        getWindow().getAttributes().windowAnimations = R.style.custom_dialog_animation_style;

        // Neither the back key nor an outside tap can cancel the dialog, so onBackPressed closes
        // it explicitly instead.
        setCancelable(false);

        findViewById(R.id.watch_ad_button).setOnClickListener(this);
        findViewById(R.id.purchase_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);

        TextView titleView = (TextView) findViewById(R.id.title);
        TextView descriptionView = (TextView) findViewById(R.id.description);


        // A null value keeps the text already defined in the layout.
        if (this.title != null)
            titleView.setText(this.title);
        if (this.description != null)
            descriptionView.setText(this.description);

        contentImageView = (ImageView) findViewById(R.id.content_image);
        // Applies any drawable stored before the view existed. With none stored, the image is
        // hidden.
        setContentDrawable(contentDrawable);

    }

    public void setContentDrawable(Drawable contentDrawable) {
        this.contentDrawable = contentDrawable;

        // Before onCreate the view is still null, so the drawable is only stored here.
        if (contentImageView != null) {
            contentImageView.setImageDrawable(contentDrawable);
            if (this.contentDrawable != null)
                contentImageView.setVisibility(View.VISIBLE);
            else
                contentImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.watch_ad_button) {
            if (buttonClickListener != null) buttonClickListener.onWatchAdClicked();
        } else if (id == R.id.purchase_btn) {
            if (buttonClickListener != null) buttonClickListener.onPurchaseButtonClicked();
        } else if (id == R.id.cancel_btn) {
            if (buttonClickListener != null) buttonClickListener.onCancelButtonClicked();
        }
        // The dialog closes after every button tap, whether or not a listener is set.
        dismiss();
    }

    @Override
    public void onBackPressed() {
        // Because the dialog is not cancelable, the base call does not close it, so dismiss runs
        // first. No listener callback fires on back.
        dismiss();
        super.onBackPressed();
    }

    public void setButtonClickListener(ButtonClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }


    public interface ButtonClickListener {
        void onWatchAdClicked();

        void onPurchaseButtonClicked();

        void onCancelButtonClicked();
    }
}
