/*
 * Builds synthetic raw PCM tracks in Robolectric's extractor and a raw-audio decoder, runs
 * AudioComposer into a MediaMuxer, then reads the output file back as native-order shorts and
 * checks it frame by frame. compose fixes the order of calls: add the inputs, set the mixing type,
 * composer.start, muxer.start, processAsync, wait for onEnd, then release the composer and stop
 * and release the muxer. The listener records isProcessing inside onEnd, so the tests can check
 * that the composer already reports not processing when it signals the end. The output is stereo,
 * two shorts per frame.
 */
package com.mellarix.library.audio_composer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import com.mellarix.library.audio_composer.input.GeneralAudioInput;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Trimming and mixing on synthetic 8 kHz PCM tracks. The host's codecs copy bytes, so the muxed
 * file holds the mixed PCM as it was handed to the encoder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioComposerTest {
    /**
     * Frames per second for every track, so one frame is 125 µs and 250_000 µs is 2000 frames.
     */
    private static final int RATE = 8000;

    private File output;
    private MediaMuxer muxer;
    private AudioComposer composer;
    private final CountDownLatch ended = new CountDownLatch(1);
    /**
     * Starts true, so the assertFalse checks only pass if onEnd has run and stored false.
     */
    private boolean processingInOnEnd = true;

    @Before
    public void setUp() throws Exception {
        // Registers a decoder for raw audio at RATE with two channels, so the raw tracks below
        // have a codec.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.raw.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, RATE, 2)).build())
                .build());
        // "/ramp": 1 s mono whose sample n is n. "/tone": 0.5 s stereo, left 30000, right -100.
        addTrack("/ramp", 1, RATE, (frame, channel) -> frame);
        // RATE / 2 gives 4000 stereo frames, which is 0.5 s.
        addTrack("/tone", 2, RATE / 2, (frame, channel) -> channel == 0 ? 30000 : -100);
        output = File.createTempFile("audio", ".mp4");
        muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        composer = new AudioComposer(muxer);
        composer.setProcessingListener(new AudioComposer.ProcessingListener() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onEnd() {
                processingInOnEnd = composer.isProcessing();
                ended.countDown();
            }
        });
    }

    private interface Sample {
        int at(int frame, int channel);
    }

    private static void addTrack(String path, int channels, int frames, Sample sample) {
        // Two bytes per 16-bit sample per channel. The buffer uses native order, the same order
        // the output is read back in.
        ByteBuffer pcm = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.nativeOrder());
        for (int f = 0; f < frames; f++)
            for (int c = 0; c < channels; c++)
                pcm.putShort((short) sample.at(f, c));
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, RATE, channels);
        // The duration is in µs: the ramp's 8000 frames give 1_000_000 and the tone's 4000 give
        // 500_000. The long literal keeps "/long", with 4_800_000 frames, from overflowing int.
        format.setLong(MediaFormat.KEY_DURATION, frames * 1_000_000L / RATE);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.array());
    }

    /** Runs the composer as VideoComposer and CollageComposer do and returns the muxed samples. */
    private short[] compose(AudioComposer.MixingType mixingType) throws Exception {
        GeneralAudioInput ramp = new GeneralAudioInput("/ramp");
        // Trims the ramp to 250_000..750_000 µs, which is source frames 2000..5999, so 4000
        // samples with values 2000..5999.
        ramp.setStartTimeUs(250_000);
        ramp.setEndTimeUs(750_000);
        GeneralAudioInput tone = new GeneralAudioInput("/tone");
        // Delays the tone by 250_000 µs, so in parallel mixing it starts at output frame 2000.
        tone.setStartOffsetUs(250_000);
        composer.addDataSource(ramp);
        composer.addDataSource(tone);
        composer.setMixingType(mixingType);
        composer.start();
        muxer.start();
        composer.processAsync();
        // await returns false after 20 s, so a composer that never ends fails the test rather than
        // hanging it.
        assertTrue(ended.await(20, TimeUnit.SECONDS));
        assertFalse(processingInOnEnd);
        assertEquals(1.0, composer.getProgress(), 0);
        composer.release();
        muxer.stop();
        muxer.release();
        // Per the class comment, the file's bytes are the mixed PCM, so every pair of bytes is one
        // sample and every two samples are one frame.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(output.toPath())).order(ByteOrder.nativeOrder());
        short[] samples = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Returns the left and right samples of one stereo output frame.
     */
    private static short[] frame(short[] samples, int frame) {
        return new short[]{samples[frame * 2], samples[frame * 2 + 1]};
    }

    @Test
    public void parallelTrimsOffsetsUpmixesAndClips() throws Exception {
        short[] out = compose(AudioComposer.MixingType.PARALLEL);

        // ramp 2000..5999 on output frames 0..3999, tone on 2000..5999, both channels
        assertEquals(6000 * 2, out.length);
        assertArrayEquals(new short[]{2000, 2000}, frame(out, 0));
        assertArrayEquals(new short[]{3999, 3999}, frame(out, 1999));
        // At frame 2000 the ramp is 4000. On the left, 4000 + 30000 = 34000 is clipped to 32767;
        // on the right, 4000 + (-100) = 3900.
        assertArrayEquals(new short[]{32767, 3900}, frame(out, 2000));
        // The ramp's last output frame is 3999, so from frame 4000 on only the tone is heard.
        assertArrayEquals(new short[]{30000, -100}, frame(out, 4000));
        assertArrayEquals(new short[]{30000, -100}, frame(out, 5999));
    }

    @Test
    public void sequentialPlaysInputsBackToBack() throws Exception {
        short[] out = compose(AudioComposer.MixingType.SEQUENTIAL);

        // 4000 ramp frames are followed by 4000 tone frames, 8000 in all, so the tone's 250 ms
        // start offset adds no gap here. Frame 3999 is the ramp's last sample and frame 4000 is
        // the tone's first.
        assertEquals(8000 * 2, out.length);
        assertArrayEquals(new short[]{5999, 5999}, frame(out, 3999));
        assertArrayEquals(new short[]{30000, -100}, frame(out, 4000));
    }

    @Test
    public void stopEndsTheWorkAndStillReportsTheEnd() throws Exception {
        // 600 s of mono samples, each with the value 1, so the work is still running when stop is
        // called.
        addTrack("/long", 1, RATE * 600, (frame, channel) -> 1);
        composer.addDataSource(new GeneralAudioInput("/long"));
        composer.start();
        muxer.start();
        composer.processAsync();
        // The end count is checked right after stop returns, with no await, so stop must already
        // have finished the work and called onEnd by the time it returns.
        composer.stop();

        assertEquals(0, ended.getCount());
        assertFalse(processingInOnEnd);
        // A progress below 1 shows that the end came from stop and not from running out of input.
        assertTrue(composer.getProgress() < 1);
    }
}
