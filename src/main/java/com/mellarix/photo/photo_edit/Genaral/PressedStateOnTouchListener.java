package com.mellarix.photo.photo_edit.Genaral;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims the touched view while it is pressed. Returns false, so click listeners still fire.
 */
public class PressedStateOnTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1f);
                break;
        }
        return false;
    }
}
