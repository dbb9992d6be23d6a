/*
 * Joins a list of video inputs end to end into one encoded video track, which a MediaMuxer writes
 * together with any audio mixed by an AudioComposer. Callers add inputs and call setUp, which
 * fixes resolution, frame rate and bit rate and prepares audio. They then call startAsync, which
 * runs process on a new thread. That thread decodes each input in turn and draws its frames
 * through GL onto the encoder's input surface, repeating or dropping frames as TimeFrameAdjuster
 * requires. It moves encoder output into the muxer with evenly spaced timestamps, starting the
 * muxer and audio mixing at the encoder's first format change, then waits for audio to finish
 * before releasing everything and reporting to the ProcessingListener.
 */
package com.mellarix.videoprocessor.composer;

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
import com.mellarix.videoprocessor.gl.renderer.EncoderSurface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoComposer implements AudioComposer.ProcessingListener {
	private static final String TAG = VideoComposer.class.getSimpleName();
	/**
	 * Zero makes dequeueOutputBuffer return at once instead of blocking, so muxEncoderOutput polls
	 * in a loop that also notices stopped.
	 */
	private static final int TIMEOUT_USEC = 0;

	private boolean processing;
	/**
	 * Written by stop on the caller's thread and read by the processing thread's loops; volatile
	 * makes the write visible there. It is never cleared once set, so setUp and startAsync reject
	 * the composer afterwards.
	 */
	private volatile boolean stopped;
	/**
	 * Taken from the flags of the last encoder buffer dequeued; the drain loop after end of input
	 * runs until it turns true.
	 */
	private boolean encoderEnded;
	private boolean started;
	private boolean loopingEnabled;
	private double progress;
	private double videoProgress;
	private long outputDurationUs;

	private VideoEncoder videoEncoder = VideoEncoder.AVC_H264;
	private List<VideoInput> videoInputList;
	private List<AudioInput> extraAudioInputList;
	private Size outputResolution;
	private float frameRate;
	private int bitRate;

	private ProcessingListener processingListener;

	private MediaMuxer muxer;
	private AudioComposer audioComposer;
	private VideoInput baseInputForParallelType;
	private int currentInputIndexForSequentialType;
	private EncoderSurface encoderSurface;
	private MediaCodec encoder;
	/**
	 * Stays -1 until the encoder reports its output format and the track is added; samples are
	 * written only after that.
	 */
	private int muxerTrackIndex = -1;
	private TimeFrameAdjuster timeFrameAdjuster;
	private Thread processingThread;

	/**
	 * Shared lock: process waits on it for audio to finish, and onEnd wakes it.
	 */
	private Object audioProcessingSyncObject;

	public VideoComposer(String outputFilePath) throws IOException {
		this(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	public VideoComposer(FileDescriptor outputFileDescriptor) throws IOException {
		this(outputFileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	/**
	 * frameRate and bitRate start at -1, which setUp treats as unset and derives from the inputs.
	 */
	private VideoComposer(FileDescriptor fd, int outputFormat) throws IOException {
		videoInputList = new ArrayList<>();
		extraAudioInputList = new ArrayList<>();
		frameRate = -1;
		bitRate = -1;
		audioProcessingSyncObject = new Object();
		videoInputTimeUs = 0;
		videoOutputTimeUs = 0;
		muxer = new MediaMuxer(fd, outputFormat);
	}

	private VideoComposer(String outputFilePath, int outputFormat) throws IOException {
		videoInputList = new ArrayList<>();
		extraAudioInputList = new ArrayList<>();
		frameRate = -1;
		bitRate = -1;
		audioProcessingSyncObject = new Object();
		videoInputTimeUs = 0;
		videoOutputTimeUs = 0;
		muxer = new MediaMuxer(outputFilePath, outputFormat);
	}

	public void setUp() throws IOException {
		// started makes a second call fail, so outputDurationUs, summed below, is counted only
		// once.
		if (started || processing || stopped)
			throw new IllegalStateException("Wrong state. VideoMixer can't start.");

		if (videoInputList.size() < 1)
			throw new UnsupportedOperationException("There should be at least one video input.");

		// determine output video resolution
		Size maxResolution = new Size(0, 0);
		for (VideoInput video : videoInputList) {
			Size resolution = video.getResolution();
			// Keeps the input with the largest pixel area, using its rotated size from
			// getResolution; a tie keeps the earlier input because the test is strictly greater.
			// Skipped when setOutputResolution was called.
			if (outputResolution == null && resolution.getWidth() * resolution.getHeight() > maxResolution.getWidth() * maxResolution.getHeight())
				maxResolution = resolution;

			// Inputs play one after another, so the output length is the sum of each input's
			// trimmed, speed-scaled duration.
			outputDurationUs += video.getFinalDurationUs();
		}
		if (outputResolution == null)
			outputResolution = maxResolution;

		// setup frame rate
		if (frameRate < 1) {
			// frameRate is still -1 from the constructor, so the output takes the highest frame
			// rate among the inputs.
			for (VideoInput video : videoInputList)
				if (video.getFrameRate() > frameRate)
					frameRate = video.getFrameRate();
		}

		// setup bit rate
		if (bitRate < 1) {
			// About 0.2 bits per pixel per frame: 1280x720 at 30 fps gives 0.2 * 30 * 921600 =
			// 5,529,600 bits per second.
			bitRate = (int) (0.2 * frameRate * outputResolution.getWidth() * outputResolution.getHeight());
		}

		// prepare params
		VideoOutputParams params = new VideoOutputParams(outputResolution.getWidth(), outputResolution.getHeight(), frameRate, bitRate);
		// The utility's result replaces all three values, so the encoder gets what it returns
		// rather than what was requested.
		params = ComposerUtil.getApplicableVideoOutputParams(params, videoEncoder);
		outputResolution = new Size(params.width, params.height);
		frameRate = params.frameRate;
		bitRate = params.bitRate;

		initAudio();

		started = true;
	}

	private void initAudio() throws IOException {
		// Each input's audio starts where its video starts in the output: with inputs of 4 s and 6
		// s final duration, the second audio gets a start offset of 4,000,000 µs.
		long startOffset = 0;
		for (VideoInput i : videoInputList) {
			if (i.getAudioInput() != null) {
				i.getAudioInput().setStartOffsetUs(startOffset);
				// add video input to audioComposer
				if (audioComposer == null)
					audioComposer = new AudioComposer(muxer);
				audioComposer.addDataSource(i.getAudioInput());
			}
			startOffset += i.getFinalDurationUs();
		}

		// Extra audio inputs get no start offset here, and PARALLEL mixing plays them alongside
		// the sequenced input audio.
		for (AudioInput i : extraAudioInputList) {
			if (audioComposer == null)
				audioComposer = new AudioComposer(muxer);
			audioComposer.addDataSource(i);
		}

		// The audio composer exists only if some input or extra list supplied audio; its mixing is
		// launched later by processAsync, once the muxer has started.
		if (audioComposer != null) {
			audioComposer.setMixingType(AudioComposer.MixingType.PARALLEL);
			audioComposer.setProcessingListener(this);
			audioComposer.start();
		}
	}

	public void startAsync() throws IOException {
		// Requires a completed setUp and fails if a run is active or stop was called; processing
		// is set before the thread starts, so a second startAsync fails.
		checkProcessState();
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
		if (!started)
			throw new IllegalStateException("VideoComposer has not stared.");
		if (processing || stopped)
			throw new IllegalStateException("Wrong state.");
	}

	private MediaFormat createOutputFormat() {
		// build output format
		MediaFormat outputFormat = MediaFormat.createVideoFormat(videoEncoder.mediaFormatMimeType, outputResolution.getWidth(), outputResolution.getHeight());
		// COLOR_FormatSurface means frames arrive through the encoder's input Surface instead of
		// byte buffers; the I-frame interval asks for a key frame every second.
		outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		outputFormat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
		outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		return outputFormat;
	}

	private void process() {
		String errorMessage = null;
		boolean error = false;

		try {

			MediaFormat outputFormat = createOutputFormat();
			// The encoder must be configured before createInputSurface, and the surface's GL
			// context must be current on this thread before any drawing, since every draw and
			// swapBuffers below runs here.
			encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
			encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			Surface encoderInputSurface = encoder.createInputSurface();
			encoderSurface = new EncoderSurface(encoderInputSurface, null);
			encoderSurface.makeCurrent();
			encoder.start();

			// handle input
			for (VideoInput video : videoInputList) {
				if (stopped)
					break;

				video.setOutputResolution(outputResolution);
				video.setUp();
				// A new adjuster for each input, since each has its own frame rate and speed
				// relative to the output frame rate.
				timeFrameAdjuster = new TimeFrameAdjuster(video.getFrameRate(), frameRate, video.getSpeed());
				while (!stopped && !video.isDecodingDone()) {
					video.decodeFrame();
					// currentRequiredFrameSteps is how many output frames this decoded frame
					// fills: zero drops it, more than one repeats it.
					timeFrameAdjuster.calculateCurrentRequiredFrameSteps();

					for (int i=0; i<timeFrameAdjuster.currentRequiredFrameSteps; i++) {
						// Repeats redraw the last decoded image instead of decoding a new one.
						if (i > 0)
							video.drawPreviousFrame();
						// The microsecond input-side clock times 1000 gives nanoseconds; the clock
						// advances one final frame time per swap.
						encoderSurface.setPresentationTime(videoInputTimeUs * 1000L);
						encoderSurface.swapBuffers();

						// Blocks until exactly one encoder output buffer is taken, pairing each
						// swapped frame with one output.
						muxEncoderOutput();
						videoInputTimeUs += timeFrameAdjuster.getFinalFrameTimeUs();
					}

					// Video progress is muxed output time over total output duration, capped at
					// 1.0.
					videoProgress = (double) videoOutputTimeUs / getOutputDurationUs();
					if (videoProgress > 1.0)
						videoProgress = 1.0;
					determineProgress();
				}

				video.release();
			}

			if (!stopped) {
				// Frames the encoder still holds come out once it is told the input has ended,
				// ahead of the buffer that carries the end-of-stream flag.
				encoder.signalEndOfInputStream();
				while (!stopped && !encoderEnded)
					muxEncoderOutput();
			}

			// Checking isProcessing and waiting under the same lock that onEnd takes means its
			// notify cannot fall between the check and the wait.
			synchronized (audioProcessingSyncObject) {
				// wait until all audio streams are processed, after that stop and release all resources
				if (audioComposer != null && audioComposer.isProcessing())
					audioProcessingSyncObject.wait();
			}

			stopAndReleaseResources();
		}
		catch (Exception e) {
			error = true;
			errorMessage = e.getMessage();
			Log.d(TAG, "process: volllaaaa");
			e.printStackTrace();
		}
		// Runs after success or failure; onFailed receives null if the exception carried no
		// message.
		processing = false;
		if (processingListener != null) {
			if (error) {
				processingListener.onFailed(errorMessage);
			} else {
				processingListener.onEnd();
			}
		}
	}

	/**
	 * videoInputTimeUs stamps frames as they are swapped and videoOutputTimeUs stamps samples as
	 * they are muxed; each advances by one final frame time per frame.
	 */
	private long videoInputTimeUs;
	private long videoOutputTimeUs;

	private void muxEncoderOutput() {
		boolean bufferTaken = false;
		while (!stopped && !bufferTaken) {
			MediaCodec.BufferInfo outBufferInfo = new MediaCodec.BufferInfo();
			int outBufferIndex = encoder.dequeueOutputBuffer(outBufferInfo, TIMEOUT_USEC);

			switch (outBufferIndex) {
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					// no output available yet
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					// Occurs once, before the first real buffer; the muxer may start only after
					// its track is added, and audio processing is launched only at this point.
					muxerTrackIndex = muxer.addTrack(encoder.getOutputFormat());
					muxer.start();

					if (audioComposer != null)
						audioComposer.processAsync();
					break;
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					// not expected for an encoder
					break;
				default:
					if (outBufferIndex < 0) {
						throw new RuntimeException("Unexpected result from decoder.dequeueOutputBuffer: " + outBufferIndex);
					} else if (outBufferIndex >= 0) {
						ByteBuffer outBuffer;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							outBuffer = encoder.getOutputBuffer(outBufferIndex);
						else
							outBuffer = encoder.getOutputBuffers()[outBufferIndex];
						// Codec config data came with the output format the track was added with, so
						// it is no sample; nor is an empty buffer that ends the stream.
						if (outBufferInfo.size != 0 && (outBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
							// The encoder's own timestamp is replaced, so muxed samples run from
							// zero spaced exactly one final frame time apart.
							outBufferInfo.presentationTimeUs = videoOutputTimeUs;

							muxer.writeSampleData(muxerTrackIndex, outBuffer, outBufferInfo);
							videoOutputTimeUs += timeFrameAdjuster.getFinalFrameTimeUs();
						}
						encoder.releaseOutputBuffer(outBufferIndex, false);
						// Checked on every dequeued buffer, including the empty one that carries
						// end of stream.
						encoderEnded = (outBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
						bufferTaken = true;
					}
					break;
			}
		}
	}

	@Override
	public void onProgress(double progress) {
		// The passed value is unused; determineProgress reads audioComposer.getProgress itself.
		determineProgress();
	}

	@Override
	public void onEnd() {
		synchronized (audioProcessingSyncObject) {
			audioProcessingSyncObject.notifyAll();
		}
	}

	/**
	 * Reached from the processing thread and from the audio composer's callback; synchronized
	 * keeps their writes to progress from interleaving. Video 0.5 and audio 0.3 give (0.5 + 0.3) /
	 * 2 = 0.4.
	 */
	private synchronized void determineProgress() {
		progress = videoProgress;
		if (audioComposer != null)
			progress = (audioComposer.getProgress() + videoProgress) / 2;

		// clamp progress to 1.0
		if (progress > 1.0)
			progress = 1.0;
		if (processingListener != null)
			processingListener.onProgress(progress);
	}

	/**
	 * Setting stopped ends the decode and drain loops. Only on LOLLIPOP and later does this
	 * wait for the processing thread to finish.
	 */
	public void stop() {
		if (audioComposer != null)
			audioComposer.stop();
		stopped = true;

		// make sure processingThread is finished, that means, stopAndReleaseResources() function has completed
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (processingThread != null) {
				try {
					// Waits for process to finish, including its release step; an interrupt ends
					// the wait early and is discarded.
					processingThread.join();
				} catch (InterruptedException e) {
				}
				processingThread = null;
			}
		}
	}

	public void release() {
		// Any resource the processing thread already released was set to null there, so this pass
		// skips it.
		stop();
		stopAndReleaseResources();
	}

	private void stopAndReleaseResources() {
		// stop and release all resources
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
		if (encoderSurface != null) {
			encoderSurface.release();
			encoderSurface = null;
		}
		RuntimeException muxerStopFailure = null;
		if (muxer != null) {
			// muxer.stop throws if the muxer never started. Exceptions are held so the remaining
			// cleanup still runs, and thrown after it unless the run was stopped.
			try { muxer.stop(); } catch (RuntimeException e) { if (!stopped) muxerStopFailure = e; }
			try { muxer.release(); } catch (Exception e) { }
			muxer = null;
		}

		// The list is emptied after release, so a later call finds no inputs.
		for (VideoInput i : videoInputList)
			i.release();
		videoInputList.clear();
		if (muxerStopFailure != null)
			throw muxerStopFailure;
	}

	/**
	 * Inputs are encoded in the order they are added.
	 */
	public void addDataSource(VideoInput videoInput) throws IOException {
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

	public int getOutputBitRate() {
		return bitRate;
	}

	public Size getOutputResolution() {
		return outputResolution;
	}

	public long getOutputDurationUs() {
		return outputDurationUs;
	}

	public void setLoopingEnabled(boolean loopingEnabled) {
		this.loopingEnabled = loopingEnabled;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public void setVideoEncoder(VideoEncoder videoEncoder) {
		this.videoEncoder = videoEncoder;
	}

	public void setOutputResolution(int width, int height) {
		// A resolution set here skips the largest-input search in setUp, though the encoder
		// utility there can still change it.
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException("Width and height must be greater than zero");
		outputResolution = new Size(width, height);
	}

	/**
	 * Stores the given list itself; it is read only by initAudio during setUp, so it must be set
	 * before setUp.
	 */
	public void setExtraAudioInputList(List<AudioInput> extraAudioInputList) {
		this.extraAudioInputList = extraAudioInputList;
	}

	public void setProcessingListener(ProcessingListener processingListener) {
		this.processingListener = processingListener;
	}

	// interfaces
	public interface ProcessingListener {
		/**
		 * Called with the combined progress, capped at 1.0, from the processing thread and,
		 * through onProgress, from the audio composer's callback.
		 */
		void onProgress(double progress);
		/**
		 * Exactly one of onFailed and onEnd is called per run, after processing has been cleared.
		 */
		void onFailed(String error);
		void onEnd();
	}
}
