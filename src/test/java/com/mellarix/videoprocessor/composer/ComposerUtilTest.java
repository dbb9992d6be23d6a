/*
 * Registers an AVC encoder from ShadowMediaCodecWithSurfaces that handles up to 1920x1080. It then
 * asks ComposerUtil.getApplicableVideoOutputParams to fit a 2400x1800 request, with 1000 and
 * Integer.MAX_VALUE as its other values, and checks that every field comes back within what the
 * encoder allows.
 */
package com.mellarix.videoprocessor.composer;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecList;
import android.media.MediaFormat;
import com.mellarix.videoprocessor.composer.collage.ShadowMediaCodecWithSurfaces;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Output parameters fitted to what the registered AVC encoder (up to 1920x1080, level 5.1) supports. */
@RunWith(RobolectricTestRunner.class)
public class ComposerUtilTest {

    @Test
    public void outputParamsAreClampedToTheEncoderKeepingTheAspectRatio() {
        ShadowMediaCodecWithSurfaces.addAvcCodec("test.avc.encoder", true);

        VideoOutputParams params = ComposerUtil.getApplicableVideoOutputParams(
                new VideoOutputParams(2400, 1800, 1000, Integer.MAX_VALUE), VideoEncoder.AVC_H264);

        // the height is clamped to 1080 and the width follows 4:3
        assertEquals(1440, params.width);
        assertEquals(1080, params.height);
        // The expected frame rate is read from the codec list's capabilities at 1440x1080, not
        // written out by hand.
        double maxFrameRate = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()[0]
                .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities()
                .getSupportedFrameRatesFor(1440, 1080).getUpper();
        assertEquals(maxFrameRate, params.frameRate, 0.01);
        assertEquals(300_000_000, params.bitRate);
    }
}
