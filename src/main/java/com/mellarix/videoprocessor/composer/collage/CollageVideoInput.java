/*
 * Wraps one media source as a video clip that yields decoded frames as bitmaps. Each constructor
 * sets the extractor's source, then init() selects the first video track, checks for audio, sets
 * the trim to the full duration and builds a FrameGrabberSurface; a GeneralAudioInput is made only
 * when audio exists and the clip is not muted. The trim and speed setters pass their values on to
 * that audio input. start() fixes the output size and frame rate, configures the decoder to draw
 * onto the surface and seeks. getNextFrame() then decodes frames and returns each one for as many
 * calls as TimeFrameAdjuster sets. release() frees the bitmap, decoder, extractor and surface.
 */
package com.mellarix.videoprocessor.composer.collage;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import com.mellarix.library.audio_composer.input.GeneralAudioInput;
import com.mellarix.videoprocessor.composer.ComposerUtil;
import com.mellarix.videoprocessor.composer.TimeFrameAdjuster;
import com.mellarix.videoprocessor.gl.filter.GlFilter;
import com.mellarix.videoprocessor.gl.renderer.FrameGrabberSurface;
import com.mellarix.videoprocessor.gl.renderer.InputParams;
import com.mellarix.videoprocessor.util.VideoProcessorUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

public class CollageVideoInput {

    private final MediaExtractor extractor;
    /**
     * Index of the first video track; every format getter reads this track, and -1 means none was
     * found.
     */
    private int trackIndex;
    /**
     * Set once end-of-stream has been queued to the decoder; seekToFirst() clears it.
     */
    private boolean allInputExtracted;
    /**
     * Set when the decoder emits end-of-stream or releaseDecoder() runs; seekToFirst() clears it.
     */
    private boolean decodingDone;

    private FrameGrabberSurface decoderSurface;
    /**
     * Number of further getNextFrame() calls that return the current frame before another frame is
     * decoded.
     */
    private int remainingFrameSteps;
    private TimeFrameAdjuster timeFrameAdjuster;
    /**
     * Most recent grabbed bitmap; it is recycled when the next frame is decoded, so callers must
     * not keep an earlier one.
     */
    private Bitmap frame;

    private MediaCodec decoder;

    /**
     * Frame rate used when the track format has no KEY_FRAME_RATE.
     */
    private float overrideFrameRateIfNotFound = 24;

    private long startTimeUs;
    private long endTimeUs;
    private float speed;
    private final boolean muted;
    private boolean hasAudio;
    private Size outputResolution;
    /**
     * Boxed so that null means "not set"; start() then fills it with the source frame rate.
     */
    private Float outputFrameRate;

    private GeneralAudioInput audioInput;

    public CollageVideoInput(Context context, Uri uri, Map<String, String> headers, boolean muted) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(context, uri, headers);
        // init() needs the extractor's source already set, and it must run before hasAudio(),
        // because checkAudio() sets that flag.
        init();
        this.muted = muted;
        if (hasAudio() && !muted) {
            audioInput = new GeneralAudioInput(context, uri, headers);
        }
    }

    public CollageVideoInput(AssetFileDescriptor af, boolean muted) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(af);
        init();
        this.muted = muted;
        if (hasAudio() && !muted) {
            audioInput = new GeneralAudioInput(af);
        }
    }

    public CollageVideoInput(MediaDataSource dataSource, boolean muted) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(dataSource);
        init();
        this.muted = muted;
        if (hasAudio() && !muted) {
            audioInput = new GeneralAudioInput(dataSource);
        }
    }

    public CollageVideoInput(FileDescriptor fd, long offset, long length, boolean muted) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(fd, offset, length);
        init();
        this.muted = muted;
        if (hasAudio() && !muted) {
            audioInput = new GeneralAudioInput(fd, offset, length);
        }
    }

    public CollageVideoInput(FileDescriptor fd, boolean muted) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(fd);
        init();
        this.muted = muted;
        if (hasAudio() && !muted) {
            audioInput = new GeneralAudioInput(fd);
        }
    }

    public CollageVideoInput(String path, Map<String, String> headers, boolean muted) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(path, headers);
        init();
        this.muted = muted;
        if (hasAudio() && !muted) {
            audioInput = new GeneralAudioInput(path, headers);
        }
    }

    public CollageVideoInput(String path, boolean muted) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(path);
        init();
        this.muted = muted;
        if (hasAudio() && !muted) {
            audioInput = new GeneralAudioInput(path);
        }
    }

    private void init() throws IOException {
        selectTrack();
        checkAudio();
        startTimeUs = 0;
        // Default trim covers the whole track; this is -1 when the format has no duration.
        endTimeUs = getDurationUs();
        speed = 1;
        // The surface gets the coded width and height with the rotation passed separately.
        decoderSurface = new FrameGrabberSurface(new Size(getWidth(), getHeight()), getRotation());
    }

    private void selectTrack() {
        trackIndex = -1;
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                trackIndex = i;
                // Stop at the first match, so the lowest-indexed video track is used.
                break;
            }
        }
        if (trackIndex < 0) {
            // The constructor throws, so no caller can release the extractor.
            extractor.release();
            throw new RuntimeException("No video track found in source");
        }

        // Only this track is selected, so readSampleData() returns video samples only; audio is
        // read by the separate GeneralAudioInput.
        extractor.selectTrack(trackIndex);
    }

    private void checkAudio() {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                hasAudio = true;
                break;
            }
        }
    }

    /**
     * Returns null on failure; the getters below catch the resulting exception and return their
     * defaults.
     */
    public MediaFormat getMediaFormat() {
        try {
            return extractor.getTrackFormat(trackIndex);
        } catch (Exception e) {
            return null;
        }
    }

    public long getDurationUs() {
        try {
            return getMediaFormat().getLong(MediaFormat.KEY_DURATION);
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * If not found or error, then {@link #overrideFrameRateIfNotFound}
     */
    public float getFrameRate() {
        try {
            return getMediaFormat().getFloat(MediaFormat.KEY_FRAME_RATE);
        } catch (Exception e) {
            // the frame rate may be stored as an integer instead
        }

        // The integer read is tried when the float read throws.
        try {
            return getMediaFormat().getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (Exception e) {
            return overrideFrameRateIfNotFound;
        }
    }

    /**
     * swapped by width and height if {@link #getRotation()} is 90 or 270
     */
    public Size getResolution() {
        int w = getWidth();
        int h = getHeight();
        // A 1920x1080 track with rotation 90 reports 1080x1920.
        if (VideoProcessorUtil.isQuarterTurn(getRotation())) {
            return new Size(h, w);
        } else {
            return new Size(w, h);
        }
    }

    private int getWidth() {
        try {
            return getMediaFormat().getInteger(MediaFormat.KEY_WIDTH);
        } catch (Exception e) {
            return -1;
        }
    }

    private int getHeight() {
        try {
            return getMediaFormat().getInteger(MediaFormat.KEY_HEIGHT);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Should be 90, 180, 270, or 0
     */
    public int getRotation() {
        try {
            return getMediaFormat().getInteger(MediaFormat.KEY_ROTATION);
        } catch (Exception e) {
            return 0;
        }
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
        // Trimmed length divided by speed: start 1_000_000, end 5_000_000, speed 2 gives 4_000_000
        // * 0.5 = 2_000_000.
        return (long) ((getEndTimeUs() - getStartTimeUs()) * (1 / getSpeed()));
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * @param startTimeUs can't be greater than EndTimeUs but can be equal to it
     */
    public void setStartTimeUs(long startTimeUs) {
        this.startTimeUs = startTimeUs;

        long duration = getDurationUs();
        // Clamped to [0, duration] only; the order against endTimeUs is checked later in start().
        if (startTimeUs < 0) {
            this.startTimeUs = 0;
        } else if (startTimeUs > duration) {
            this.startTimeUs = duration;
        }

        if (audioInput != null) {
            // The clamped value is passed on so the audio and video trims match.
            audioInput.setStartTimeUs(this.startTimeUs);
        }
    }

    /**
     * @param endTimeUs can't be less than StartTimeUs but can be equal to it
     */
    public void setEndTimeUs(long endTimeUs) {
        this.endTimeUs = endTimeUs;

        long duration = getDurationUs();
        if (endTimeUs < 0) {
            this.endTimeUs = 0;
        } else if (endTimeUs > duration) {
            this.endTimeUs = duration;
        }

        if (audioInput != null) {
            audioInput.setEndTimeUs(this.endTimeUs);
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;

        if (audioInput != null) {
            audioInput.setSpeed(speed);
        }
    }

    public void setFilter(GlFilter filter) {
        decoderSurface.setFilter(filter);
    }

    public void setInputParams(InputParams inputParams) {
        decoderSurface.setInputParams(inputParams);
    }

    /**
     * @param overrideFrameRateIfNotFound is not used if it's less or equal to 0
     */
    public void setOverrideFrameRateIfNotFound(float overrideFrameRateIfNotFound) {
        // Non-positive values are ignored, keeping the earlier value (24 by default).
        if (overrideFrameRateIfNotFound > 0) {
            this.overrideFrameRateIfNotFound = overrideFrameRateIfNotFound;
        }
    }

    /**
     * If not set, it uses the input video resolution
     */
    public void setOutputResolution(Size outputResolution) {
        this.outputResolution = outputResolution;
    }

    protected void setOutputFrameRate(float outputFrameRate) {
        this.outputFrameRate = outputFrameRate;
    }

    public GeneralAudioInput getAudioInput() {
        return audioInput;
    }

    private boolean isDecodingDone() {
        return decodingDone;
    }

    public boolean hasRemaining(){
        // True while the decoder can still give frames or the current frame still has repeats
        // left.
        return !isDecodingDone() || remainingFrameSteps>0;
    }

    public void start() throws IOException {
        // The setters clamp each bound on its own, so their order is checked here, once both are
        // set.
        if (startTimeUs > endTimeUs) {
            throw new RuntimeException("StartTimeUs(" + startTimeUs + ") must be less than or equal to EndTimeUs(" + endTimeUs + ")");
        }

        if (outputResolution==null){
            outputResolution = getResolution();
        }

        if (outputFrameRate==null){
            outputFrameRate = getFrameRate();
        }
        // The surface is set up at the output size, so grabbed bitmaps come out at that
        // resolution.
        decoderSurface.setup(outputResolution.getWidth(),outputResolution.getHeight());

        // The decoder draws into the surface rather than returning output bytes.
        decoder = ComposerUtil.getConfiguredDecoder(extractor.getTrackFormat(trackIndex), decoderSurface.getSurface());
        decoder.start();
        // seekToFirst() uses the decoder, so it can only be called after start().
        seekToFirst();
    }

    public void seekToFirst() {
        // Flushing drops queued input and output, so samples from before the seek are not shown
        // after it.
        decoder.flush();
        // A new adjuster restarts the frame-step count with the current source rate, output rate
        // and speed.
        timeFrameAdjuster = new TimeFrameAdjuster(getFrameRate(), outputFrameRate, getSpeed());
        remainingFrameSteps = 0;
        // Seeking lands on the sync frame at or before startTimeUs; frames earlier than
        // startTimeUs are decoded but not rendered.
        extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        allInputExtracted = false;
        decodingDone = false;
    }

    public Bitmap getNextFrame() {
        // A new frame is decoded only once the current one has used up its repeats.
        if (remainingFrameSteps <= 0) {
            decodeFrame();
            timeFrameAdjuster.calculateCurrentRequiredFrameSteps();
            remainingFrameSteps = timeFrameAdjuster.currentRequiredFrameSteps;
        }
        // Each call uses one step of the current frame.
        remainingFrameSteps--;

        // If decoding ended without producing a new frame, this is the previous bitmap, or null if
        // none was grabbed.
        return frame;
    }

    public Bitmap getLastDecodedFrame() {
        return frame;
    }

    private void decodeFrame() {
        boolean isDecoderFrameReady = false;
        // Feeding and draining alternate with a zero timeout, so the loop keeps polling until one
        // frame is rendered or end-of-stream is seen.
        while (!isDecoderFrameReady && !decodingDone) {
            // Extract video from file and feed to decoder.
            if (!allInputExtracted) {
                int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf;
                    // Before Lollipop, input buffers come only from the array returned by
                    // getInputBuffers().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        inputBuf = decoder.getInputBuffer(inputBufIndex);
                    } else {
                        inputBuf = decoder.getInputBuffers()[inputBufIndex];
                    }
                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    // A negative chunk size (no more samples) or a sample past endTimeUs ends the
                    // input with an empty end-of-stream buffer.
                    if (chunkSize >= 0 && extractor.getSampleTime() <= endTimeUs) {
                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, extractor.getSampleTime(), extractor.getSampleFlags());
                        extractor.advance();
                    } else {
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        allInputExtracted = true;
                    }
                }
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int result = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
            if (result >= 0) {
                // Empty buffers and frames before startTimeUs are released without drawing.
                boolean doRender = info.size != 0 && info.presentationTimeUs >= startTimeUs;
                // Rendering sends the buffer to the surface, and this must happen before
                // awaitNewImage() can receive it.
                decoder.releaseOutputBuffer(result, doRender);
                if (doRender) {
                    // draw the decoded image and grab it as a bitmap
                    decoderSurface.makeCurrent();
                    decoderSurface.awaitNewImage();
                    decoderSurface.drawImage();
                    // The old bitmap is recycled before it is replaced.
                    recycleFrame();
                    frame = decoderSurface.getFrame();
                    isDecoderFrameReady = true;
                }
                // End-of-stream is checked after rendering, so a frame carrying the flag is still
                // grabbed.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    decodingDone = true;
                }
            }
        }
    }

    private void recycleFrame() {
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
    }

    public void releaseDecoder() {
        // Marking decoding done keeps decodeFrame() from using the released decoder.
        decodingDone = true;
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        extractor.release();
    }

    public void release() {
        // The bitmap is recycled first, then the decoder and extractor, then the surface they draw
        // into.
        recycleFrame();
        releaseDecoder();
        if (decoderSurface != null) {
            decoderSurface.release();
            decoderSurface = null;
        }
    }

    /**
     * A zero timeout makes dequeue calls return at once instead of waiting.
     */
    private static final int TIMEOUT_USEC = 0;
}
