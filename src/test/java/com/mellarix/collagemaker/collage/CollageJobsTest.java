/*
 * Robolectric tests, run with native graphics so that drawn pixels can be read back, drive the
 * collage screen through the buttons, panels and touches a user would use, then check both the
 * portions' model and the rendered pixels. Each test starts a collage from solid-colour images
 * placed by CollageTestSupport, so a cell's centre pixel shows which photo it holds. Geometry
 * checks compare a portion's path bounds with the bounds LayoutData computes for the same view
 * size and a 0.02 border, so the expected cells follow that layout code. Panels are looked up by
 * id after each click, and a null lookup means the panel has closed.
 */
package com.mellarix.collagemaker.collage;

import static com.mellarix.collagemaker.CollageTestSupport.click;
import static com.mellarix.collagemaker.CollageTestSupport.collageView;
import static com.mellarix.collagemaker.CollageTestSupport.item;
import static com.mellarix.collagemaker.CollageTestSupport.near;
import static com.mellarix.collagemaker.CollageTestSupport.panel;
import static com.mellarix.collagemaker.CollageTestSupport.pick;
import static com.mellarix.collagemaker.CollageTestSupport.placeClip;
import static com.mellarix.collagemaker.CollageTestSupport.placeImage;
import static com.mellarix.collagemaker.CollageTestSupport.rebuilt;
import static com.mellarix.collagemaker.CollageTestSupport.screen;
import static com.mellarix.collagemaker.CollageTestSupport.startCollage;
import static com.mellarix.collagemaker.CollageTestSupport.startFromHome;
import static com.mellarix.collagemaker.CollageTestSupport.tap;
import static com.mellarix.collagemaker.CollageTestSupport.touch;
import static com.mellarix.collagemaker.CollageTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.background.BackgroundData;
import com.mellarix.collagemaker.collage.collage_portion.CollagePortion;
import com.mellarix.collagemaker.collage.collage_portion.FixedCollagePortion;
import com.mellarix.collagemaker.collage.collage_portion.FreeStyleCollagePortion;
import com.mellarix.collagemaker.collage.collage_view.CollageView;
import com.mellarix.collagemaker.collage.layout.LayoutData;
import com.mellarix.collagemaker.collage.layout.generator._FreeStyleCollagePortionsGenerator;
import com.mellarix.collagemaker.others.share_page.ShareAndSaveActivity;
import com.mellarix.collagemaker.util.FileOperation;
import com.mellarix.photo.photo_edit.EditPhotoActivity;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The collage jobs of PROJECT.md, driven from the screens a user reaches them through. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageJobsTest {

    /** Job 2: Collage → permission → picker → three photos laid out, each showing in its own cell. */
    @Test
    public void fixedCollageFromHomeLaysOutTheChosenPhotos() throws Exception {
        // Each colour pairs by index with the file below and with the portion of the same index in
        // the loop, so a photo in the wrong cell fails the pixel check.
        int[] colours = {Color.RED, Color.BLUE, Color.GREEN};
        File[] files = {placeImage("red.png", 120, 90, colours[0]), placeImage("blue.jpg", 90, 120, colours[1]), placeImage("green.png", 100, 100, colours[2])};

        // The loop below pairs portion i with files[i], so the portions are expected in the order
        // the files were placed.
        CollageActivity collage = startFromHome(R.id.collage_button, 0, 1, 2);

        assertEquals("Collage", ((TextView) collage.findViewById(R.id.tool_bar_title)).getText().toString());
        assertEquals(View.VISIBLE, collage.findViewById(R.id.layout_btn).getVisibility());
        List<CollagePortion> portions = collageView(collage).getCollagePortions();
        assertEquals(3, portions.size());
        Bitmap shown = screen(collageView(collage));
        for (int i = 0; i < 3; i++) {
            CollagePortion portion = portions.get(i);
            assertTrue(portion instanceof FixedCollagePortion);
            assertEquals(files[i].getPath(), portion.getPhotoOrVideoUri().getPath());
            RectF cell = portion.getActiveRect();
            // A cell more than 20 px each way rules out a degenerate layout, where the centre
            // pixel could land on the border instead of the photo.
            assertTrue(cell.width() > 20 && cell.height() > 20);
            // The centre pixel is read from the rendered view, so a photo drawn into another cell
            // fails here even when the portion's uri is right.
            assertTrue(near(colours[i], shown.getPixel((int) cell.centerX(), (int) cell.centerY())));
        }
    }

    /** Job 3: Freestyle → picker → the photos scattered over the view and tilted, each with its own shape. */
    @Test
    public void freeStyleCollageFromHomeScattersAndTiltsThePhotos() throws Exception {
        // These sizes give aspect ratios 2 (160x80) and 0.5 (60x120), which the loop checks
        // against each portion's path bounds.
        placeImage("wide.png", 160, 80, Color.RED);
        placeImage("tall.png", 60, 120, Color.BLUE);

        CollageActivity collage = startFromHome(R.id.freestyle_button, 0, 1);

        assertEquals("FreeStyle", ((TextView) collage.findViewById(R.id.tool_bar_title)).getText().toString());
        // Freestyle hides the layout button, where the fixed collage shows it.
        assertEquals(View.GONE, collage.findViewById(R.id.layout_btn).getVisibility());
        List<CollagePortion> portions = collageView(collage).getCollagePortions();
        assertEquals(2, portions.size());
        float[] ratios = {2f, .5f};
        RectF first = portions.get(0).getActiveRect();
        for (int i = 0; i < 2; i++) {
            CollagePortion portion = portions.get(i);
            assertTrue(portion instanceof FreeStyleCollagePortion);
            // The rotation must be the generator's rotation for that index, and the next line
            // requires it to be non-zero so the photo really is tilted.
            assertEquals(_FreeStyleCollagePortionsGenerator.getRotationForItemIndex(i), portion.getRotation(), 0f);
            assertNotEquals(0f, portion.getRotation(), 0f);
            RectF bounds = bounds(portion.getPath());
            // The shape's width over height must match the photo's own ratio within 0.02.
            assertEquals(ratios[i], bounds.width() / bounds.height(), .02f);
            // Every shape has to lie wholly inside the view.
            assertTrue(new RectF(0, 0, collageView(collage).getWidth(), collageView(collage).getHeight()).contains(bounds));
        }
        // Centres more than 1 px apart show the photos were scattered rather than stacked at one
        // spot.
        assertNotEquals(first.centerX(), portions.get(1).getActiveRect().centerX(), 1f);
        Bitmap shown = screen(collageView(collage));
        // Exact red at the first photo's centre, so the second photo must not be drawn over it
        // there.
        assertEquals(Color.RED, shown.getPixel((int) first.centerX(), (int) first.centerY()));
    }

    /**
     * Both helpers write 120x90 images, so in a two-photo collage the two photos differ only by
     * colour.
     */
    private static File red() throws Exception {
        return placeImage("red.png", 120, 90, Color.RED);
    }

    private static File blue() throws Exception {
        return placeImage("blue.png", 120, 90, Color.BLUE);
    }

    /** Drags the seek bar's thumb to this fraction of its width. */
    private static void slide(Activity activity, View bar, float fraction) {
        // Clamped to width - 1 so that a fraction of 1 still lands on the bar; e.g. a 200 px bar
        // gives x = 199 rather than 200.
        float x = Math.min(fraction * bar.getWidth(), bar.getWidth() - 1);
        float y = bar.getHeight() / 2f;
        touch(activity, bar, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, bar, MotionEvent.ACTION_MOVE, x, y);
        touch(activity, bar, MotionEvent.ACTION_UP, x, y);
        // The condition is already true, so this waits no longer than a single check by waitUntil.
        waitUntil(() -> true);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Paths are compared through their bounding boxes, which is all the tests need to know about a
     * cell's extent.
     */
    private static RectF bounds(Path path) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        return bounds;
    }

    /** Job 4: a tap selects a photo and opens its panel; drag moves it, pinch scales and turns it; a tap outside deselects. */
    @Test
    public void gesturesSelectDragPinchRotateAndTapOutsideDeselects() throws Exception {
        CollageActivity collage = startCollage(0, red(), blue());
        CollageView view = collageView(collage);
        // The right photo, index 1, is the one selected, dragged and pinched below.
        CollagePortion right = view.getCollagePortions().get(1);
        // Every gesture starts at the centre of the right cell, so each touch begins inside that
        // photo.
        float cx = right.getActiveRect().centerX(), cy = right.getActiveRect().centerY();

        tap(collage, view, cx, cy);
        assertNotNull(panel(collage, R.id.change_btn));

        // Translation x before the drag; a 30 px drag in two moves must add 30 to it, within 0.5.
        float x0 = right.getMatrixValues()[Matrix.MTRANS_X];
        touch(collage, view, MotionEvent.ACTION_DOWN, cx, cy);
        touch(collage, view, MotionEvent.ACTION_MOVE, cx + 15, cy);
        touch(collage, view, MotionEvent.ACTION_MOVE, cx + 30, cy);
        touch(collage, view, MotionEvent.ACTION_UP, cx + 30, cy);
        assertEquals(x0 + 30, right.getMatrixValues()[Matrix.MTRANS_X], .5f);

        // Two fingers 40 px apart move to 85 px apart, turned by 45 degrees
        float scale0 = right.getMatrixValues()[Matrix.MSCALE_X];
        // Pointer index 1 shifted into the action's index bits marks the POINTER_DOWN and
        // POINTER_UP as those of the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(collage, view, MotionEvent.ACTION_DOWN, cx - 20, cy);
        touch(collage, view, MotionEvent.ACTION_POINTER_DOWN | second, cx - 20, cy, cx + 20, cy);
        touch(collage, view, MotionEvent.ACTION_MOVE, cx - 20, cy, cx + 20, cy);
        // The fingers move from (±20, 0) to (±30, ±30) about the centre, so their distance grows
        // from 40 to hypot(60, 60) ≈ 84.85 and the line between them turns from level to 45
        // degrees; scale is expected to grow by ≈ 2.12 and rotation to reach 45.
        touch(collage, view, MotionEvent.ACTION_MOVE, cx - 30, cy - 30, cx + 30, cy + 30);
        touch(collage, view, MotionEvent.ACTION_POINTER_UP | second, cx - 30, cy - 30, cx + 30, cy + 30);
        // The first finger lifts last, which ends the gesture before the checks read the matrix.
        touch(collage, view, MotionEvent.ACTION_UP, cx - 30, cy - 30);
        assertEquals(scale0 * Math.hypot(60, 60) / 40, right.getMatrixValues()[Matrix.MSCALE_X], .01f);
        assertEquals(45, right.getRotation(), .01f);

        // The left edge lies in the border, outside every photo
        tap(collage, view, 1, cy);
        // The photo panel's change button is gone once nothing is selected.
        assertNull(panel(collage, R.id.change_btn));
    }

    /** Job 5: the layout tool offers the five layouts for two photos; each tap lays the photos out anew; Done closes it. */
    @Test
    public void layoutToolAppliesEachOfTheFiveLayouts() throws Exception {
        CollageActivity collage = startCollage(0, red(), blue());
        CollageView view = collageView(collage);
        // This list is read again after every tap, so the test expects its portions to be updated
        // in place rather than replaced.
        List<CollagePortion> portions = view.getCollagePortions();

        click(collage.findViewById(R.id.layout_btn));
        RecyclerView list = panel(collage, R.id.recycler_view);
        // Two photos get five layouts.
        assertEquals(5, list.getAdapter().getItemCount());
        // Layouts are applied from last to first, so each tap switches away from a different
        // layout and the loop ends on layout 0.
        for (int layout = 4; layout >= 0; layout--) {
            click(item(list, layout));
            assertEquals(View.VISIBLE, item(list, layout).findViewById(R.id.selection_icon).getVisibility());
            // Expected cell paths for two photos in this layout at the view's current size, with a
            // 0.02 border.
            List<Path> expected = LayoutData.getCollagePortionPathList(2, layout, view.getWidth(), view.getHeight(), .02f);
            for (int i = 0; i < 2; i++) {
                assertEquals(bounds(expected.get(i)), bounds(portions.get(i).getPath()));
            }
        }
        // a second tap that lands while the list is relaid after the first is dropped
        View first = item(list, 2), second = item(list, 3);
        // Two raw performClick calls back to back, with nothing run between them; afterwards only
        // layout 2 may carry the selection tick.
        first.performClick();
        second.performClick();
        assertEquals(View.VISIBLE, item(list, 2).findViewById(R.id.selection_icon).getVisibility());
        // The second layout stacks the photos: red above, blue below
        click(item(list, 1));
        Bitmap shown = screen(view);
        // A quarter and three quarters of the height sample the middle of the upper and the lower
        // cell.
        assertEquals(Color.RED, shown.getPixel(view.getWidth() / 2, view.getHeight() / 4));
        assertEquals(Color.BLUE, shown.getPixel(view.getWidth() / 2, view.getHeight() * 3 / 4));

        click(panel(collage, R.id.done_btn));
        assertNull(panel(collage, R.id.recycler_view));
    }

    /** Job 6: the border slider widens the gaps between the photos; Reset brings the default back; Done closes. */
    @Test
    public void borderToolWidensTheGaps() throws Exception {
        // A narrow 30x120 red photo beside a blue one; its narrowness matters at the end, where it
        // must still fill its cell from side to side.
        CollageActivity collage = startCollage(0, placeImage("red.png", 30, 120, Color.RED), blue());
        CollageView view = collageView(collage);
        CollagePortion left = view.getCollagePortions().get(0);
        // The left cell's left edge at the default border; a wider border moves it to the right.
        float edge = left.getActiveRect().left;
        int y = view.getHeight() / 2;

        click(collage.findViewById(R.id.border_btn));
        slide(collage, panel(collage, R.id.seek_bar), 1);
        // The slider's end reads 100, and Reset below must bring it back to 40.
        assertEquals("100", text(panel(collage, R.id.text)));
        float wideEdge = left.getActiveRect().left;
        // The edge has to move more than 3 px so that the pixel between the old and the new edge
        // is a real border pixel.
        assertTrue(wideEdge > edge + 3);
        // Halfway between the two edges, e.g. edges at 10 and 20 give x = 15: red at the default
        // border, not red once the border is wide.
        int between = Math.round((edge + wideEdge) / 2);
        assertNotEquals(Color.RED, screen(view).getPixel(between, y));

        click(panel(collage, R.id.reset_btn));
        assertEquals("40", text(panel(collage, R.id.text)));
        assertEquals(edge, left.getActiveRect().left, .01f);
        assertEquals(Color.RED, screen(view).getPixel(between, y));

        // narrower gaps: the narrow photo still fills its widened cell up to its sides
        slide(collage, panel(collage, R.id.seek_bar), 0);
        RectF cell = left.getActiveRect();
        // One pixel in from the left edge and two in from the right, allowing for the rounding of
        // the cell's float bounds.
        assertEquals(Color.RED, screen(view).getPixel((int) cell.left + 1, y));
        assertEquals(Color.RED, screen(view).getPixel((int) cell.right - 2, y));

        click(panel(collage, R.id.done_btn));
        assertNull(panel(collage, R.id.seek_bar));
    }

    /** Job 7: the scale slider shrinks the whole collage about its centre; Done closes. */
    @Test
    public void scaleToolShrinksTheCollage() throws Exception {
        CollageActivity collage = startCollage(0, red(), blue());
        CollageView view = collageView(collage);
        RectF cell = view.getCollagePortions().get(0).getActiveRect();
        // Five pixels inside the red cell's left edge, at half the view's height.
        int x = Math.round(cell.left + 5), y = view.getHeight() / 2;
        assertEquals(Color.RED, screen(view).getPixel(x, y));

        click(collage.findViewById(R.id.scale_btn));
        slide(collage, panel(collage, R.id.seek_bar), 0);
        assertEquals("0", text(panel(collage, R.id.text)));
        Bitmap shown = screen(view);
        // After the collage has shrunk, that spot lies outside every photo.
        assertNotEquals(Color.RED, shown.getPixel(x, y));
        // Halved about the centre, the red cell now starts half way to the centre
        assertEquals(Color.RED, shown.getPixel(Math.round((cell.left + view.getWidth() / 2f) / 2 + 5), y));

        click(panel(collage, R.id.done_btn));
        assertNull(panel(collage, R.id.seek_bar));

        // rebuilt from its saved state with the panel open, the screen lays the collage out anew, without the panel
        click(collage.findViewById(R.id.scale_btn));
        // The activity is recreated from its saved state; its portions are laid out again later,
        // hence the wait before the panel check.
        CollageActivity again = rebuilt(collage);
        waitUntil(() -> !collageView(again).getCollagePortions().isEmpty());
        assertNull(panel(again, R.id.seek_bar));
    }

    /** Job 8: a ratio resizes the collage, centred in its place, and lays the photos out in it; Done closes. */
    @Test
    public void ratioToolResizesTheCollage() throws Exception {
        CollageActivity collage = startCollage(0, red(), blue());
        CollageView view = collageView(collage);
        View container = collage.findViewById(R.id.collage_view_container);

        click(collage.findViewById(R.id.ratio_btn));
        RecyclerView list = panel(collage, R.id.ratio_recycler);
        // Seven ratios are offered; positions 1 and 3 are expected to be 1:1 and 16:9.
        assertEquals(7, list.getAdapter().getItemCount());
        float[] ratios = {1f, 16f / 9f};
        int[] positions = {1, 3};
        for (int k = 0; k < 2; k++) {
            click(item(list, positions[k]));
            assertEquals(ratios[k], view.getWidth() / (float) view.getHeight(), .02f);
            // The view sits centred in its container, e.g. a container 400 wide holding a view 300
            // wide gives x = 50, within 1 px.
            assertEquals((container.getWidth() - view.getWidth()) / 2f, view.getX(), 1);
            assertEquals((container.getHeight() - view.getHeight()) / 2f, view.getY(), 1);
            // Layout 0 for two photos, recomputed for the new size, shows the photos were laid out
            // again inside the resized view.
            List<Path> expected = LayoutData.getCollagePortionPathList(2, 0, view.getWidth(), view.getHeight(), .02f);
            assertEquals(bounds(expected.get(1)), bounds(view.getCollagePortions().get(1).getPath()));
        }

        click(panel(collage, R.id.done_btn));
        assertNull(panel(collage, R.id.ratio_recycler));
    }

    /** Job 9: the background tool's colours and gradients fill the collage's background; its blur tab offers its items. */
    @Test
    public void backgroundToolFillsTheBackground() throws Exception {
        CollageActivity collage = startCollage(0, red(), blue());
        CollageView view = collageView(collage);
        int y = view.getHeight() / 2;

        click(collage.findViewById(R.id.background_btn));
        RecyclerView list = panel(collage, R.id.collage_background_selector_recycler);
        click(panel(collage, R.id.collage_background_selector_color_tab));
        // The colour tab fills the same list with one item per background colour.
        assertEquals(BackgroundData.getNumberOfColors(), list.getAdapter().getItemCount());
        // Colour item 3 and then the last item show that choices from both ends of the list apply.
        click(item(list, 3));
        // x 1 lies in the border, where the background shows
        assertEquals(BackgroundData.getColor(3), screen(view).getPixel(1, y));
        int last = list.getAdapter().getItemCount() - 1;
        click(item(list, last));
        assertEquals(BackgroundData.getColor(last), screen(view).getPixel(1, y));

        click(panel(collage, R.id.collage_background_selector_gradient_tab));
        click(item(list, 0));
        // the current choice is framed, the others are not
        assertEquals(collage.getColor(R.color.content_color_primary), ((ColorDrawable) item(list, 0).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) item(list, 1).getBackground()).getColor());
        // The gradient is drawn on its own at the view's size to get the expected pixels; only two
        // pixels on the left edge, in the border, are compared, since the photos cover the middle.
        Bitmap gradient = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Drawable drawable = BackgroundData.getDrawable(BackgroundData.BackgroundType.GRADIENT, 0, null, collage);
        drawable.setBounds(0, 0, view.getWidth(), view.getHeight());
        drawable.draw(new Canvas(gradient));
        Bitmap shown = screen(view);
        assertEquals(gradient.getPixel(1, 1), shown.getPixel(1, 1));
        assertEquals(gradient.getPixel(1, view.getHeight() - 2), shown.getPixel(1, view.getHeight() - 2));

        click(panel(collage, R.id.collage_background_selector_blur_tab));
        assertEquals(BackgroundData.getNumberOfBlurs(), list.getAdapter().getItemCount());
        click(item(list, 0));
        RectF cell = view.getCollagePortions().get(0).getActiveRect();
        // With a blur background chosen, the photo's own colour still shows at its centre.
        assertEquals(Color.RED, screen(view).getPixel((int) cell.centerX(), (int) cell.centerY()));

        click(panel(collage, R.id.done_btn));
        assertNull(panel(collage, R.id.collage_background_selector_recycler));
    }

    /** Job 10 on a photo: Reset undoes a drag; Change takes one file from the picker; Edit opens the photo editor with the photo; Done closes. */
    @Test
    public void portionActionsOnAPhoto() throws Exception {
        CollageActivity collage = startCollage(0, red(), blue());
        File green = placeImage("green.png", 100, 100, Color.GREEN);
        CollageView view = collageView(collage);
        CollagePortion left = view.getCollagePortions().get(0);
        float cx = left.getActiveRect().centerX(), cy = left.getActiveRect().centerY();
        // Cloned so that the check after Reset compares against the values as they were before the
        // drag.
        float[] fitted = left.getMatrixValues().clone();

        touch(collage, view, MotionEvent.ACTION_DOWN, cx, cy);
        touch(collage, view, MotionEvent.ACTION_MOVE, cx + 30, cy);
        touch(collage, view, MotionEvent.ACTION_UP, cx + 30, cy);
        // The old centre is still inside the photo after a 30 px move, so this tap selects it and
        // opens its panel.
        tap(collage, view, cx, cy);
        click(panel(collage, R.id.reset_btn));
        assertArrayEquals(fitted, left.getMatrixValues(), .01f);

        click(panel(collage, R.id.change_btn));
        // Change closes the photo panel before the picker is used.
        assertNull(panel(collage, R.id.change_btn));
        // The picker lists red, blue, green; one tap on green returns it
        pick(collage, 2);
        // The new file arrives later, so the test waits until the portion's uri points at
        // green.png.
        waitUntil(() -> green.getPath().equals(left.getPhotoOrVideoUri().getPath()));
        assertEquals(Color.GREEN, screen(view).getPixel((int) cx, (int) cy));

        tap(collage, view, cx, cy);
        click(panel(collage, R.id.edit_btn));
        // Edit starts the editor for a result; the editor gets the portion's own bitmap through
        // EditPhotoActivity's static accessors, checked below by identity.
        waitUntil(() -> shadowOf(collage).peekNextStartedActivityForResult() != null);
        assertEquals(EditPhotoActivity.class.getName(), shadowOf(collage).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertSame(left.getImage(), EditPhotoActivity.getEditedImage());
        Bitmap original = EditPhotoActivity.getMainCroppedImage();
        assertEquals(Color.GREEN, original.getPixel(original.getWidth() / 2, original.getHeight() / 2));

        click(panel(collage, R.id.done_btn));
        assertNull(panel(collage, R.id.change_btn));
    }

    /** Job 2 with a video: the clip is laid out as a video portion showing its frame at one second (Edit on it: VideoJobsTest). */
    @Test
    public void videoIsLaidOutWithItsFrame() throws Exception {
        CollageActivity collage = startCollage(0, red(), placeClip());
        CollageView view = collageView(collage);
        CollagePortion video = view.getCollagePortions().get(1);
        // The second item is a clip, so its portion has the VIDEO type.
        assertEquals(CollagePortion.Type.VIDEO, video.getType());
        RectF cell = video.getActiveRect();
        // Blue is expected at the cell's centre, taken from the clip's frame at one second.
        assertEquals(Color.BLUE, screen(view).getPixel((int) cell.centerX(), (int) cell.centerY()));
    }

    /** Job 13: Save on a photo collage writes image.png into a new creation folder and opens the share page on it. */
    @Test
    public void savingAPhotoCollageOpensTheSharePage() throws Exception {
        CollageActivity collage = startCollage(0, red(), blue());
        CollageView view = collageView(collage);

        // Next saves the collage and then starts the share page.
        click(collage.findViewById(R.id.next_btn));
        waitUntil(() -> shadowOf(collage).peekNextStartedActivity() != null);
        Intent share = shadowOf(collage).getNextStartedActivity();
        assertEquals(ShareAndSaveActivity.class.getName(), share.getComponent().getClassName());
        // -1 as the default makes a missing opening_style extra fail the check.
        assertEquals(0, share.getIntExtra("opening_style", -1));
        File folder = new File(share.getStringExtra("source_dir_path"));
        // The creation folder has to sit directly inside the creations folder.
        assertEquals(FileOperation.getCreationsFolder(collage), folder.getParentFile());

        Bitmap saved = BitmapFactory.decodeFile(FileOperation.getCreationImageFile(folder).getPath());
        // The saved image may differ in size from the view but must keep its shape; k maps view
        // coordinates to image coordinates, e.g. a view 500 wide and an image 1000 wide give k =
        // 2.
        assertEquals(view.getWidth() / (float) view.getHeight(), saved.getWidth() / (float) saved.getHeight(), .01f);
        float k = saved.getWidth() / (float) view.getWidth();
        int[] colours = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            RectF cell = view.getCollagePortions().get(i).getActiveRect();
            assertEquals(colours[i], saved.getPixel(Math.round(cell.centerX() * k), Math.round(cell.centerY() * k)));
        }
    }
}
