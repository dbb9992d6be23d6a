package com.mellarix.collagemaker.collage;

import static com.mellarix.collagemaker.CollageTestSupport.collageView;
import static com.mellarix.collagemaker.CollageTestSupport.panel;
import static com.mellarix.collagemaker.CollageTestSupport.tap;
import static com.mellarix.collagemaker.CollageTestSupport.touch;
import static com.mellarix.collagemaker.CollageTestSupport.waitUntil;

import android.app.Activity;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.mellarix.collagemaker.R;

/** Steps of the photo editor and video job tests beside CollageTestSupport's. */
final class MediaJobSteps {
    private MediaJobSteps() {
    }

    /** Taps the portion, then Edit on the action panel that opens. */
    static void editPortion(CollageActivity collage, int index) {
        RectF cell = collageView(collage).getCollagePortions().get(index).getActiveRect();
        tap(collage, collageView(collage), cell.centerX(), cell.centerY());
        panel(collage, R.id.edit_btn).performClick();
        waitUntil(() -> true);
    }

    /** A finger dragged in four steps from one point of the view to another, in the view's coordinates. */
    static void drag(Activity activity, View view, float x0, float y0, float x1, float y1) {
        touch(activity, view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++)
            touch(activity, view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        touch(activity, view, MotionEvent.ACTION_UP, x1, y1);
        waitUntil(() -> true);
    }
}
