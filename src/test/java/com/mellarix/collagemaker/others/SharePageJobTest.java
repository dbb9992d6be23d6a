/*
 * Opens the share page directly with an intent carrying a creation folder path and an opening
 * style, and tests a photo route and a video route. The photo test checks the loaded image's
 * colour, the four share buttons, saving after a permission grant, and two app-specific shares
 * with and without the target app. It also checks the generic share with its clipboard text and
 * the Home word drawn on the top bar. The video test drives the shadowed VideoView by hand: it
 * sets the duration, calls the prepared listener, moves the seek bar and taps the view. Creations
 * come from JobSupport.creation, whose image is one colour.
 */
package com.mellarix.collagemaker.others;

import static com.mellarix.collagemaker.CollageTestSupport.waitUntil;
import static com.mellarix.collagemaker.others.JobSupport.app;
import static com.mellarix.collagemaker.others.JobSupport.creation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.custom_view.VideoView;
import com.mellarix.collagemaker.others.share_page.ShareAndSaveActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Job 15: the share page of a saved creation: the photo or the playing video, the share buttons, Home or Done. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePageJobTest {

    /** The page as CollageActivity (style 0) or Memories (style 1) opens it. */
    private static ShareAndSaveActivity open(File creation, int openingStyle) {
        // A device creates the manifest's providers as the process starts (FacebookInitProvider sets
        // up the Facebook SDK); Robolectric creates one only when it is asked for.
        app().getContentResolver().acquireContentProviderClient("com.mellarix.collagemaker.FacebookInitProvider").close();
        // Sets the two extras the page reads. The Memories route sends the same names, as
        // MemoriesJobTest checks.
        Intent intent = new Intent(app(), ShareAndSaveActivity.class)
                .putExtra("source_dir_path", creation.getAbsolutePath()).putExtra("opening_style", openingStyle);
        // setup brings the page to resumed, so its views are laid out.
        return Robolectric.buildActivity(ShareAndSaveActivity.class, intent).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        // Both events use time 0 at (10,10) inside the view. Dispatching DOWN then UP goes through
        // the view's own touch handling, unlike performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void photoPageSavesSharesAndGoesHome() throws Exception {
        File creation = creation("creation_1", false, System.currentTimeMillis());
        ShareAndSaveActivity page = open(creation, 0);
        ImageView image = page.findViewById(R.id.image_view);
        // Waits until the image view holds a decoded bitmap.
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        // (20,15) is the centre of the 40x30 image, and its colour is the one creation filled it
        // with.
        assertEquals(0xFF2080C0, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(20, 15));
        assertEquals(View.GONE, page.findViewById(R.id.video_view_container).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.video_seek_bar).getVisibility());

        // The buttons sit inside the holder's first child.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) page.findViewById(R.id.share_buttons_holder)).getChildAt(0);
        assertEquals(4, buttons.getChildCount());
        View facebook = buttons.getChildAt(0), instagram = buttons.getChildAt(1), save = buttons.getChildAt(2), more = buttons.getChildAt(3);
        assertEquals("Facebook", text(facebook, R.id.text));
        assertEquals("Instagram", text(instagram, R.id.text));
        assertEquals("Save", text(save, R.id.text));
        assertEquals("More", text(more, R.id.text));

        // Save asks for the storage permission; once the user grants it the photo is copied to the gallery folder.
        save.performClick();
        // The save click leaves one permission request on the shadow.
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // Granting on the application shadow makes later permission checks pass.
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> "Saved to Gallery".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one file in the gallery folder, with the same byte length as the source image,
        // shows the photo was copied there.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Collage Maker/Images").listFiles();
        assertEquals(1, saved.length);
        assertEquals(new File(creation, "image.png").length(), saved[0].length());

        // No Facebook app on this device.
        facebook.performClick();
        assertEquals("Unable to share", ShadowToast.getTextOfLatestToast());

        // Instagram: not installed, then installed, when the photo goes to it through the file provider.
        instagram.performClick();
        assertEquals("App not found", ShadowToast.getTextOfLatestToast());
        ComponentName instagramApp = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        // Registering the component with a MAIN/LAUNCHER filter lets the package manager resolve
        // that package as an installed app.
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(instagramApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(instagramApp, launcher);
        instagram.performClick();
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        // The photo goes out as a content URI whose authority is the file provider's authority
        // resource.
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(page.getString(R.string.sharing_file_provider_authority_name), stream.getAuthority());

        // More copies the hashtag and offers every app.
        more.performClick();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // More puts the hashtag text on the clipboard as its first item.
        assertEquals("#Collage Maker", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // Opened from the collage screen, the top bar's "Home" clears the task and opens Home.
        assertEquals("Home", text(page.findViewById(R.id.top_bar), R.id.next_button_text));
        // The word is drawn in a colour the bar does not have.
        ViewGroup bar = page.findViewById(R.id.top_bar);
        // The bar is drawn into a bitmap of its own size, which needs NATIVE graphics mode to
        // produce real pixels.
        Bitmap shown = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(shown));
        Rect word = new Rect();
        View next = bar.findViewById(R.id.next_button_text);
        next.getDrawingRect(word);
        // The text view's drawing rect is moved into the bar's coordinates so it matches the
        // bitmap.
        bar.offsetDescendantRectToMyCoords(next, word);
        boolean drawn = false;
        for (int x = word.left; x < word.right; x++) {
            // A pixel differing from the bar's ColorDrawable colour means something was painted
            // over the background. The bar's background must be a ColorDrawable or the cast fails.
            for (int y = word.top; y < word.bottom; y++) drawn |= shown.getPixel(x, y) != ((ColorDrawable) bar.getBackground()).getColor();
        }
        assertTrue(drawn);
        page.findViewById(R.id.top_bar_next_button).performClick();
        Intent home = shadowOf(page).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK is set on the Home intent, and the page finishes itself.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(page.isFinishing());
    }

    @Test
    public void videoPagePlaysSeeksPausesAndIsDone() throws Exception {
        File creation = creation("creation_1", true, System.currentTimeMillis());
        ShareAndSaveActivity page = open(creation, 1);
        VideoView video = page.findViewById(R.id.video_view);
        ShadowVideoView player = shadowOf(video);
        // The page gives the VideoView the path of video.mp4 inside the creation folder.
        assertEquals(new File(creation, "video.mp4").getAbsolutePath(), player.getVideoPath());
        assertEquals(View.GONE, page.findViewById(R.id.image_view).getVisibility());

        // The host's player reports the 65 s clip ready: it plays and the seek bar spans it.
        player.setDuration(65000);
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        SeekBar seekBar = page.findViewById(R.id.video_seek_bar);
        // The seek bar's maximum is in milliseconds, and 65000 ms shows as "1:05".
        assertEquals(65000, seekBar.getMax());
        assertEquals("1:05", text(page.getWindow().getDecorView(), R.id.video_duration_text));

        // Dragging the seek bar seeks the video; playing, the bar follows the video.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // 30000 ms shows as "0:30".
        assertEquals(30000, video.getCurrentPosition());
        assertEquals("0:30", text(page.getWindow().getDecorView(), R.id.current_video_time_text));
        // Idling runs the posted progress update, which copies the video position back to the bar.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, seekBar.getProgress());

        // A tap pauses, another plays.
        tap(video);
        // The first tap pauses playback and shows the play image. The second resumes playback and
        // hides it.
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.video_play_image).getVisibility());
        tap(video);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(View.GONE, page.findViewById(R.id.video_play_image).getVisibility());

        // Opened from Memories there is no back button, and "Done" closes the page.
        assertEquals(View.GONE, page.findViewById(R.id.top_bar_back_button).getVisibility());
        assertEquals("Done", text(page.findViewById(R.id.top_bar), R.id.next_button_text));
        page.findViewById(R.id.top_bar_next_button).performClick();
        assertTrue(page.isFinishing());
    }
}
