/*
 * Wraps the first video track of one source: a MediaExtractor feeds a MediaCodec decoder whose
 * output goes to a DecoderSurface, which draws decoded frames when asked. Trim points and speed
 * default to the whole stream at 1x. Setters clamp them and copy them to the source's audio input,
 * which exists only when the source has an audio track and muted is false. The composer calls
 * setOutputResolution, setUp, then decodeFrame until isDecodingDone, using drawPreviousFrame for
 * repeated frames, and finally release.
 */
package com.mellarix.videoprocessor.composer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import com.mellarix.library.audio_composer.input.GeneralAudioInput;
import com.mellarix.videoprocessor.gl.filter.GlFilter;
import com.mellarix.videoprocessor.gl.renderer.DecoderSurface;
import com.mellarix.videoprocessor.gl.renderer.InputParams;
import com.mellarix.videoprocessor.util.VideoProcessorUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

public class VideoInput {
	private static final int TIMEOUT_USEC = 0;

	private MediaExtractor extractor;
	private MediaCodec decoder;
	private DecoderSurface decoderSurface;
	private Size outputResolution;
	private GeneralAudioInput audioInput;


	private long startTimeUs;
	private long endTimeUs;
	private float speed;
	/**
	 * Used by getFrameRate when the track format has no frame rate; setOverrideFrameRateIfNotFound
	 * accepts only positive values.
	 */
	private float overrideFrameRateIfNotFound = 24;

	private final boolean muted;
	private int trackIndex;
	private boolean allInputExtracted;
	private boolean decodingDone;
	private boolean hasAudio;

	// constructors
	public VideoInput(final String videoFilePath, boolean muted) throws IOException {
		// Every constructor opens the extractor on its source, runs init, and builds a
		// GeneralAudioInput from the same source only when an audio track exists and muted is
		// false.
		extractor = new MediaExtractor();
		extractor.setDataSource(videoFilePath);
		// init reads track formats, so the data source must already be set.
		init();

		this.muted = muted;
		if (hasAudio() && !muted)
			audioInput = new GeneralAudioInput(videoFilePath);
	}

	public VideoInput(final AssetFileDescriptor assetFd, boolean muted) throws IOException {
		extractor = new MediaExtractor();
		extractor.setDataSource(assetFd);
		init();

		this.muted = muted;
		if (hasAudio() && !muted)
			audioInput = new GeneralAudioInput(assetFd);
	}

	public VideoInput(final String videoFilePath, Map<String,String> headers, boolean muted) throws IOException {
		extractor = new MediaExtractor();
		extractor.setDataSource(videoFilePath, headers);
		init();

		this.muted = muted;
		if (hasAudio() && !muted)
			audioInput = new GeneralAudioInput(videoFilePath, headers);
	}

	public VideoInput(FileDescriptor fd, boolean muted) throws IOException {
		extractor = new MediaExtractor();
		extractor.setDataSource(fd);
		init();

		this.muted = muted;
		if (hasAudio() && !muted)
			audioInput = new GeneralAudioInput(fd);
	}

	public VideoInput(FileDescriptor fd, long offset, long length, boolean muted) throws IOException {
		extractor = new MediaExtractor();
		extractor.setDataSource(fd, offset, length);
		init();

		this.muted = muted;
		if (hasAudio() && !muted)
			audioInput = new GeneralAudioInput(fd, offset, length);
	}

	public VideoInput(MediaDataSource dataSource, boolean muted) throws IOException {
		extractor = new MediaExtractor();
		extractor.setDataSource(dataSource);
		init();

		this.muted = muted;
		if (hasAudio() && !muted)
			audioInput = new GeneralAudioInput(dataSource);
	}

	public VideoInput(Context context, Uri uri, Map<String,String> headers, boolean muted) throws IOException {
		extractor = new MediaExtractor();
		extractor.setDataSource(context, uri, headers);
		init();

		this.muted = muted;
		if (hasAudio() && !muted)
			audioInput = new GeneralAudioInput(context, uri, headers);
	}

	// private function
	private void init() throws IOException {
		selectTrack();
		checkAudio();

		startTimeUs = 0;
		// Covers the whole stream by default; becomes -1 if the format carries no duration.
		endTimeUs = getDurationUs();
		speed = 1;
		// The surface gets the raw, unrotated size along with the rotation.
		decoderSurface = new DecoderSurface(new Size(getWidth(), getHeight()), getRotation());
	}

	private void selectTrack() {
		trackIndex = -1;
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			// Only the first video track is used; later video tracks are ignored.
			if (mime != null && mime.startsWith("video/")) {
				trackIndex = i;
				break;
			}
		}
		if (trackIndex < 0) {
			// The constructor throws, so no caller can release the extractor.
			extractor.release();
			throw new RuntimeException("No video track found in source");
		}
		extractor.selectTrack(trackIndex);
	}

	private void checkAudio() {
		// Only records that an audio track exists; this extractor still has only the video track
		// selected.
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime != null && mime.startsWith("audio/")) {
				hasAudio = true;
				break;
			}
		}
	}

	public MediaFormat getMediaFormat() {
		// Any failure yields null, and each getter below catches the resulting exception and
		// returns its fallback: -1 for duration, width and height, and 0 for rotation.
		try {
			return extractor.getTrackFormat(trackIndex);
		} catch (Exception e) { }
		return null;
	}

	public long getDurationUs() {
		try {
			return getMediaFormat().getLong(MediaFormat.KEY_DURATION);
		} catch (Exception e) { }
		return -1;
	}

	public float getFrameRate() {
		// KEY_FRAME_RATE may be stored as a float or an integer, and reading the wrong type
		// throws, so both are tried before falling back to the override, 24 unless changed.
		try {
			return getMediaFormat().getFloat(MediaFormat.KEY_FRAME_RATE);
		} catch (Exception e) { }
		try {
			return getMediaFormat().getInteger(MediaFormat.KEY_FRAME_RATE);
		} catch (Exception e) { }

		return overrideFrameRateIfNotFound;
	}

	public Size getResolution() {
		int w = getWidth();
		int h = getHeight();
		// For a quarter turn, width and height are swapped.
		if (VideoProcessorUtil.isQuarterTurn(getRotation()))
			return new Size(h, w);
		else
			return new Size(w, h);
	}

	private int getWidth() {
		try {
			return getMediaFormat().getInteger(MediaFormat.KEY_WIDTH);
		} catch (Exception e) { }
		return -1;
	}

	private int getHeight() {
		try {
			return getMediaFormat().getInteger(MediaFormat.KEY_HEIGHT);
		} catch (Exception e) { }
		return -1;
	}

	public int getRotation() {
		try {
			return getMediaFormat().getInteger(MediaFormat.KEY_ROTATION);
		} catch (Exception e) { }
		return 0;
	}

	public long getStartTimeUs() {
		return startTimeUs;
	}

	public long getEndTimeUs() {
		return endTimeUs;
	}

	public float getSpeed() {
		return speed;
	}

	public long getFinalDurationUs() {
		// The trimmed span divided by speed: start 2,000,000, end 10,000,000 and speed 2 give
		// 4,000,000 µs. A speed of 0 makes the factor infinite, which casts to Long.MAX_VALUE for
		// a positive span.
		return (long) ((getEndTimeUs() - getStartTimeUs()) * (1.0f / getSpeed()));
	}

	public boolean hasAudio() {
		return hasAudio;
	}

	public boolean isMuted() {
		return muted;
	}

	// setters
	public void setStartTimeUs(long startTimeUs) {
		this.startTimeUs = startTimeUs;
		// Clamped to the range 0 to duration, so -5 becomes 0; the order against endTimeUs is
		// checked only in setUp. The audio input receives the clamped value.
		long videoDuration = getDurationUs();
		if (startTimeUs < 0)
			this.startTimeUs = 0;
		else if (startTimeUs > videoDuration)
			this.startTimeUs = videoDuration;

		if (audioInput != null)
			audioInput.setStartTimeUs(this.startTimeUs);
	}

	public void setEndTimeUs(long endTimeUs) {
		this.endTimeUs = endTimeUs;
		// Clamped the same way: an end past the duration becomes the duration.
		long videoDuration = getDurationUs();
		if (endTimeUs < 0)
			this.endTimeUs = 0;
		else if (endTimeUs > videoDuration)
			this.endTimeUs = videoDuration;

		if (audioInput != null)
			audioInput.setEndTimeUs(this.endTimeUs);
	}

	public void setSpeed(float speed) {
		// The speed is not checked and goes unchanged to the audio input, so audio is scaled the
		// same way.
		this.speed = speed;
		if (audioInput != null)
			audioInput.setSpeed(speed);
	}

	public void setFilter(GlFilter glFilter) {
		decoderSurface.setFilter(glFilter);
	}

	public void setInputParams(InputParams inputParams) {
		decoderSurface.setInputParams(inputParams);
	}

	public void setOverrideFrameRateIfNotFound(float frameRate) {
		if (frameRate > 0)
			overrideFrameRateIfNotFound = frameRate;
	}

	public void setOutputResolution(Size outputResolution) {
		// Read only in setUp, so it must be set before that; if it is null, the surface uses the
		// stream's own width and height.
		this.outputResolution = outputResolution;
	}

	// getters
	protected boolean isDecodingDone() {
		return decodingDone;
	}

	public GeneralAudioInput getAudioInput() {
		return audioInput;
	}

	// process methods
	protected void setUp() throws IOException {
		if (startTimeUs > endTimeUs)
			throw new RuntimeException("StartTimeUs(" + startTimeUs + ") must be less than or equal to EndTimeUs(" + endTimeUs + ")");
		// Decoding must begin at a sync frame, so this seeks to the last one at or before the
		// start; decodeFrame decodes frames between it and startTimeUs but does not render them.
		extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

		if (outputResolution == null) {
			decoderSurface.setup(getWidth(), getHeight());
		} else {
			decoderSurface.setup(outputResolution.getWidth(), outputResolution.getHeight());
		}

		MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
		decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
		// Decoding into the surface means releaseOutputBuffer with render true sends the frame
		// there instead of returning bytes.
		decoder.configure(inputFormat, decoderSurface.getSurface(), null, 0);
		decoder.start();
		// Reset so each setUp begins a fresh decode pass.
		allInputExtracted = false;
		decodingDone = false;
	}

	protected void decodeFrame() {
		boolean frameDecoded = false;
		// Both dequeue calls use a zero timeout and return at once, so this loop polls until one
		// frame is drawn or end of stream is seen; the end-of-stream buffer can end it with no new
		// frame drawn.
		while (!frameDecoded && !decodingDone) {
			if (!allInputExtracted) {
				int inBufferIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
				if (inBufferIndex >= 0) {
					ByteBuffer inBuffer;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						inBuffer = decoder.getInputBuffer(inBufferIndex);
					else
						inBuffer = decoder.getInputBuffers()[inBufferIndex];
					int sampleSize = extractor.readSampleData(inBuffer, 0);
					// A sample past endTimeUs, or no sample left (readSampleData gives -1), ends
					// input with an empty end-of-stream buffer so the decoder releases what it
					// still holds.
					if (sampleSize >= 0 && extractor.getSampleTime() <= endTimeUs) {
						decoder.queueInputBuffer(inBufferIndex, 0, sampleSize, extractor.getSampleTime(), extractor.getSampleFlags());
						extractor.advance();
					} else {
						decoder.queueInputBuffer(inBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						allInputExtracted = true;
					}
				}
			}

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
			if (decoderStatus >= 0) {
				// Empty buffers and frames before the trim start are released without rendering.
				boolean doRender = (info.size != 0 && info.presentationTimeUs >= startTimeUs);
				decoder.releaseOutputBuffer(decoderStatus, doRender);
				if (doRender) {
					decoderSurface.awaitNewImage();
					decoderSurface.drawImage();
					frameDecoded = true;
				}
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					decodingDone = true;
				}
			}
		}
	}

	public void drawPreviousFrame() {
		// Redraws whatever image the surface last received without touching the decoder; the
		// composer uses this for repeated output frames.
		if (decoderSurface != null)
			decoderSurface.drawImage();
	}

	protected void release() {
		// The surface and decoder are nulled after release, so a repeated call skips them.
		if (decoderSurface != null) {
			decoderSurface.release();
			decoderSurface = null;
		}
		if (decoder != null) {
			decoder.stop();
			decoder.release();
			decoder = null;
		}
		extractor.release();
	}
}
