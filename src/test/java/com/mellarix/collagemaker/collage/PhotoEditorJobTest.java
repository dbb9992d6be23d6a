/*
 * Robolectric tests open the photo editor through a collage portion's Edit action and apply its
 * tools one after another, checking each result against the image before it. Each test then
 * finishes the editor with next or back and hands its result to the collage by hand. The editor is
 * built from the intent the collage started for a result. Each tool runs through use(), which
 * opens it, operates it, presses its Done and returns the editor's current image. The shared
 * editor parameters are reset before every test. The pixel checks rely on the two-colour photo,
 * whose colour boundary at x = 48 makes inversion, sharpening, blur, perspective and rotation
 * visible at known spots.
 */
package com.mellarix.collagemaker.collage;

import static com.mellarix.collagemaker.CollageTestSupport.click;
import static com.mellarix.collagemaker.CollageTestSupport.collageView;
import static com.mellarix.collagemaker.CollageTestSupport.findByText;
import static com.mellarix.collagemaker.CollageTestSupport.placeImage;
import static com.mellarix.collagemaker.CollageTestSupport.rebuilt;
import static com.mellarix.collagemaker.CollageTestSupport.startCollage;
import static com.mellarix.collagemaker.CollageTestSupport.touch;
import static com.mellarix.collagemaker.CollageTestSupport.waitUntil;
import static com.mellarix.collagemaker.collage.MediaJobSteps.drag;
import static com.mellarix.collagemaker.collage.MediaJobSteps.editPortion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.collagemaker.collage.collage_portion.CollagePortion;
import com.mellarix.photo.photo_edit.EditParams;
import com.mellarix.photo.photo_edit.EditPhotoActivity;
import com.mellarix.photo.photo_edit.Layer.LayerView;
import com.mellarix.photo.photo_edit.Layer.Text.TextLayerObject;
import com.mellarix.photo.photo_edit.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Job 11: a photo of the collage edited in the photo editor, tool by tool, and brought back (or not). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorJobTest {
    /**
     * LEFT fills columns 0 to 47 and RIGHT columns 48 to 119 of the test photo; their distinct
     * channels let inversion and brightness be read one channel at a time.
     */
    private static final int LEFT = Color.rgb(200, 60, 30), RIGHT = Color.rgb(40, 90, 160);

    private CollageActivity collage;
    private File photo;
    private CollagePortion portion;
    /**
     * The intent the collage started for a result; receiveResult reuses it to deliver the editor's
     * result back to the collage.
     */
    private ShadowActivity.IntentForResult started;

    /** The editor's parameters live as long as the process; each test starts as a fresh app does. */
    @Before
    public void freshEditor() {
        EditParams.getInstance().reset();
    }

    /** A collage of a 120x80 photo, orange on its left two fifths and blue on the rest, and a second photo; Edit on the first. */
    private EditPhotoActivity openEditor() throws Exception {
        Bitmap twoColours = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        twoColours.eraseColor(LEFT);
        for (int y = 0; y < 80; y++)
            for (int x = 48; x < 120; x++) twoColours.setPixel(x, y, RIGHT);
        // The photo is written to external storage as a real file, which the last crop step
        // deletes.
        photo = new File(Environment.getExternalStorageDirectory(), "DCIM/two_colours.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            twoColours.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        collage = startCollage(0, photo, placeImage("gray.png", 60, 60, Color.GRAY));
        portion = collageView(collage).getCollagePortions().get(0);
        editPortion(collage, 0);
        // The editor is not started by Robolectric on its own, so the recorded intent is taken and
        // the activity built from it.
        waitUntil(() -> shadowOf(collage).peekNextStartedActivityForResult() != null);
        started = shadowOf(collage).getNextStartedActivityForResult();
        EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, started.intent).setup().get();
        // The wait ends once the preview has been measured, so the touches and tool previews have
        // a real size to work with.
        waitUntil(() -> editor.findViewById(R.id.preview).getWidth() > 0);
        return editor;
    }

    /** Opens a tool, operates it, presses its Done and returns the editor's image once the tool has closed. */
    private static Bitmap use(EditPhotoActivity editor, int button, Consumer<View> operate) {
        click(editor.findViewById(button));
        // A one-element array lets the lambda keep the fragment it finds.
        Fragment[] tool = new Fragment[1];
        // A tool counts as open once its fragment is in the holder, has a view and the holder has
        // faded fully in (alpha 1).
        waitUntil(() -> (tool[0] = editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_holder)) != null
                && tool[0].getView() != null && editor.findViewById(R.id.edit_fragment_holder).getAlpha() == 1);
        operate.accept(tool[0].getView());
        click(tool[0].getView().findViewById(R.id.photo_edit_done_button));
        // Done has finished once the holder is empty; only then is the edited image read.
        waitUntil(() -> editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_holder) == null);
        return EditPhotoActivity.getEditedImage();
    }

    private static void slideToEnd(SeekBar bar) {
        // Drags the thumb from the bar's middle to its full width, its maximum.
        drag((Activity) bar.getContext(), bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth(), bar.getHeight() / 2f);
    }

    private static int red(Bitmap bitmap, int x, int y) {
        return Color.red(bitmap.getPixel(x, y));
    }

    @Test
    public void colourToolsEditThePhotoAndDoneBringsItToTheCollage() throws Exception {
        EditPhotoActivity editor = openEditor();
        Bitmap before = EditPhotoActivity.getEditedImage();
        // The editor works on the portion's own bitmap object, not on a copy.
        assertSame(portion.getImage(), before);

        Bitmap inverted = use(editor, R.id.filter_button, tool -> click((View) findByText(tool, "Invert").getParent()));
        // Inversion turns red 200 into 55 on the left and blue 160 into 95 on the right, within 1.
        assertEquals(255 - Color.red(LEFT), red(inverted, 30, 40), 1);
        assertEquals(255 - Color.blue(RIGHT), Color.blue(inverted.getPixel(90, 40)), 1);

        Bitmap brighter = use(editor, R.id.adjustment_button, tool -> {
            // The adjustment options sit two ViewGroups deep in the options holder; child 1 of
            // that list is the slider pushed to its end.
            ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) tool.findViewById(R.id.photo_edit_options_holder)).getChildAt(0)).getChildAt(0);
            slideToEnd(list.getChildAt(1).findViewById(R.id.seek_bar));
            // the tool's own preview shows the edit while it is open (the unedited image lies beneath)
            ImageView shown = (ImageView) ((ViewGroup) tool.findViewById(R.id.preview)).getChildAt(1);
            waitUntil(() -> red(((BitmapDrawable) shown.getDrawable()).getBitmap(), 30, 40) > red(inverted, 30, 40) + 20);
        });
        // Red at (30, 40) must rise by more than 20 over the inverted image.
        assertTrue(red(brighter, 30, 40) > red(inverted, 30, 40) + 20);

        Bitmap sharper = use(editor, R.id.sharpen_button, tool -> slideToEnd((SeekBar) ((ViewGroup) tool.findViewById(R.id.photo_edit_options_holder)).getChildAt(0)));
        // Sharpening must make the red step between columns 47 and 48 larger than it was.
        assertTrue(red(sharper, 48, 40) - red(sharper, 47, 40) > red(brighter, 48, 40) - red(brighter, 47, 40));

        Bitmap focused = use(editor, R.id.focus_button, tool -> click(tool.findViewById(R.id.option_radial_button)));
        // the edge stays sharp inside the focus area and blurs outside it
        assertEquals(sharper.getPixel(47, 40), focused.getPixel(47, 40));
        // Row 2, near the top, lies outside the radial focus area, where the step across the
        // boundary shrinks.
        assertTrue(red(focused, 48, 2) - red(focused, 47, 2) < red(sharper, 48, 2) - red(sharper, 47, 2));

        Bitmap vignetted = use(editor, R.id.vignette_button, tool -> slideToEnd((SeekBar) ((ViewGroup) tool.findViewById(R.id.photo_edit_options_holder)).getChildAt(0)));
        // The corner darkens by more than 20, while the centre pixel (60, 40) stays exactly as it
        // was.
        assertTrue(red(vignetted, 0, 0) < red(focused, 0, 0) - 20);
        assertEquals(focused.getPixel(60, 40), vignetted.getPixel(60, 40));

        // press and hold shows the photo as it was; letting go shows the edit again
        View preview = editor.findViewById(R.id.preview), edited = editor.findViewById(R.id.active_image_view);
        // Holding the preview hides the edited image view, which uncovers the unedited one.
        touch(editor, preview, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(View.INVISIBLE, edited.getVisibility());
        touch(editor, preview, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.VISIBLE, edited.getVisibility());

        click(editor.findViewById(R.id.top_bar_next_button));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result is handed to the collage with the intent it started, and the portion must
        // then hold the last edited bitmap itself.
        shadowOf(collage).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertSame(vignetted, portion.getImage());
    }

    @Test
    public void shapeAndDrawingToolsEditThePhotoAndCancelLeavesTheCollage() throws Exception {
        EditPhotoActivity editor = openEditor();
        Bitmap before = EditPhotoActivity.getEditedImage();

        // Rotate turns the 120x80 photo into an 80x120 one.
        Bitmap turned = use(editor, R.id.crop_button, tool -> click(findByText(tool, "Rotate")));
        assertEquals(80, turned.getWidth());
        assertEquals(120, turned.getHeight());
        // a quarter turn clockwise: the orange part is now on top
        assertEquals(LEFT, turned.getPixel(40, 20));
        assertEquals(RIGHT, turned.getPixel(40, 100));

        Bitmap skewed = use(editor, R.id.perspective_button, tool -> {
            View scroller = tool.findViewById(R.id.value_scroller);
            drag(editor, scroller, scroller.getWidth() * 0.1f, scroller.getHeight() / 2f, scroller.getWidth() * 0.9f, scroller.getHeight() / 2f);
        });
        // one side is stretched: the line between the colours is no longer level
        assertEquals(48, boundary(turned, 0));
        // After the turn the boundary is row 48 at the first and the last column, so a difference
        // of 3 or more rows after the perspective tool shows a slant.
        assertEquals(48, boundary(turned, 79));
        assertTrue(Math.abs(boundary(skewed, 0) - boundary(skewed, 79)) >= 3);

        Bitmap drawn = use(editor, R.id.draw_button, tool -> {
            View canvas = ((ViewGroup) tool.findViewById(R.id.preview)).getChildAt(0);
            drag(editor, canvas, canvas.getWidth() * 0.1f, canvas.getHeight() * 0.75f, canvas.getWidth() * 0.9f, canvas.getHeight() * 0.75f);
        });
        // The stroke at three quarters of the height must leave light pixels in column 40, rows 85
        // to 94, where the image before had none.
        assertTrue(count(drawn, 40, 85, 41, 95, PhotoEditorJobTest::light) > 0);
        assertEquals(0, count(skewed, 40, 85, 41, 95, PhotoEditorJobTest::light));

        Bitmap brushed = use(editor, R.id.magic_brush_button, tool -> {
            slideToEnd((SeekBar) findFirst(tool, v -> v instanceof SeekBar));
            View canvas = ((ViewGroup) tool.findViewById(R.id.preview)).getChildAt(0);
            drag(editor, canvas, canvas.getWidth() * 0.1f, canvas.getHeight() * 0.25f, canvas.getWidth() * 0.9f, canvas.getHeight() * 0.25f);
        });
        // The brush, with its slider at the end, must paint pure red in rows 20 to 39, where the
        // image before had none.
        assertTrue(count(brushed, 0, 20, 80, 40, c -> c == Color.RED) > 0);
        assertEquals(0, count(drawn, 0, 20, 80, 40, c -> c == Color.RED));

        Bitmap withEmoji = use(editor, R.id.emoji_button, tool -> {
            ViewGroup grid = (ViewGroup) findFirst(tool, v -> v instanceof RecyclerView);
            click(grid.getChildAt(0));
        });
        // an emoji in the middle
        assertTrue(changed(brushed, withEmoji, 30, 50, 50, 70) > 20);
        // The top 30 rows are left untouched by the emoji.
        assertEquals(0, changed(brushed, withEmoji, 0, 0, 80, 30));

        Bitmap withText = use(editor, R.id.text_button, tool -> {
            ((EditText) findFirst(tool, v -> v instanceof EditText)).setText("\u25A0\u25A0");
            click(findByText(tool, "Add"));
            // the text just added is the selected layer, framed with its delete handle
            LayerView layers = (LayerView) findFirst(tool, v -> v instanceof LayerView);
            // The selected layer is read from LayerView's private field by reflection.
            assertTrue(ReflectionHelpers.getField(layers, "selected") instanceof TextLayerObject);
        });
        // white squares in the middle
        assertTrue(count(withText, 20, 40, 60, 80, PhotoEditorJobTest::light) > count(withEmoji, 20, 40, 60, 80, PhotoEditorJobTest::light) + 20);
        // Adding text leaves the top 30 rows untouched as well.
        assertEquals(0, changed(withEmoji, withText, 0, 0, 80, 30));

        // with its photo gone while the crop tool is open, the crop cannot be made: the editor keeps the image it shows
        Bitmap kept = use(editor, R.id.crop_button, tool -> {
            click(findByText(tool, "Rotate"));
            // The photo file is deleted while the tool is open; the delete must succeed for this
            // case to be tested.
            assertTrue(photo.delete());
        });
        // No pixel may differ from the image before this tool.
        assertEquals(0, changed(withText, kept, 0, 0, withText.getWidth(), withText.getHeight()));

        // rebuilt from its saved state, the editor opens without the tool that was open
        click(editor.findViewById(R.id.vignette_button));
        // The wait ends once the vignette tool's fragment is present, so the rebuild starts with a
        // tool open.
        waitUntil(() -> editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_holder) != null);
        EditPhotoActivity again = rebuilt(editor);
        assertNull(again.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_holder));

        click(editor.findViewById(R.id.top_bar_back_button));
        assertTrue(editor.isFinishing());
        // Back finishes the editor with RESULT_CANCELED; delivered to the collage, it must leave
        // the portion's original bitmap in place.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        shadowOf(collage).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(editor).getResultIntent());
        assertSame(before, portion.getImage());
    }

    /**
     * Counts the pixels in the half-open area [l, r) x [t, b) whose colour passes the predicate.
     */
    private static int count(Bitmap bitmap, int l, int t, int r, int b, IntPredicate colour) {
        int n = 0;
        for (int y = t; y < b; y++)
            for (int x = l; x < r; x++)
                if (colour.test(bitmap.getPixel(x, y))) n++;
        return n;
    }

    /**
     * Counts the pixels in [l, r) x [t, bottom) that differ between the two bitmaps; both bitmaps
     * must cover that area.
     */
    private static int changed(Bitmap a, Bitmap b, int l, int t, int r, int bottom) {
        int n = 0;
        for (int y = t; y < bottom; y++)
            for (int x = l; x < r; x++)
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    /**
     * Light means every channel is above 180, as in white strokes and text.
     */
    private static boolean light(int colour) {
        return Color.red(colour) > 180 && Color.green(colour) > 180 && Color.blue(colour) > 180;
    }

    /** The first row from the top at this column that is no longer the top's colour. */
    private static int boundary(Bitmap bitmap, int x) {
        // Returns the height when the whole column is one colour; the turned photo gives 48 at any
        // column.
        int y = 0;
        while (y < bitmap.getHeight() && bitmap.getPixel(x, y) == bitmap.getPixel(x, 0)) y++;
        return y;
    }

    /**
     * Searches depth first, testing a parent before its children, so the first match in layout
     * order comes back, or null if none matches.
     */
    private static View findFirst(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }
}
