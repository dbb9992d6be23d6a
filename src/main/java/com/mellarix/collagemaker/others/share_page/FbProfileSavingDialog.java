/*
 * Shows a non-cancelable confirmation dialog with fixed title, message and button text, whose
 * second message ends in Video or Photo depending on the constructor flag. The OK button and the
 * back key both dismiss it.
 */
package com.mellarix.collagemaker.others.share_page;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mellarix.collagemaker.R;

public class FbProfileSavingDialog extends Dialog {

    private Context context;
    private boolean forVideo;
    private TextView title, message1, message2, ok;

    public FbProfileSavingDialog(Context context, boolean forVideo) {
        super(context);
        this.context = context;
        this.forVideo = forVideo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.share_fb_profile_saving_dialog_layout);
        getWindow().getAttributes().windowAnimations = R.style.custom_dialog_animation_style;
        // Blocks closing by an outside touch, while back is handled by onBackPressed below.
        setCancelable(false);


        String message2TextString = "Please open your Facebook app and change your profile " + (forVideo ? "Video" : "Photo");
        title = findViewById(R.id.title);
        message1 = findViewById(R.id.message1);
        message2 = findViewById(R.id.message2);
        ok = findViewById(R.id.btn_ok);

        title.setText("Memory Saved");
        message1.setText("Your memory is saved in Gallery");
        message2.setText(message2TextString);

        ok.setText("Ok");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Calls dismiss rather than cancel, so back closes the dialog despite
        // setCancelable(false), and no cancel listener runs.
        dismiss();
    }
}
