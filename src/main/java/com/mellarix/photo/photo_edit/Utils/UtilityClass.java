package com.mellarix.photo.photo_edit.Utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mellarix.collagemaker.util.Utility;

public class UtilityClass {

    public static Point getScreenSize(Context context) {
        return Utility.getScreenSize(context);
    }

    public static int convertDpToPixel(float dp, Context context) {
        return Utility.convertDpToPixel(dp, context);
    }

    /**
     * The view's laid-out rect at its place on screen.
     */
    public static Rect getRectOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Sizes the view to the largest rect of the given aspect that fits inside the holder, centred,
     * with any earlier translation and scale undone.
     */
    public static void centerFitView(View view, Size size, ViewGroup holder) {
        float holderWidth = holder.getWidth() - holder.getPaddingLeft() - holder.getPaddingRight();
        float holderHeight = holder.getHeight() - holder.getPaddingTop() - holder.getPaddingBottom();
        float scale = Math.min(holderWidth / size.getWidth(), holderHeight / size.getHeight());

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = Math.round(size.getWidth() * scale);
        params.height = Math.round(size.getHeight() * scale);
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        }
        view.setLayoutParams(params);

        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1);
        view.setScaleY(1);
    }

    /**
     * Moves the view by translation so that its top-left corner is at x, y on screen.
     */
    public static void setLocationOnScreen(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        view.setTranslationX(view.getTranslationX() + x - location[0]);
        view.setTranslationY(view.getTranslationY() + y - location[1]);
    }
}
