package com.mellarix.photo.photo_edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.photo.photo_edit.Draw.DrawFragment;
import com.mellarix.photo.photo_edit.Filter.FilterFragment;
import com.mellarix.photo.photo_edit.Layer.Emoji.EmojiFragment;
import com.mellarix.photo.photo_edit.Layer.Emoji.EmojiLayerObject;
import com.mellarix.photo.photo_edit.Layer.LayerBaseFragment;
import com.mellarix.photo.photo_edit.Layer.LayerObjectList;
import com.mellarix.photo.photo_edit.Layer.LayerView;
import com.mellarix.photo.photo_edit.Layer.Text.TextFragment;
import com.mellarix.photo.photo_edit.Layer.Text.TextLayerObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.Predicate;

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
    public void textAddedAndDraggedOnPreviewIsDrawnAtSameRelativePlaceOnFullImage() {
        TextFragment fragment = open(new TextFragment(EditPhotoActivity.Option.LAYER));
        View root = fragment.getView();
        ((EditText) find(root, v -> v instanceof EditText)).setText("\u25A0\u25A0");
        find(root, v -> v instanceof TextView && "Add".contentEquals(((TextView) v).getText())).performClick();

        // the new layer sits in the middle of the image; drag it to three quarters across and down
        LayerView layerView = (LayerView) find(root, v -> v instanceof LayerView);
        Rect rect = fragment.getPreviewRectOnScreen();
        int[] location = new int[2];
        layerView.getLocationOnScreen(location);
        rect.offset(-location[0], -location[1]);
        touch(layerView, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY());
        touch(layerView, MotionEvent.ACTION_MOVE, rect.left + rect.width() * 0.75f, rect.top + rect.height() * 0.75f);
        touch(layerView, MotionEvent.ACTION_UP, rect.left + rect.width() * 0.75f, rect.top + rect.height() * 0.75f);

        // the default colour is white
        Bitmap result = LayerBaseFragment.editImage(solid(400, 200, Color.GRAY), fragment.getLayerObjectList());
        assertTrue(countColor(result, 290, 140, 310, 160, Color.WHITE) > 0);
        assertEquals(0, countColor(result, 190, 90, 210, 110, Color.WHITE));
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
        RecyclerView grid = (RecyclerView) find(fragment.getView(), v -> v instanceof RecyclerView);
        grid.getChildAt(0).performClick();

        assertEquals(1, fragment.getLayerObjectList().size());
        assertTrue(fragment.getLayerObjectList().get(0) instanceof EmojiLayerObject);
    }

    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
