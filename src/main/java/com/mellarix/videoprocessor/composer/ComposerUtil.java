/*
 * Reads the device's MediaCodecList to fit video output settings to an encoder, and to find and
 * configure a codec for a given format. Both encoder methods use the first encoder that lists
 * videoEncoder.mediaFormatMimeType and rely only on its VideoCapabilities.
 * getApplicableVideoOutputParams fixes the height first, derives the width from the requested
 * aspect ratio, and then clamps frame rate and bitrate for that size. getSupportedResolutions
 * filters candidate sizes. getConfiguredDecoder walks the regular codecs and returns the first one
 * that accepts the format and configures with the surface, or null.
 */
package com.mellarix.videoprocessor.composer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComposerUtil {

    /**
     * Worked example: a request of 1920x1080 with both alignments at 16 gives a height of 1072
     * (1080 minus 8) and a width of round(1072 × 1920/1080) = 1906, aligned down to 1904. Each
     * value is then clamped to the encoder's range.
     */
    public static VideoOutputParams getApplicableVideoOutputParams(VideoOutputParams initialOutputParams, VideoEncoder videoEncoder) {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();

        for (int i = 0; i < mediaCodecInfos.length; i++) {
            MediaCodecInfo codecInfo = mediaCodecInfos[i];

            if (codecInfo.isEncoder()) {
                //check encoder supports the encoder's mime type
                String types[] = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    String type = types[j];
                    if (type.equals(videoEncoder.mediaFormatMimeType)) {

                        MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(type);

                        //check lower and upper boundary

                        MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();

                        Range<Integer> heightRange = videoCapabilities.getSupportedHeights();

                        int heightAlignment = videoCapabilities.getHeightAlignment();
                        // Rounds down to a multiple of the alignment; for example, 1080 with an
                        // alignment of 16 becomes 1072.
                        int rawOutputHeight = initialOutputParams.height - (initialOutputParams.height % heightAlignment);

                        if (!heightRange.contains(rawOutputHeight)) {
                            // Clamping happens after alignment, so an out-of-range height becomes
                            // exactly the range bound.
                            rawOutputHeight = Math.max(Math.min(rawOutputHeight, heightRange.getUpper()), heightRange.getLower());
                        }

                        // The allowed widths depend on the chosen height, so the height has to be
                        // settled before the width is computed.
                        Range<Integer> widthRange = videoCapabilities.getSupportedWidthsFor(rawOutputHeight);

                        int widthAlignment = videoCapabilities.getWidthAlignment();
                        // Keeps the requested aspect ratio by scaling the adjusted height by the
                        // original width/height ratio.
                        int rawOutputWidth = Math.round((rawOutputHeight) * ((float) initialOutputParams.width / initialOutputParams.height));
                        rawOutputWidth = rawOutputWidth - (rawOutputWidth % widthAlignment);

                        if (!widthRange.contains(rawOutputWidth)) {
                            rawOutputWidth = Math.max(Math.min(rawOutputWidth, widthRange.getUpper()), widthRange.getLower());
                        }

                        // The frame-rate range is queried for the final width and height, so it
                        // reflects the size that will actually be used.
                        Range<Double> frameRateRange = videoCapabilities.getSupportedFrameRatesFor(rawOutputWidth, rawOutputHeight);
                        float applicableFrameRate = (float) Math.max(Math.min(initialOutputParams.frameRate, frameRateRange.getUpper()), frameRateRange.getLower());

                        Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
                        // Bitrate is clamped on its own into the encoder's range, independent of
                        // the size.
                        int applicableBitrate = Math.max(Math.min(initialOutputParams.bitRate, bitrateRange.getUpper()), bitrateRange.getLower());

                        // Returns on the first matching encoder, so no other encoder for the same
                        // MIME type is consulted.
                        return new VideoOutputParams(rawOutputWidth, rawOutputHeight, applicableFrameRate, applicableBitrate);
                    }
                }
            }
        }
        // Returns the request unchanged when no encoder lists the MIME type.
        return initialOutputParams;
    }

    public static List<Size> getSupportedResolutions(List<Size> resolutions, VideoEncoder videoEncoder) {
        List<Size> supportedResolutions = new ArrayList<>();

        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();

        for (int i = 0; i < mediaCodecInfos.length; i++) {
            MediaCodecInfo codecInfo = mediaCodecInfos[i];

            if (codecInfo.isEncoder()) {
                //check encoder supports the encoder's mime type
                String types[] = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    String type = types[j];
                    if (type.equals(videoEncoder.mediaFormatMimeType)) {

                        MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(type);

                        //check lower and upper boundary
                        MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                        Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
                        Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
                        int heightAlignment = videoCapabilities.getHeightAlignment();
                        int widthAlignment = videoCapabilities.getWidthAlignment();

                        // Each size is aligned down before it is checked, and the aligned size is
                        // what gets added. Width and height are checked against their overall
                        // ranges separately, not as a pair.
                        for (Size resolution : resolutions) {
                            int width = resolution.getWidth();
                            int height = resolution.getHeight();

                            width = width - (width % widthAlignment);
                            height = height - (height % heightAlignment);

                            if (heightRange.contains(height) && widthRange.contains(width)) {
                                supportedResolutions.add(new Size(width, height));
                            }
                        }

                        // The first matching encoder alone decides the result; the list is empty
                        // if no encoder matches.
                        return supportedResolutions;
                    }
                }
            }
        }

        return supportedResolutions;
    }

    public static MediaCodec getConfiguredDecoder(MediaFormat mediaFormat, Surface surface) {
        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);

        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();

        for (int i = 0; i < mediaCodecInfos.length; i++) {
            MediaCodecInfo codecInfo = mediaCodecInfos[i];

            try {
                // Both an unsupported type (which throws) and a format the codec rejects skip to
                // the next codec.
                MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mimeType);
                if (!codecCapabilities.isFormatSupported(mediaFormat)) {
                    continue;
                }
            } catch (IllegalArgumentException e) {
                // codec doesn't handle this mime type, try the next one
                continue;
            }

            MediaCodec mediaCodec;
            try {
                mediaCodec = MediaCodec.createByCodecName(codecInfo.getName());
            } catch (IOException e) {
                // codec couldn't be created, try the next one
                continue;
            }

            try {
                // Flags of 0 configure the codec without CONFIGURE_FLAG_ENCODE and with no crypto,
                // so decoded output goes to the given surface.
                mediaCodec.configure(mediaFormat, surface, null, 0);
                return mediaCodec;
            } catch (IllegalArgumentException | IllegalStateException e) {
                // Releases the codec instance that failed to configure before moving on, so a
                // failed codec is not left holding resources.
                mediaCodec.release();
            }
        }

        // Null means no codec could be created and configured for this format, so callers must
        // handle it.
        return null;
    }
}
