package com.mellarix.videoprocessor.composer.collage;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device pieces the host's codecs lack: an encoder's input Surface, each frame posted on it
 * going in as one encoded frame of ENCODED_FRAME_SIZE bytes, which comes out as real encoders
 * give it: codec config data first, and the last frame held back until the end of the stream is
 * signalled; and a decoder output buffer released with render = true drawn onto the decoder's
 * output Surface. Legacy graphics: under NATIVE graphics a Surface over a SurfaceTexture is not
 * valid.
 */
@Implements(MediaCodec.class)
public class ShadowMediaCodecWithSurfaces extends ShadowMediaCodec {
    public static final int ENCODED_FRAME_SIZE = 16;
    private static final int CODEC_CONFIG_SIZE = 24;

    /** The AVC decoder's output Surface. */
    private static volatile Surface decoderOutput;
    @RealObject
    private MediaCodec codec;
    private Handler encoderInput;
    /** Whether a frame is held back: each frame posted brings out the one before it. */
    private boolean frameHeld;

    @Implementation
    protected Surface createInputSurface() {
        HandlerThread thread = new HandlerThread("encoder input");
        thread.start();
        encoderInput = new Handler(thread.getLooper());
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setOnFrameAvailableListener(t -> {
            encode(frameHeld ? ENCODED_FRAME_SIZE : CODEC_CONFIG_SIZE, frameHeld ? 0 : MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            frameHeld = true;
        }, encoderInput);
        return new Surface(texture);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        encoderInput.post(() -> {
            if (frameHeld) encode(ENCODED_FRAME_SIZE, 0);
            encode(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        });
    }

    private void encode(int size, int flags) {
        codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, size, 0, flags);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render) decoderOutput.unlockCanvasAndPost(decoderOutput.lockCanvas(null));
    }

    /** Registers an AVC codec up to 1920x1080 (High profile, level 5.1) that works on Surfaces. */
    public static void addAvcCodec(String name, boolean encoder) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(encoder)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    /** An AVC decoder that reads samples of sampleSize bytes and renders onto its output Surface. */
    public static void addAvcDecoder(int sampleSize) {
        addAvcCodec("test.avc.decoder", false);
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(sampleSize, sampleSize,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        decoderOutput = surface;
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
    }
}
