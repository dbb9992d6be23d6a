/*
 * Picker activity from the file-picker library whose action bar is recolored to the app's toolbar
 * color once the base class has set up the screen.
 */
package com.mellarix.collagemaker.collage;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.mellarix.collagemaker.R;
import com.jaiselrahman.filepicker.activity.FilePickerActivity;

public class FileChooserActivity extends FilePickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.tool_bar_color)));
    }
}
