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
 * going in as one encoded frame of ENCODED_FRAME_SIZE bytes; and a decoder output buffer released
 * with render = true drawn onto the decoder's output Surface. Legacy graphics: under NATIVE
 * graphics a Surface over a SurfaceTexture is not valid.
 */
@Implements(MediaCodec.class)
public class ShadowMediaCodecWithSurfaces extends ShadowMediaCodec {
    public static final int ENCODED_FRAME_SIZE = 16;

    /** The AVC decoder's output Surface. */
    private static volatile Surface decoderOutput;
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        HandlerThread thread = new HandlerThread("encoder input");
        thread.start();
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setOnFrameAvailableListener(t -> codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, ENCODED_FRAME_SIZE, 0, 0),
                new Handler(thread.getLooper()));
        return new Surface(texture);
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
