package com.mellarix.collagemaker.collage;

import static com.mellarix.collagemaker.collage.MediaJobSteps.click;
import static com.mellarix.collagemaker.collage.MediaJobSteps.drag;
import static com.mellarix.collagemaker.collage.MediaJobSteps.editPortion;
import static com.mellarix.collagemaker.collage.MediaJobSteps.placePhoto;
import static com.mellarix.collagemaker.collage.MediaJobSteps.startCollage;
import static com.mellarix.collagemaker.collage.MediaJobSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.collage_portion.CollagePortion;
import com.mellarix.collagemaker.util.Utility;
import com.mellarix.videoprocessor.player.PlayerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 12 and 14: a video portion of the collage trimmed, and a video collage rendered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoJobsTest {

    /**
     * A ten-second 160x90 clip on shared storage. The host cannot decode it, so its pieces are
     * supplied: the retriever's frame at one second and size, the player's length.
     */
    private static File placeClip() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24});
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(clip));
        Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(source, 1_000_000, frame);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(10000, 0));
        return clip;
    }

    private static File photo() throws Exception {
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        return placePhoto("red.png", red);
    }

    private static String text(View trim, int id) {
        return ((TextView) trim.findViewById(id)).getText().toString();
    }

    @Test
    public void videoTrimPlaysSeeksTrimsResetsAndKeepsTheTrim() throws Exception {
        CollageActivity collage = startCollage(photo(), placeClip());
        CollagePortion video = MediaJobSteps.collageView(collage).getCollagePortions().get(1);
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
}
