/*
 * Lists the video codecs the composer can encode to, each holding the MediaFormat MIME type given
 * to the encoder.
 */
package com.mellarix.videoprocessor.composer;

import android.media.MediaFormat;

public enum VideoEncoder {
	H263(MediaFormat.MIMETYPE_VIDEO_H263),
	AVC_H264(MediaFormat.MIMETYPE_VIDEO_AVC),
	HEVC_H265(MediaFormat.MIMETYPE_VIDEO_HEVC);

	public final String mediaFormatMimeType;

	VideoEncoder(String mediaFormatMimeType) {
		this.mediaFormatMimeType = mediaFormatMimeType;
	}
}
