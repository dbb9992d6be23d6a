/*
 * Walks the regular codec list and returns the first codec that supports the format's MIME type
 * and the format itself, can be created by name, and accepts configure with no surface or crypto.
 * It returns null if no codec qualifies. The caller owns the returned codec and must release it.
 */
package com.mellarix.library.audio_composer.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;

public class ComposerUtil {
    public static MediaCodec getConfiguredDecoder(MediaFormat mediaFormat) {
        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();

        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
            try {
                // getCapabilitiesForType throws IllegalArgumentException for codecs that don't
                // handle this MIME type, so those are skipped.
                MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(mimeType);

                if (!codecCapabilities.isFormatSupported(mediaFormat)) {
                    continue;
                }
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            MediaCodec mediaCodec;
            try {
                mediaCodec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
            } catch (IOException ignored) {
                continue;
            }

            try {
                mediaCodec.configure(mediaFormat, null, null, 0);
                return mediaCodec;
            } catch (IllegalArgumentException | IllegalStateException ignored) {
                // A codec that refuses the format is released before the next candidate is tried.
                mediaCodec.release();
            }
        }

        return null;
    }
}
