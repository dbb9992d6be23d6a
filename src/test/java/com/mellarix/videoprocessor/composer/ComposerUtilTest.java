package com.mellarix.videoprocessor.composer;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Output parameters fitted to what the registered AVC encoder (up to 1920x1080, level 5.1) supports. */
@RunWith(RobolectricTestRunner.class)
public class ComposerUtilTest {

    @Test
    public void outputParamsAreClampedToTheEncoderKeepingTheAspectRatio() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());

        VideoOutputParams params = ComposerUtil.getApplicableVideoOutputParams(
                new VideoOutputParams(2400, 1800, 1000, Integer.MAX_VALUE), VideoEncoder.AVC_H264);

        // the height is clamped to 1080 and the width follows 4:3
        assertEquals(1440, params.width);
        assertEquals(1080, params.height);
        double maxFrameRate = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()[0]
                .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities()
                .getSupportedFrameRatesFor(1440, 1080).getUpper();
        assertEquals(maxFrameRate, params.frameRate, 0.01);
        assertEquals(300_000_000, params.bitRate);
    }
}
