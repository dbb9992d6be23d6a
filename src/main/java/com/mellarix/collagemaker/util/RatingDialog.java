package com.mellarix.collagemaker.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.mellarix.collagemaker.R;

/**
 * Asks for a rating. Rate opens this app's store page and records the rated version, so the
 * automatic prompt stops; Later just closes.
 */
public class RatingDialog extends Dialog {

    public RatingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.util_rating_dialog);
        findViewById(R.id.rating_rate_btn).setOnClickListener(v -> {
            Utility.openAppInStore(getContext(), getContext().getPackageName());
            SharedPrefsUtil.saveAppRatingVersion(getContext());
            dismiss();
        });
        findViewById(R.id.rating_later_btn).setOnClickListener(v -> dismiss());
    }
}
