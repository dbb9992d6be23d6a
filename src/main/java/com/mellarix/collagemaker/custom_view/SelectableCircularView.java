/*
 * Draws its drawable clipped to the largest circle centered in the view, strokes a border ring on
 * that circle, and adds a white dot with a dark shadow in the middle while selected. One Paint is
 * shared by all of these steps. onDraw changes its style, color, width and shadow for each shape
 * and then restores the defaults recorded in init().
 */
package com.mellarix.collagemaker.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class SelectableCircularView extends View {
    private Drawable drawable;
    private boolean selected = false;
    /**
     * Defaults to a 2dp border; the field initializer can read resources because the View
     * constructor has already run.
     */
    private float circularBorderWidth = convertDpToPixel(2.0f);
    private int circularBorderColor = Color.WHITE;
    private Paint paint;
    private Paint.Style defaultPaintStyle;
    private float defaultPaintStrokeWidth;
    private int defaultPaintColor;

    public SelectableCircularView(Context context) {
        super(context);
        init();
    }

    public SelectableCircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectableCircularView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The setters here only store values, which the next onDraw reads.
     */
    public void setCircularBorderWidth(float circularBorderWidth) {
        this.circularBorderWidth = circularBorderWidth;
    }

    public float getCircularBorderWidth() {
        return circularBorderWidth;
    }

    public void setCircularBorderColor(int circularBorderColor) {
        this.circularBorderColor = circularBorderColor;
    }

    public int getCircularBorderColor() {
        return circularBorderColor;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // These defaults are what onDraw restores after drawing the border and the dot.
        defaultPaintStyle = paint.getStyle();
        defaultPaintStrokeWidth = paint.getStrokeWidth();
        defaultPaintColor = paint.getColor();

        // A software layer makes clipPath and the dot's shadow layer render; hardware rendering on
        // older API levels does not draw shadow layers on shapes other than text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * The flag lives in this class's own field and is read here only by onDraw.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The circle fits the smaller side: a 200x120 view gets radius 60 centered at (100, 60).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        Path path = new Path();
        path.addCircle(centerX, centerY, radius, Path.Direction.CW);
        canvas.clipPath(path);

        Drawable drawable = getDrawable();
        if (drawable != null) {
            int left = Math.round(centerX - radius);
            int right = Math.round(centerX + radius);
            int top = Math.round(centerY - radius);
            int bottom = Math.round(centerY + radius);
            // The drawable is stretched to the circle's bounding square; the clip then cuts its
            // corners.
            drawable.setBounds(left, top, right, bottom);

            drawable.draw(canvas);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getCircularBorderColor());
        // A stroke is centered on its path and the clip removes the outer half, so doubling the
        // width leaves a visible ring of the requested width.
        paint.setStrokeWidth(getCircularBorderWidth() * 2);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(defaultPaintStyle);
        paint.setColor(defaultPaintColor);
        paint.setStrokeWidth(defaultPaintStrokeWidth);

        if(isSelected()) {
            // The dot is a fifth of the radius, 12px for radius 60, and its shadow blur equals
            // that radius.
            float dotRadius = radius * 0.2f;

            paint.setColor(Color.WHITE);

            paint.setShadowLayer(dotRadius, 0, 0, Color.BLACK);
            canvas.drawCircle(centerX, centerY, dotRadius, paint);
            // Cleared so the next frame's border stroke is drawn without a shadow.
            paint.clearShadowLayer();

            paint.setColor(defaultPaintColor);
        }
    }

    private int convertDpToPixel(float dp) {
        float density = getResources().getDisplayMetrics().densityDpi / 160.0f;
        return Math.round(dp * density);
    }
}
