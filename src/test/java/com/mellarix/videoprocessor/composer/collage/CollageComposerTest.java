/*
 * Renders one video collage end to end. It registers an AVC decoder from the shadow and a
 * raw-audio decoder, then stores two tracks under one content Uri in the extractor: a 64x48, 10
 * fps, 0.5 s AVC track and a 0.5 s, 8 kHz mono raw track. CollageComposer renders a single
 * CollageVideoInput scaled to 32x24 into a 64x48 output. The frame listener records each frame's
 * size and draws it, and the processing listener releases a latch on end or on failure, keeping
 * the failure message. The test checks that there was no failure, that the frame count and sizes
 * are right, and that the file length is exact.
 */
package com.mellarix.videoprocessor.composer.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Size;

import com.mellarix.videoprocessor.composer.VideoEncoder;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * One video collage rendered end to end, as RenderDialog runs it, on a synthetic source with a
 * video and an audio track, with the device pieces the host's codecs lack supplied by
 * ShadowMediaCodecWithSurfaces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaCodecWithSurfaces.class)
public class CollageComposerTest {
    /**
     * The bytes per video sample; the decoder reads samples of this size, so the track's 5 * 512
     * bytes make 5 samples.
     */
    private static final int SAMPLE_SIZE = 512;
    private static final int VIDEO_SAMPLES = 5;

    private static void registerDecoders() {
        ShadowMediaCodecWithSurfaces.addAvcDecoder(SAMPLE_SIZE);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.raw.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1)).build())
                .build());
    }

    @Test
    public void videoCollageIsRenderedWithItsAudio() throws Exception {
        registerDecoders();
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://test/video.mp4");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        // 500_000 µs at 10 fps is 5 frames, matching VIDEO_SAMPLES.
        video.setLong(MediaFormat.KEY_DURATION, 500_000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), video, new byte[VIDEO_SAMPLES * SAMPLE_SIZE]);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1);
        audio.setLong(MediaFormat.KEY_DURATION, 500_000);
        // At 8 kHz mono with 16-bit samples, 0.5 s is 4000 samples, or 8000 bytes.
        byte[] pcm = new byte[8000];
        // Both tracks are stored under the same Uri, so the input sees one source with a video and
        // an audio track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), audio, pcm);

        File output = File.createTempFile("collage", ".mp4");
        CollageComposer composer = new CollageComposer(output.getPath(), new Size(64, 48));
        CollageVideoInput input = new CollageVideoInput(context, uri, null, false);
        // A 32x24 portion inside the 64x48 output; the listener checks this size on every frame.
        input.setOutputResolution(new Size(32, 24));
        composer.addDataSource(input);
        composer.setVideoEncoder(VideoEncoder.AVC_H264);
        composer.setRenderType(CollageComposer.RenderType.PARALLEL);
        composer.setUp();

        List<Size> frames = new ArrayList<>();
        composer.setFrameRenderingListener((Canvas canvas, List<Bitmap> videoFrames) -> {
            frames.add(new Size(videoFrames.get(0).getWidth(), videoFrames.get(0).getHeight()));
            canvas.drawBitmap(videoFrames.get(0), 0, 0, null);
        });
        CountDownLatch ended = new CountDownLatch(1);
        // An array of one element, so the anonymous listener can store the message for the test
        // thread.
        String[] failure = new String[1];
        composer.setProcessingListener(new CollageComposer.ProcessingListener() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onEnd() {
                ended.countDown();
            }

            @Override
            public void onFailed(String message) {
                failure[0] = message;
                ended.countDown();
            }
        });
        composer.startAsync();

        // await returns false after 30 s, so a render that never ends fails the test rather than
        // hanging it.
        assertTrue(ended.await(30, TimeUnit.SECONDS));
        assertNull(failure[0]);
        // every decoded frame is drawn at the portion's size, and each drawn canvas is one muxed sample
        assertTrue(frames.size() >= VIDEO_SAMPLES);
        for (Size frame : frames)
            assertEquals(new Size(32, 24), frame);
        // Each drawn frame adds ENCODED_FRAME_SIZE bytes and the raw audio is copied unchanged, so
        // 5 frames would give 5 * 16 + 8000 = 8080 bytes; the expected length counts sample bytes
        // only.
        assertEquals(frames.size() * ShadowMediaCodecWithSurfaces.ENCODED_FRAME_SIZE + pcm.length, output.length());
        composer.release();
    }
}
