package com.mellarix.photo.photo_edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.photo.photo_edit.Draw.DrawFragment;
import com.mellarix.photo.photo_edit.Filter.FilterFragment;
import com.mellarix.photo.photo_edit.Layer.Emoji.EmojiFragment;
import com.mellarix.photo.photo_edit.Layer.Emoji.EmojiLayerObject;
import com.mellarix.photo.photo_edit.Layer.LayerBaseFragment;
import com.mellarix.photo.photo_edit.Layer.LayerObjectList;
import com.mellarix.photo.photo_edit.Layer.LayerView;
import com.mellarix.photo.photo_edit.Layer.Text.TextLayerObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditToolsTest {

    private static Bitmap solid(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Opens the fragment in the photo editor's fragment holder, on a 100x50 image.
     */
    private static <T extends BaseEditFragment> T open(T fragment) {
        Bitmap image = solid(100, 50, Color.GRAY);
        EditPhotoActivity.setImages(null, image, image);
        EditPhotoActivity activity = Robolectric.buildActivity(EditPhotoActivity.class).setup().get();
        fragment.setMainEditableImage(image);
        fragment.setPreviewImage(image);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.edit_fragment_holder, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return fragment;
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static int countColor(Bitmap bitmap, int l, int t, int r, int b, int color) {
        int count = 0;
        for (int x = l; x < r; x++)
            for (int y = t; y < b; y++)
                if (bitmap.getPixel(x, y) == color) count++;
        return count;
    }

    @Test
    public void filterChangesColoursAsNamedAndNoFilterKeepsTheImage() {
        Bitmap image = solid(4, 4, Color.rgb(200, 50, 20));
        String[] values = new String[FilterFragment.Value.values().length];
        FilterFragment.setupDefaultValues(values);
        assertSame(image, FilterFragment.editImage(image, RuntimeEnvironment.getApplication(), values));

        values[FilterFragment.Value.FILTER.ordinal()] = "Mono";
        int mono = FilterFragment.editImage(image, RuntimeEnvironment.getApplication(), values).getPixel(1, 1);
        assertEquals(Color.red(mono), Color.green(mono), 1);
        assertEquals(Color.green(mono), Color.blue(mono), 1);

        values[FilterFragment.Value.FILTER.ordinal()] = "Invert";
        values[FilterFragment.Value.INTENSITY.ordinal()] = "1";
        assertEquals(Color.rgb(55, 205, 235), FilterFragment.editImage(image, RuntimeEnvironment.getApplication(), values).getPixel(1, 1));
    }

    @Test
    public void strokeDrawnOnPreviewLandsAtSameRelativePlaceOnLargerImage() {
        DrawFragment fragment = open(new DrawFragment(EditPhotoActivity.Option.DRAW, DrawFragment.TYPE.NORMAL));
        View drawView = ((ViewGroup) fragment.getPreview()).getChildAt(0);
        float w = drawView.getWidth(), h = drawView.getHeight();
        assertTrue(w > 0);
        touch(drawView, MotionEvent.ACTION_DOWN, w / 4, h / 2);
        touch(drawView, MotionEvent.ACTION_MOVE, w * 3 / 4, h / 2);
        touch(drawView, MotionEvent.ACTION_UP, w * 3 / 4, h / 2);

        // the default colour is white, on a gray image twice the aspect
        Bitmap result = DrawFragment.editImage(solid(400, 200, Color.GRAY), fragment.getDrawParams());
        for (int x = 100; x <= 300; x += 50) assertEquals(Color.WHITE, result.getPixel(x, 100));
        assertEquals(Color.GRAY, result.getPixel(200, 40));
        assertEquals(Color.GRAY, result.getPixel(40, 100));
    }

    @Test
    public void layerDraggedOnPreviewIsDrawnAtSameRelativePlaceOnFullImage() {
        LayerObjectList list = new LayerObjectList();
        LayerView layerView = new LayerView(RuntimeEnvironment.getApplication());
        layerView.setLayerObjectList(list);
        // the image shows at 100x200 on the preview
        layerView.setActiveRect(10, 20, 110, 220);
        list.add(new TextLayerObject("\u25A0\u25A0", Color.RED, Typeface.DEFAULT));
        layerView.refresh();

        // from the centre to three quarters across and down
        touch(layerView, MotionEvent.ACTION_DOWN, 60, 120);
        touch(layerView, MotionEvent.ACTION_MOVE, 85, 170);
        touch(layerView, MotionEvent.ACTION_UP, 85, 170);

        Bitmap result = LayerBaseFragment.editImage(solid(400, 800, Color.WHITE), list);
        assertTrue(countColor(result, 280, 580, 320, 620, Color.RED) > 0);
        assertEquals(0, countColor(result, 180, 380, 220, 420, Color.RED));
    }

    @Test
    public void clonedListIsIndependentOfTheOriginal() {
        LayerObjectList list = new LayerObjectList();
        TextLayerObject layer = new TextLayerObject("A", Color.RED, Typeface.DEFAULT);
        list.add(layer);

        LayerObjectList clone = list.getCloned();
        clone.get(0).centerX = 0.9f;
        clone.add(new EmojiLayerObject());

        assertEquals(1, list.size());
        assertSame(layer, list.get(0));
        assertEquals(0.5f, layer.centerX, 0);
        assertNotSame(layer, clone.get(0));
    }

    @Test
    public void pickingAnEmojiAddsALayer() {
        EmojiFragment fragment = open(new EmojiFragment(EditPhotoActivity.Option.LAYER));
        RecyclerView grid = findRecyclerView(fragment.getView());
        grid.getChildAt(0).performClick();

        assertEquals(1, fragment.getLayerObjectList().size());
        assertTrue(fragment.getLayerObjectList().get(0) instanceof EmojiLayerObject);
    }

    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecyclerView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
