/*
 * Shows the image with the user's strokes over it and turns touches into new strokes, with undo,
 * clear, a width slider and a row of swatches. In NORMAL mode a swatch is a colour and a stroke is
 * a plain line. In MAGIC_BRUSH mode a swatch is a shape index and a stroke becomes a row of shapes
 * in cycling colours. Strokes are stored in drawParams as fractions of the view, so drawStrokes
 * can paint the same list on the preview and, through editImage, on a copy of a full-size bitmap.
 */
package com.mellarix.photo.photo_edit.Draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellarix.photo.photo_edit.BaseEditFragment;
import com.mellarix.photo.photo_edit.EditPhotoActivity;
import com.mellarix.photo.photo_edit.Utils.UtilityClass;

import java.util.List;

public class DrawFragment extends BaseEditFragment {

    public enum TYPE {
        NORMAL, MAGIC_BRUSH
    }

    /**
     * Colours offered in NORMAL mode; each swatch's tag holds the colour itself.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, 0xFF8E24AA};
    // The magic brushes: each repeats one shape along the stroke, cycling through MAGIC_COLORS.
    private static final String[] MAGIC_BRUSHES = {"\u25CF", "\u25A0", "\u25C6"};
    /**
     * Swatch i of the magic row is tinted with entry i here, while a magic stroke uses all seven
     * in turn.
     */
    private static final int[] MAGIC_COLORS = {Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, 0xFF8E24AA};

    private final TYPE type;
    private DrawParams drawParams = new DrawParams();
    // a colour for NORMAL, a MAGIC_BRUSHES index for MAGIC_BRUSH
    private int selectedSwatch;
    /**
     * A fraction of the image width, so 0.02 on a 1000px-wide image is a 20px line. It is read
     * only when a stroke starts, so changing it leaves earlier strokes as they were.
     */
    private float strokeWidth = 0.02f;
    private View drawView;

    public DrawFragment(EditPhotoActivity.Option activityOption, TYPE type) {
        super(activityOption);
        this.type = type;
    }

    /**
     * Copies the stroke list, so the caller's params are left as they are.
     */
    public void setDrawParams(DrawParams drawParams) {
        // The Stroke objects are shared, not copied, and they are added after any strokes already
        // held.
        this.drawParams.strokes.addAll(drawParams.strokes);
    }

    /**
     * No brush is paid, so there is nothing to unlock.
     */
    public void setRewardedIds(List<Integer> rewardedIds) {
    }

    public TYPE getType() {
        return type;
    }

    public DrawParams getDrawParams() {
        return drawParams;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        drawView = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                // The whole image is stretched to the view, so view fractions and image fractions
                // are the same.
                canvas.drawBitmap(mainEditableImage, null, new RectF(0, 0, getWidth(), getHeight()), null);
                drawStrokes(canvas, drawParams.strokes, getWidth(), getHeight());
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Each ACTION_DOWN opens a new stroke from the current width and swatch. A magic
                // stroke stores 0 as its colour, which drawStrokes does not read for magic
                // strokes.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    drawParams.strokes.add(type == TYPE.NORMAL ? new DrawParams.Stroke(-1, selectedSwatch, strokeWidth) :
                            new DrawParams.Stroke(selectedSwatch, 0, strokeWidth));
                }
                // The down event and every event after it add the first pointer's position, as
                // view fractions, to the last stroke, which ACTION_DOWN is expected to have
                // opened.
                List<Float> points = drawParams.strokes.get(drawParams.strokes.size() - 1).points;
                points.add(event.getX() / getWidth());
                points.add(event.getY() / getHeight());
                invalidate();
                return true;
            }
        };
        preview.addView(drawView);

        LinearLayout optionsHolderLl = new LinearLayout(getContext());
        optionsHolderLl.setOrientation(LinearLayout.VERTICAL);
        optionsHolderFL.addView(optionsHolderLl);

        LinearLayout buttonsLl = new LinearLayout(getContext());
        optionsHolderLl.addView(buttonsLl);
        buttonsLl.addView(makeButton("Undo", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard makes Undo do nothing on an empty list.
                if (!drawParams.strokes.isEmpty()) drawParams.strokes.remove(drawParams.strokes.size() - 1);
                drawView.invalidate();
            }
        }));
        buttonsLl.addView(makeButton("Clear", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawParams.strokes.clear();
                drawView.invalidate();
            }
        }));

        // Width from 0.002 to 0.1 of the image width.
        SeekBar widthSeekBar = new SeekBar(getContext());
        // Progress p maps to a width of (p + 1) / 500, so 0 gives 0.002 and 49 gives 0.1; the +1
        // keeps the width above zero.
        widthSeekBar.setMax(49);
        // This inverts that mapping: 0.02 * 500 = 10, and minus 1 gives progress 9.
        widthSeekBar.setProgress(Math.round(strokeWidth * 500) - 1);
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                strokeWidth = (progress + 1) / 500f;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        optionsHolderLl.addView(widthSeekBar);

        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        optionsHolderLl.addView(scrollView);
        final LinearLayout swatchesLl = new LinearLayout(getContext());
        scrollView.addView(swatchesLl);
        int count = type == TYPE.NORMAL ? COLORS.length : MAGIC_BRUSHES.length;
        // Each view creation starts on the first swatch, matching the full alpha given to item 0
        // below.
        selectedSwatch = type == TYPE.NORMAL ? COLORS[0] : 0;
        for (int i = 0; i < count; i++) {
            TextView swatch = new TextView(getContext());
            swatch.setTextSize(32);
            swatch.setPadding(16, 0, 16, 0);
            if (type == TYPE.NORMAL) {
                swatch.setText("\u25CF");
                swatch.setTextColor(COLORS[i]);
                swatch.setTag(COLORS[i]);
            } else {
                swatch.setText(MAGIC_BRUSHES[i]);
                swatch.setTextColor(MAGIC_COLORS[i]);
                // A click copies this tag into selectedSwatch: the colour for NORMAL, the index
                // for MAGIC_BRUSH.
                swatch.setTag(i);
            }
            swatch.setAlpha(i == 0 ? 1 : 0.4f);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedSwatch = (int) v.getTag();
                    for (int j = 0; j < swatchesLl.getChildCount(); j++) {
                        // Only the clicked swatch is left fully opaque; the rest are dimmed to
                        // 0.4.
                        swatchesLl.getChildAt(j).setAlpha(swatchesLl.getChildAt(j) == v ? 1 : 0.4f);
                    }
                }
            });
            swatchesLl.addView(swatch);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    private TextView makeButton(String text, View.OnClickListener listener) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        int padding = UtilityClass.convertDpToPixel(12, getContext());
        // 12dp at the sides and half that above and below.
        button.setPadding(padding, padding / 2, padding, padding / 2);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * With no strokes the input itself is returned; otherwise a new bitmap with the strokes on it.
     */
    public static Bitmap editImage(Bitmap bitmap, DrawParams drawParams) {
        if (drawParams.strokes.isEmpty()) return bitmap;
        // A mutable copy, since a Canvas can only draw into a mutable bitmap; the input bitmap is
        // left unchanged.
        Bitmap image = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawStrokes(new Canvas(image), drawParams.strokes, image.getWidth(), image.getHeight());
        return image;
    }

    /**
     * Paints strokes in list order, so later strokes cover earlier ones. w and h are the pixel
     * size of the target. Widths are scaled by w alone, so a stroke keeps the same size relative
     * to the image width.
     */
    private static void drawStrokes(Canvas canvas, List<DrawParams.Stroke> strokes, float w, float h) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (DrawParams.Stroke stroke : strokes) {
            float size = stroke.width * w;
            if (stroke.brush < 0) {
                Path path = new Path();
                // Expects at least one x, y pair, which the touch handler adds on the down event.
                path.moveTo(stroke.points.get(0) * w, stroke.points.get(1) * h);
                // A single point still draws a dot.
                path.lineTo(stroke.points.get(0) * w + 0.1f, stroke.points.get(1) * h);
                for (int i = 2; i < stroke.points.size(); i += 2) {
                    path.lineTo(stroke.points.get(i) * w, stroke.points.get(i + 1) * h);
                }
                // The round caps and joins set above turn the 0.1px start into a round dot as wide
                // as the stroke.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(size);
                paint.setColor(stroke.color);
                canvas.drawPath(path, paint);
            } else {
                // A shape every 1.5 sizes along the stroke, the first on its first point.
                paint.setStyle(Paint.Style.FILL);
                float spacing = size * 1.5f;
                // distance counts the length covered since the last shape; starting it at spacing
                // puts a shape on the first point at once.
                float distance = spacing;
                int shapeCount = 0;
                float prevX = stroke.points.get(0) * w, prevY = stroke.points.get(1) * h;
                for (int i = 0; i < stroke.points.size(); i += 2) {
                    float x = stroke.points.get(i) * w, y = stroke.points.get(i + 1) * h;
                    float segment = (float) Math.hypot(x - prevX, y - prevY);
                    float t = 0;
                    // Places every shape whose spot falls in this segment. Example: with spacing
                    // 15, distance 10 and a 25px segment, the first shape lands 5px in, the next
                    // at 20px, and 5px carries over to the next segment.
                    while (distance + segment - t >= spacing) {
                        t += spacing - distance;
                        // A zero-length segment, as for the first point, puts the shape on the
                        // point itself.
                        float f = segment == 0 ? 1 : t / segment;
                        // Colours cycle once per shape and restart with each stroke, since
                        // shapeCount is reset per stroke.
                        paint.setColor(MAGIC_COLORS[shapeCount++ % MAGIC_COLORS.length]);
                        // A radius of size/2 makes each shape one stroke width across, which
                        // leaves half a width between shapes.
                        drawShape(canvas, stroke.brush, prevX + (x - prevX) * f, prevY + (y - prevY) * f, size / 2, paint);
                        distance = 0;
                    }
                    distance += segment - t;
                    prevX = x;
                    prevY = y;
                }
            }
        }
    }

    /**
     * Index 0 is a circle, 1 a square, and any other index a diamond; each reaches r from the
     * centre along both axes.
     */
    private static void drawShape(Canvas canvas, int brush, float x, float y, float r, Paint paint) {
        if (brush == 0) {
            canvas.drawCircle(x, y, r, paint);
        } else if (brush == 1) {
            canvas.drawRect(x - r, y - r, x + r, y + r, paint);
        } else {
            Path path = new Path();
            path.moveTo(x, y - r);
            path.lineTo(x + r, y);
            path.lineTo(x, y + r);
            path.lineTo(x - r, y);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
