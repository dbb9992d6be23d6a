/*
 * These Robolectric tests check how a PlayerVideoInput prepares and how a PlayerView plays a
 * trimmed range. The first test prepares a rotated 10 s video, trims it to 2–5 s, then seeks,
 * plays and releases it while the main looper is idled by hand. The second test checks that an
 * unreadable source reports failure only after the constructor has returned. The events list is
 * shared between the listener callbacks and the assertions.
 */
package com.mellarix.videoprocessor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTrimTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds "failed", "progress N" and "end N" in arrival order; JUnit makes a new instance per
     * test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Returns the constructed input at index 0 and the input handed to onPrepared at index 1,
     * which stays null on failure; the one-slot array lets the anonymous listener write its
     * result.
     */
    private PlayerVideoInput[] prepare(Uri uri) {
        PlayerVideoInput[] prepared = new PlayerVideoInput[1];
        PlayerVideoInput input = new PlayerVideoInput(context, uri, "Collage", new PlayerAudioVideoBaseInput.PreparationListener() {
            @Override
            public void onPrepared(PlayerAudioVideoBaseInput in) {
                prepared[0] = (PlayerVideoInput) in;
            }

            @Override
            public void onFailed(PlayerAudioVideoBaseInput in) {
                events.add("failed");
            }
        });
        // Nothing is reported before the constructor has returned.
        assertNull(prepared[0]);
        assertTrue(events.isEmpty());
        // Running the queued main-looper tasks is what delivers onPrepared or onFailed.
        shadowOf(Looper.getMainLooper()).idle();
        return new PlayerVideoInput[]{input, prepared[0]};
    }

    @Test
    public void trimmedInputPlaysInsideItsRangeAndEndsAtTheRangeEnd() {
        Uri uri = Uri.parse("content://test/video.mp4");
        DataSource source = DataSource.toDataSource(context, uri);
        // Gives the shadow player a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        // The 90° rotation is why the resolution checked below reads 1080 x 1920, not 1920 x 1080.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");

        PlayerVideoInput[] inputs = prepare(uri);
        PlayerVideoInput input = inputs[1];
        assertSame(inputs[0], input);
        assertEquals(new Size(1080, 1920), input.getVideoResolution());
        // Before any trim, the end time is the full duration.
        assertEquals(10000, input.getEndTimeMs());

        PlayerView playerView = new PlayerView(context);
        playerView.addVideoInput(input);
        playerView.setProgressListener(progress -> events.add("progress " + progress));
        playerView.setEndListener(() -> events.add("end " + playerView.getCurrentPositionMs()));

        input.setStartTimeMs(2000);
        input.setEndTimeMs(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // Trimming to 2000–5000 gives a 3000 ms timeline, and positions count from the trim start,
        // so 0 means 2000 ms into the file.
        assertEquals(3000, playerView.getDurationMs());
        assertEquals(0, playerView.getCurrentPositionMs());

        // Seeks complete asynchronously, as on a device.
        playerView.seekTo(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // A timeline position of 1000 is 3000 ms into the file.
        assertEquals(1000, playerView.getCurrentPositionMs());

        playerView.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        long position = playerView.getCurrentPositionMs();
        // Playing 1000 ms from 1000 should reach about 2000; the 1900 lower bound leaves room for
        // the tick interval.
        assertTrue(position > 1900 && position <= 2000);
        // Progress is reported every few tens of milliseconds while playing, and no end yet.
        String last = events.get(events.size() - 1);
        // substring(9) removes the 9-character "progress " prefix, and the last report must lie
        // within 50 ms of the position.
        assertTrue(last, last.startsWith("progress ") && position - Long.parseLong(last.substring(9)) < 50);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // 1500 ms more would reach 3500, past the 3000 end, so the end event fires and the
        // position stops at 3000.
        assertEquals("end 3000", events.get(events.size() - 1));
        assertFalse(playerView.isPlaying());
        assertEquals(3000, playerView.getCurrentPositionMs());

        playerView.stopAndRelease();
        // Releasing the view also frees the surface of each input's render surface.
        assertFalse(input.getRenderSurface().isSurfaceAvailable());
    }

    @Test
    public void unreadableVideoFailsAfterTheConstructor() {
        Uri uri = Uri.parse("content://test/broken.mp4");
        // Any attempt to load this source throws, so only onFailed can fire.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, uri), new IOException("unreadable"));

        PlayerVideoInput[] inputs = prepare(uri);
        assertNull(inputs[1]);
        // Exactly one event arrives: a failure, with no progress.
        assertEquals(List.of("failed"), events);
    }
}
