/*
 * Combines several video inputs into one encoded video file written with MediaMuxer, and mixes any
 * audio from the inputs and extra audio sources into the same muxer through an AudioComposer.
 * Callers construct it, add inputs and set options, call setUp to fix duration, frame rate and bit
 * rate and start the audio, then call startAsync, which runs process on a new thread. Each loop
 * pass gathers one Bitmap per input, lets the FrameRenderingListener draw them on a canvas locked
 * on the encoder's input surface, and moves one encoded buffer to the muxer with a computed
 * timestamp. Progress averages video and audio progress, and the processing thread waits for the
 * audio side to end before releasing the shared muxer.
 */
package com.mellarix.videoprocessor.composer.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.mellarix.library.audio_composer.AudioComposer;
import com.mellarix.library.audio_composer.input.AudioInput;
import com.mellarix.videoprocessor.composer.ComposerUtil;
import com.mellarix.videoprocessor.composer.VideoEncoder;
import com.mellarix.videoprocessor.composer.VideoInput;
import com.mellarix.videoprocessor.composer.VideoOutputParams;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with the AudioComposer, so audio progress arrives through onProgress and the
 * end of audio mixing through onEnd.
 */
public class CollageComposer implements AudioComposer.ProcessingListener {
    private static final String TAG = "CollageComposer";
    private static final int TIMEOUT_USEC = 0;

    /**
     * Stays -1 until the encoder reports its output format in muxEncoderOutput, which adds the
     * track and starts the muxer.
     */
    private int muxerTrackIndex = -1;

    private ProcessingListener processingListener;

    private boolean loopingEnabled;
    private RenderType renderType = RenderType.PARALLEL;
    private boolean processing;

    private Size outputResolution;
    private VideoEncoder videoEncoder = VideoEncoder.AVC_H264;

    /**
     * Values below 1 mean "derive in setUp": frameRate becomes the highest input frame rate, and
     * bitRate comes from the output size and frame rate.
     */
    private float frameRate = -1f;
    private int bitRate = -1;
    private List<CollageVideoInput> videoInputList = new ArrayList<>();
    private int currentInputIndexForSequentialType;
    private VideoInput baseInputForParallelType;
    private double progress;
    private MediaMuxer muxer;
    private MediaCodec encoder;
    private Surface inputSurface;
    private List<AudioInput> extraAudioInputList = new ArrayList<>();

    private AudioComposer audioComposer;

    private FrameRenderingListener frameRenderingListener;

    /**
     * stopped is volatile because stop sets it from the caller's thread while process and
     * muxEncoderOutput poll it on the processing thread.
     */
    private Thread processingThread;
    private final Object audioProcessingSyncObject = new Object();
    private long outputDurationUs;
    private double videoProgress;
    private boolean started;
    private volatile boolean stopped;
    private boolean encoderEnded;
    /**
     * Advances by one frame duration for each muxed sample and supplies both the sample timestamps
     * and the video progress.
     */
    private long videoOutputTimeUs = 0;

    /**
     * Creating the MediaMuxer opens the destination right away, so a bad path fails here with an
     * IOException rather than during processing.
     */
    private CollageComposer(String destination, Size outputResolution, int outputFormat) throws IOException {
        muxer = new MediaMuxer(destination, outputFormat);
        this.outputResolution = outputResolution;
    }

    private CollageComposer(FileDescriptor fileDescriptor, Size outputResolution, int outputFormat) throws IOException {
        muxer = new MediaMuxer(fileDescriptor, outputFormat);
        this.outputResolution = outputResolution;
    }

    /**
     * Public constructors always produce an MPEG-4 container.
     */
    public CollageComposer(String destination, Size outputResolution) throws IOException {
        this(destination, outputResolution, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public CollageComposer(FileDescriptor fileDescriptor, Size outputResolution) throws IOException {
        this(fileDescriptor, outputResolution, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Initiates all objects needed before starting processing.
     *
     * @throws IOException
     */
    public void setUp() throws IOException {
        // setUp works only once, and never after stop, because stop sets stopped permanently.
        if (started || processing || stopped) {
            throw new IllegalStateException("Wrong state. VideoMixer can't start.");
        }

        // Inputs must be added with addDataSource before setUp, which reads the list here and to
        // set each input's frame rate.
        if (videoInputList.size() < 1) {
            throw new UnsupportedOperationException("There should be at least one video input.");
        }

        outputDurationUs = 0;

        // PARALLEL output lasts as long as the longest input and SEQUENTIAL as long as all inputs
        // together: inputs of 10 s and 4 s give 10 s and 14 s.
        for (CollageVideoInput videoInput : videoInputList) {
            if (renderType == RenderType.PARALLEL) {
                if (videoInput.getFinalDurationUs() > outputDurationUs) {
                    outputDurationUs = videoInput.getFinalDurationUs();
                }
            } else if (renderType == RenderType.SEQUENTIAL) {
                outputDurationUs += videoInput.getFinalDurationUs();
            }
        }

        if (frameRate < 1) {
            for (CollageVideoInput videoInput : videoInputList) {
                if (videoInput.getFrameRate() > frameRate) {
                    frameRate = videoInput.getFrameRate();
                }
            }
        }

        if (bitRate < 1) {
            // For example, 30 fps at 1280x720 gives 0.2 * 30 * 921600 = 5,529,600 bits per second.
            bitRate = (int) (0.2 * frameRate * outputResolution.getWidth() * outputResolution.getHeight());
        }

        VideoOutputParams applicableParams;

        applicableParams = new VideoOutputParams(
                outputResolution.getWidth(),
                outputResolution.getHeight(),
                frameRate,
                bitRate
        );

        // The returned values replace the requested ones, so after setUp the resolution, frame
        // rate and bit rate are whatever ComposerUtil chose for the selected encoder.
        applicableParams = ComposerUtil.getApplicableVideoOutputParams(applicableParams, videoEncoder);

        outputResolution = new Size(applicableParams.width, applicableParams.height);
        frameRate = applicableParams.frameRate;
        bitRate = applicableParams.bitRate;

        for (CollageVideoInput videoInput : videoInputList) {
            videoInput.setOutputFrameRate(frameRate);
        }

        initAudio();

        started = true;
    }

    /**
     * One AudioComposer is created only if at least one video input has audio or an extra audio
     * input exists, and it writes into the same muxer; its processAsync is held back until
     * muxEncoderOutput has started the muxer.
     */
    private void initAudio() throws IOException {
        for (CollageVideoInput videoInput : videoInputList) {
            if (videoInput.getAudioInput() != null) {
                if (audioComposer == null) {
                    audioComposer = new AudioComposer(muxer);
                }
                audioComposer.addDataSource(videoInput.getAudioInput());
            }
        }

        for (AudioInput audioInput : extraAudioInputList) {
            if (audioComposer == null) {
                audioComposer = new AudioComposer(muxer);
            }

            audioComposer.addDataSource(audioInput);
        }

        if (audioComposer != null) {
            AudioComposer.MixingType audioMixingType;

            // The audio mixing type follows the video render type, so audio plays together in
            // PARALLEL and one source after another in SEQUENTIAL.
            if (renderType == RenderType.PARALLEL) {
                audioMixingType = AudioComposer.MixingType.PARALLEL;
            } else { // sequential
                audioMixingType = AudioComposer.MixingType.SEQUENTIAL;
            }

            audioComposer.setMixingType(audioMixingType);
            audioComposer.setProcessingListener(this);
            audioComposer.start();
        }
    }

    /**
     * Starts processing to combine videos into one collage. Process runs on its own thread.
     *
     * @throws IOException
     */
    public void startAsync() throws IOException {
        checkProcessState();

        // processing is set before the thread starts, so a second startAsync call fails in
        // checkProcessState at once.
        processing = true;
        processingThread = new Thread() {
            @Override
            public void run() {
                process();
            }
        };
        processingThread.start();
    }

    private void checkProcessState() {
        if (!started) {
            throw new IllegalStateException("VideoComposer has not stared.");
        } else if (processing || stopped) {
            throw new IllegalStateException("Wrong state.");
        }
    }


    private MediaFormat createOutputFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(videoEncoder.mediaFormatMimeType, outputResolution.getWidth(), outputResolution.getHeight());
        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        // An I-frame interval of 1 asks the encoder for a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }

    /**
     * Starts processing. It should be called on a separate thread.
     */
    private void process() {
        boolean isError = false;
        String errorMessage = null;
        try {
            MediaFormat outputFormat = createOutputFormat();
            // Create a MediaCodec encoder, and configure it with our format.  Get a Surface
            // we can use for input.
            encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            inputSurface = encoder.createInputSurface();
            encoder.start();

            // Used only by the lockCanvas call on releases before Android M.
            Rect mixingArea = new Rect(0, 0, outputResolution.getWidth(), outputResolution.getHeight());
            List<Bitmap> videoFramesForMixing = new ArrayList<>();

            for (CollageVideoInput videoInput : videoInputList) {
                videoInput.start();
            }

            if (renderType == RenderType.SEQUENTIAL) {
                // get first frame of all videos because in sequential mode there is only one video running time.
                for (CollageVideoInput videoInput : videoInputList) {
                    videoInput.getNextFrame();
                }
            }

            // In SEQUENTIAL mode this holds the one input that advances; the loop below moves it
            // forward as each input runs out.
            CollageVideoInput sequentialInput = videoInputList.get(0);
            sequentialInput.seekToFirst();

            boolean allInputsDone = false;

            while (!stopped && !allInputsDone) {
                videoFramesForMixing.clear();

                // Each pass asks every input for its next frame, and the loop ends only when no
                // input reports remaining frames; an input that has run out has its decoder
                // released, yet it is still asked for a frame on later passes while others
                // continue.
                if (renderType == RenderType.PARALLEL) {
                    boolean done = true;

                    for (CollageVideoInput videoInput : videoInputList) {
                        if (stopped)
                            break;

                        videoFramesForMixing.add(videoInput.getNextFrame());
                        if (videoInput.hasRemaining()) {
                            done = false;
                        } else {
                            videoInput.releaseDecoder();
                        }
                    }

                    allInputsDone = done;

                } else if (renderType == RenderType.SEQUENTIAL) {
                    // The list keeps one bitmap per input in insertion order: the current input
                    // contributes a new frame and the others their last decoded frame. When input
                    // 0 of three runs out, input 1 becomes current within the same pass, so it
                    // already contributes a new frame here; when input 2, the last, runs out, the
                    // loop ends.
                    for (CollageVideoInput videoInput : videoInputList) {
                        if (stopped)
                            break;

                        if (videoInput == sequentialInput) {
                            videoFramesForMixing.add(videoInput.getNextFrame());
                            if (!videoInput.hasRemaining()) { // no frame remaining for this video
                                int index = videoInputList.indexOf(videoInput);
                                if (index == videoInputList.size() - 1) {  // no remaining video
                                    allInputsDone = true;
                                } else { // there are remaining videos
                                    sequentialInput = videoInputList.get(index + 1);
                                    sequentialInput.seekToFirst();
                                }
                            }

                        } else { // not the current input frame
                            videoFramesForMixing.add(videoInput.getLastDecodedFrame());
                        }
                    }
                }
                // One canvas is posted per pass and muxEncoderOutput then takes exactly one output
                // buffer; without a FrameRenderingListener the canvas is posted with nothing drawn
                // on it.
                if (!stopped) {
                    Canvas canvas;
                    // lock a canvas on the encoder input surface
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        canvas = inputSurface.lockHardwareCanvas();
                    } else {
                        canvas = inputSurface.lockCanvas(mixingArea);
                    }

                    // call received listener and write to bitmap the new frame
                    if (!stopped && frameRenderingListener != null) {
                        frameRenderingListener.onNewFrame(canvas, videoFramesForMixing);
                    }

                    inputSurface.unlockCanvasAndPost(canvas);

                    //send to encoder
                    muxEncoderOutput();

                }
                if (!stopped) {
                    // For example, 5,000,000 µs written of a 10,000,000 µs output gives 0.5; the
                    // cap keeps it at 1 because the last frames can run past the computed
                    // duration.
                    videoProgress = (double) videoOutputTimeUs / outputDurationUs;

                    if (videoProgress > 1) {
                        videoProgress = 1;
                    }

                    determineProgress();
                }
            }

            if (!stopped) {
                // Frames the encoder still holds come out once it is told the input has ended,
                // ahead of the buffer that carries the end-of-stream flag.
                encoder.signalEndOfInputStream();
                // Keeps taking buffers until one carries the end-of-stream flag, which
                // muxEncoderOutput stores in encoderEnded.
                while (!stopped && !encoderEnded) {
                    muxEncoderOutput();
                }
            }

            for (CollageVideoInput videoInput : videoInputList) {
                videoInput.release();
            }

            // The muxer is shared with the audio composer, so it is not stopped until onEnd
            // notifies this lock; checking isProcessing under the same lock keeps an end that came
            // earlier from being waited for.
            synchronized (audioProcessingSyncObject) {
                if (audioComposer != null && audioComposer.isProcessing()) {
                    audioProcessingSyncObject.wait();
                }
            }

            // A muxer stop failure thrown from here is caught below and reported through onFailed.
            stopAndReleaseResources();

        } catch (Exception e) {
            errorMessage = e.getMessage();
            isError = true;
            Log.d(TAG, "process: error: " + e.getMessage());
            e.printStackTrace();
        }

        // Cleared before the listener is called, so isProcessing already returns false inside
        // onEnd or onFailed.
        processing = false;

        if (processingListener != null) {
            if (isError) {
                processingListener.onFailed(errorMessage);
            } else {
                processingListener.onEnd();
            }
        }
    }

    /**
     * Each call returns after one output buffer, or when stopped, and before that handles any
     * format change, which is where the muxer starts.
     */
    private void muxEncoderOutput() {
        // Get output from the encoder and send to Muxer
        boolean muxed = false;
        // With TIMEOUT_USEC at 0, dequeue returns at once, and this loop spins until exactly one
        // output buffer is taken per rendered frame, or until stop.
        while (!stopped && !muxed) {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Should happen before receiving buffers, and should only happen once.
                // The MediaFormat contains the csd-0 and csd-1 keys, which we'll need
                // for MediaMuxer.
                MediaFormat newFormat = encoder.getOutputFormat();
                // The muxer must have its video track before start, and audio processing begins
                // only after the muxer is running.
                muxerTrackIndex = muxer.addTrack(newFormat);
                muxer.start();
                if (audioComposer != null) {
                    audioComposer.processAsync();
                }
            } else if (encoderStatus < 0) {
                throw new RuntimeException(
                        "Unexpected result from decoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encodedData;

                // getOutputBuffer is available from Lollipop; older releases index the array
                // returned by getOutputBuffers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    encodedData = encoder.getOutputBuffer(encoderStatus);
                } else {
                    encodedData = encoder.getOutputBuffers()[encoderStatus];
                }

                // Codec config data came with the output format the track was added with, so it is
                // no sample; nor is an empty buffer that ends the stream.
                if (bufferInfo.size != 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // Encoder timestamps are replaced with an even frame clock; at 30 fps each
                    // step is (1/30) * 1E06 = 33,333 µs after the cast drops the fraction, and at
                    // 25 fps it is 40,000 µs.
                    bufferInfo.presentationTimeUs = videoOutputTimeUs;

                    muxer.writeSampleData(muxerTrackIndex, encodedData, bufferInfo);

                    videoOutputTimeUs += (long) ((1.0 / frameRate) * 1E06);
                }

                encoder.releaseOutputBuffer(encoderStatus, false);
                // Read from every buffer taken, so the drain loop in process ends on the buffer
                // that carries the end-of-stream flag.
                encoderEnded = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                muxed = true;
            }
        }
    }

    @Override
    public void onProgress(double progress) {
        determineProgress();
    }

    @Override
    public void onEnd() {
        synchronized (audioProcessingSyncObject) {
            audioProcessingSyncObject.notifyAll();
        }
    }

    /**
     * Synchronized because both the processing loop and AudioComposer callbacks call it; with
     * audio present it averages, so video 0.6 and audio 0.4 give 0.5.
     */
    private synchronized void determineProgress() {
        progress = videoProgress;

        if (audioComposer != null) {
            progress = (audioComposer.getProgress() + videoProgress) / 2;
        }

        if (progress > 1) {
            progress = 1;
        }

        if (processingListener != null) {
            processingListener.onProgress(progress);
        }
    }


    /**
     * Breaks the processing loop and waits for the processing thread to finish.
     */
    public void stop() {
        // The audio composer is stopped before the flag is set; the processing thread is joined
        // only on Lollipop and later, so on older releases stop returns without waiting for it,
        // and an interrupted join is ignored.
        if (audioComposer != null) {
            audioComposer.stop();
        }
        stopped = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                }

                processingThread = null;
            }
        }
    }

    /**
     * If process already finished, its own release has set the fields to null, so this pass skips
     * them and only releases the inputs still in the list.
     */
    public void release() {
        stop();
        stopAndReleaseResources();
    }

    private void stopAndReleaseResources() {
        if (audioComposer != null) {
            audioComposer.stop();
            audioComposer.release();
            audioComposer = null;
        }

        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        // Keeps a muxer stop failure only when processing was not stopped, so an early stop ends
        // without an exception.
        RuntimeException muxerStopFailure = null;
        if (muxer != null) {
            try {
                // MediaMuxer.stop throws if the muxer was never started or got no samples, which
                // happens when processing ends early; after a run that was not stopped, the file is
                // unfinished and the failure is thrown once the rest is released.
                muxer.stop();
            } catch (RuntimeException e) {
                if (!stopped) {
                    muxerStopFailure = e;
                }
            }
            // Errors from release are ignored so the video inputs are still released below.
            try {
                muxer.release();
            } catch (Exception ignored) {
            }

            muxer = null;
        }

        for (CollageVideoInput videoInput : videoInputList) {
            videoInput.release();
        }

        // Emptying the list means a later call to release finds no inputs to release again.
        videoInputList.clear();
        if (muxerStopFailure != null) {
            throw muxerStopFailure;
        }
    }

    /**
     * Inputs are rendered and passed to FrameRenderingListener in the order they are added.
     */
    public void addDataSource(CollageVideoInput videoInput) {
        videoInputList.add(videoInput);
    }

    public boolean isLoopingEnabled() {
        return loopingEnabled;
    }

    public boolean isProcessing() {
        return processing;
    }

    public double getProgress() {
        return progress;
    }

    public void setLoopingEnabled(boolean loopingEnabled) {
        this.loopingEnabled = loopingEnabled;
    }

    public long getOutputDurationUs() {
        return outputDurationUs;
    }

    public void setVideoEncoder(VideoEncoder videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    public void setRenderType(RenderType renderType) {
        this.renderType = renderType;
    }

    /**
     * Read only in initAudio during setUp, so it must be set before setUp to be mixed.
     */
    public void setExtraAudioInputList(List<AudioInput> extraAudioInputList) {
        this.extraAudioInputList = extraAudioInputList;
    }

    public void setProcessingListener(ProcessingListener processingListener) {
        this.processingListener = processingListener;
    }

    public void setFrameRenderingListener(FrameRenderingListener frameRenderingListener) {
        this.frameRenderingListener = frameRenderingListener;
    }

    /**
     * PARALLEL plays all inputs at once and lasts as long as the longest; SEQUENTIAL plays them
     * one after another and lasts their summed length.
     */
    public enum RenderType {SEQUENTIAL, PARALLEL}

    /**
     * onEnd and onFailed come from the processing thread; onProgress can also come through
     * AudioComposer callbacks.
     */
    public interface ProcessingListener {
        void onProgress(double progress);

        void onEnd();

        void onFailed(String message);
    }

    /**
     * Called on the processing thread with the canvas locked on the encoder surface; drawing must
     * be done before returning, since the canvas is posted right after.
     */
    public interface FrameRenderingListener {
        void onNewFrame(Canvas canvas, List<Bitmap> videoFramesForMixing);
    }
}
