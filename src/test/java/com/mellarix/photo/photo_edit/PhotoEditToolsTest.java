/*
 * Two layer rules for the photo editor. The first opens a TextFragment in EditPhotoActivity on a
 * 100x50 grey image and adds a text layer. It drags the layer inside the LayerView from the
 * preview's centre to three quarters across and down, then renders the layer list onto a 400x200
 * image and checks where the white text lands. The second checks that a list from
 * LayerObjectList.getCloned can be changed, both its items and its membership, without touching
 * the original. find searches the view tree by predicate, because the test locates widgets by type
 * or text.
 */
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
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.Predicate;

/** The layer rules the photo editor's job test leaves alone: a dragged layer's place, and Cancel's clone. */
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
        // idleFor also runs main-looper tasks posted to run up to a second ahead, not only those
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return fragment;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static int countColor(Bitmap bitmap, int l, int t, int r, int b, int color) {
        // Counts exact colour matches over columns l..r-1 and rows t..b-1.
        int count = 0;
        for (int x = l; x < r; x++)
            for (int y = t; y < b; y++)
                if (bitmap.getPixel(x, y) == color) count++;
        return count;
    }

    @Test
    public void textAddedAndDraggedOnPreviewIsDrawnAtSameRelativePlaceOnFullImage() {
        TextFragment fragment = open(new TextFragment(EditPhotoActivity.Option.LAYER));
        View root = fragment.getView();
        ((EditText) find(root, v -> v instanceof EditText)).setText("\u25A0\u25A0");
        find(root, v -> v instanceof TextView && "Add".contentEquals(((TextView) v).getText())).performClick();

        // the new layer sits in the middle of the image; drag it to three quarters across and down
        LayerView layerView = (LayerView) find(root, v -> v instanceof LayerView);
        // The preview rect is in screen coordinates, while touch events go to layerView in its own
        // coordinates, so the rect is shifted by layerView's screen position.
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
        // Changes only the clone: the item's centre and the list's length.
        clone.get(0).centerX = 0.9f;
        clone.add(new EmojiLayerObject());

        assertEquals(1, list.size());
        assertSame(layer, list.get(0));
        // A layer starts at a centre of 0.5; it stays 0.5 here because the clone's item is a
        // separate object.
        assertEquals(0.5f, layer.centerX, 0);
        assertNotSame(layer, clone.get(0));
    }

    /**
     * Depth-first and pre-order: returns the first view that matches, or null if none matches.
     */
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
