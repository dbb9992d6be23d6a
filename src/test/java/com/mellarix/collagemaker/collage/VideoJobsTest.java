package com.mellarix.collagemaker.collage;

import static com.mellarix.collagemaker.CollageTestSupport.click;
import static com.mellarix.collagemaker.CollageTestSupport.collageView;
import static com.mellarix.collagemaker.CollageTestSupport.placeClip;
import static com.mellarix.collagemaker.CollageTestSupport.placeImage;
import static com.mellarix.collagemaker.CollageTestSupport.startCollage;
import static com.mellarix.collagemaker.CollageTestSupport.waitUntil;
import static com.mellarix.collagemaker.collage.MediaJobSteps.drag;
import static com.mellarix.collagemaker.collage.MediaJobSteps.editPortion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.collage_portion.CollagePortion;
import com.mellarix.collagemaker.collage.render.RenderDialog;
import com.mellarix.collagemaker.others.share_page.ShareAndSaveActivity;
import com.mellarix.collagemaker.util.FileOperation;
import com.mellarix.collagemaker.util.Utility;
import com.mellarix.videoprocessor.composer.collage.ShadowMediaCodecWithSurfaces;
import com.mellarix.videoprocessor.player.PlayerView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 12 and 14: a video portion of the collage trimmed, and a video collage rendered. Legacy
 * graphics: only there does a Surface over a SurfaceTexture take a canvas and report its frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaCodecWithSurfaces.class)
public class VideoJobsTest {
    private static final int SAMPLE_SIZE = 256;
    private static final int ENCODED_FRAME_SIZE = ShadowMediaCodecWithSurfaces.ENCODED_FRAME_SIZE;

    private CollageActivity collage;

    /**
     * The clip's video track as the extractor reads it, 10 frames a second, and the codecs that
     * turn it into frames: an AVC decoder onto a Surface and an AVC encoder up to 1080p.
     */
    private static void makeClipRenderable(File clip, int frames) {
        ShadowMediaCodecWithSurfaces.addAvcDecoder(SAMPLE_SIZE);
        ShadowMediaCodecWithSurfaces.addAvcCodec("test.avc.encoder", true);
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 90);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        video.setLong(MediaFormat.KEY_DURATION, frames * 100_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(clip)), video, new byte[frames * SAMPLE_SIZE]);
    }

    /**
     * A collage of a photo and a clip of this many frames; Save, through the resolution and play
     * mode dialogs, to the render dialog. afterSave runs once Save has made the creation folder.
     */
    private RenderDialog startRendering(int frames, Runnable afterSave) throws Exception {
        File clip = placeClip();
        makeClipRenderable(clip, frames);
        collage = startCollage(0, photo(), clip);
        click(collage.findViewById(R.id.next_btn));
        afterSave.run();
        AlertDialog resolutions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose a resolution", shadowOf(resolutions).getTitle().toString());
        ListAdapter items = resolutions.getListView().getAdapter();
        assertEquals(3, items.getCount());
        assertTrue(items.getItem(0).toString().startsWith("480P ("));
        assertTrue(items.getItem(2).toString().startsWith("1080P ("));
        shadowOf(resolutions).clickOnItem(0);
        click(resolutions.getButton(AlertDialog.BUTTON_POSITIVE));

        AlertDialog playMode = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video Play Mode", shadowOf(playMode).getTitle().toString());
        click(playMode.getButton(AlertDialog.BUTTON_POSITIVE));
        // a short clip may be rendered, and the dialog closed, before the click returns
        return (RenderDialog) ShadowDialog.getLatestDialog();
    }

    private static File photo() throws Exception {
        return placeImage("red.png", 100, 100, Color.RED);
    }

    private static String text(View trim, int id) {
        return ((TextView) trim.findViewById(id)).getText().toString();
    }

    @Test
    public void videoTrimPlaysSeeksTrimsResetsAndKeepsTheTrim() throws Exception {
        collage = startCollage(0, photo(), placeClip());
        CollagePortion video = collageView(collage).getCollagePortions().get(1);
        editPortion(collage, 1);
        View trim = collage.findViewById(R.id.full_view_edit_fragment_container);
        waitUntil(() -> trim.findViewById(R.id.player_view) != null && trim.findViewById(R.id.player_view).getVisibility() == View.VISIBLE);
        assertEquals("0:00 / 0:10", text(trim, R.id.video_time_text));

        // play for a second and a half, then pause
        click(trim.findViewById(R.id.video_play_pause_btn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        click(trim.findViewById(R.id.video_play_pause_btn));
        assertEquals("0:01 / 0:10", text(trim, R.id.video_time_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("0:01 / 0:10", text(trim, R.id.video_time_text));

        // seek by dragging the bar to three quarters; playing goes on from there
        SeekBar seekBar = trim.findViewById(R.id.video_seekbar);
        drag(collage, seekBar, seekBar.getWidth() * 0.1f, seekBar.getHeight() / 2f, seekBar.getWidth() * 0.75f, seekBar.getHeight() / 2f);
        int sought = seekBar.getProgress();
        assertTrue(sought > 6000 && sought < 9000);
        click(trim.findViewById(R.id.video_play_pause_btn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(trim.findViewById(R.id.video_play_pause_btn));
        long position = ((PlayerView) trim.findViewById(R.id.player_view)).getCurrentPositionMs();
        assertTrue(position > sought + 900 && position < sought + 1100);
        assertEquals(Utility.stringForDuration(position) + " / 0:10", text(trim, R.id.video_time_text));

        // the end thumb dragged to the far left stops two seconds after the start
        View range = trim.findViewById(R.id.range_seek_bar);
        float y = range.getHeight() / 2f;
        drag(collage, range, range.getWidth() - 1, y, 0, y);
        assertEquals(0, video.getStartTimeMsIfVideo());
        assertEquals(2000, video.getEndTimeMsIfVideo());
        assertEquals("0:02", text(trim, R.id.end_position_text));
        assertTrue(text(trim, R.id.video_time_text).endsWith(" / 0:02"));

        click(trim.findViewById(R.id.reset_btn));
        assertEquals(0, video.getStartTimeMsIfVideo());
        assertEquals(10000, video.getEndTimeMsIfVideo());
        assertEquals("0:00", text(trim, R.id.start_position_text));
        assertEquals("0:10", text(trim, R.id.end_position_text));

        // the start thumb dragged to the far right stops two seconds before the end
        drag(collage, range, 0, y, range.getWidth() - 1, y);
        assertEquals(8000, video.getStartTimeMsIfVideo());
        assertEquals("0:08", text(trim, R.id.start_position_text));
        assertTrue(text(trim, R.id.video_time_text).endsWith(" / 0:02"));

        click(trim.findViewById(R.id.done_btn));
        assertNull(trim.findViewById(R.id.player_view));
        assertEquals(8000, video.getStartTimeMsIfVideo());
        assertEquals(10000, video.getEndTimeMsIfVideo());
    }

    @Test
    public void renderingAVideoCollageSavesVideoMp4AndOpensTheSharePage() throws Exception {
        RenderDialog render = startRendering(5, () -> {});
        waitUntil(() -> shadowOf(collage).peekNextStartedActivity() != null);
        assertEquals("100%", ((TextView) render.findViewById(R.id.progress_text)).getText().toString());
        assertFalse(render.isShowing());
        Intent share = shadowOf(collage).getNextStartedActivity();
        assertEquals(ShareAndSaveActivity.class.getName(), share.getComponent().getClassName());
        File folder = new File(share.getStringExtra("source_dir_path"));
        assertEquals(FileOperation.getCreationsFolder(collage), folder.getParentFile());
        // half a second at 10 frames a second: five frames, the last held once more while the
        // decoder reports the end of the stream
        assertEquals(6 * ENCODED_FRAME_SIZE, FileOperation.getCreationVideoFile(folder).length());
    }

    @Test
    public void aVideoThatCannotBeSavedIsReportedAsFailed() throws Exception {
        RenderDialog render = startRendering(5, () -> {
            // the creation folder's place is taken by a file, so the video cannot be saved there
            File folder = FileOperation.getCreationsFolder(collage).listFiles()[0];
            assertTrue(folder.delete());
            try {
                assertTrue(folder.createNewFile());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        waitUntil(() -> !render.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(collage).peekNextStartedActivity());
        assertEquals("Processing failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsTheRendering() throws Exception {
        RenderDialog render = startRendering(3000, () -> {});
        // Cancel while the progress moves
        Button cancel = render.findViewById(R.id.cancel_btn);
        TextView progress = render.findViewById(R.id.progress_text);
        waitUntil(() -> cancel.isEnabled() && !"0%".contentEquals(progress.getText()));
        click(cancel);
        assertFalse(render.isShowing());
        // the rendering stopped early: a small part of the clip's frames were encoded
        long encoded = FileOperation.getTemporaryCreationVideoCacheFile(collage).length();
        assertTrue(encoded > 0 && encoded < 300 * ENCODED_FRAME_SIZE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(collage).peekNextStartedActivity());
        File[] folders = FileOperation.getCreationsFolder(collage).listFiles();
        assertEquals(1, folders.length);
        assertEquals(0, folders[0].listFiles().length);
    }
}
