package com.mellarix.library.audio_composer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.mellarix.library.audio_composer.input.AudioInput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mixes the audio of several inputs into one AAC track of a muxer that the caller owns and starts.
 * start() adds the track (before the muxer starts); processAsync() decodes, trims, mixes, encodes
 * and writes on its own thread, then reports onEnd().
 */
public class AudioComposer {
    private static final String TAG = AudioComposer.class.getSimpleName();
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int BIT_RATE = 128000;
    private static final int TIMEOUT_US = 10000;
    private static final int FRAMES_PER_BLOCK = 1024;
    /**
     * The AAC sampling frequency index of each rate, as written into the AudioSpecificConfig.
     */
    private static final List<Integer> AAC_SAMPLE_RATES = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350);

    private final MediaMuxer muxer;
    private final List<Track> tracks = new ArrayList<>();
    private MixingType mixingType = MixingType.PARALLEL;
    private ProcessingListener processingListener;

    private MediaCodec encoder;
    private int muxerTrackIndex;
    private int sampleRate;
    private int channelCount;
    private long totalDurationUs;
    private long mixedFrames;
    private long queuedBytes;
    private int sequentialIndex;
    private ByteBuffer pcm;

    private Thread worker;
    private volatile boolean processing;
    private volatile boolean stopped;
    private volatile double progress;

    public AudioComposer(MediaMuxer muxer) {
        this.muxer = muxer;
    }

    public void addDataSource(AudioInput audioInput) {
        tracks.add(new Track(audioInput));
    }

    public void setMixingType(MixingType mixingType) {
        this.mixingType = mixingType;
    }

    public void setProcessingListener(ProcessingListener processingListener) {
        this.processingListener = processingListener;
    }

    /**
     * Prepares the decoders and the encoder and adds the audio track to the muxer. The output takes
     * the highest sample rate and channel count (at most 2) of the inputs.
     */
    public void start() throws IOException {
        for (Track track : tracks) {
            track.input.prepare();
            sampleRate = Math.max(sampleRate, track.input.getSampleRate());
            channelCount = Math.min(2, Math.max(channelCount, track.input.getChannelCount()));
        }
        for (Track track : tracks) {
            track.offsetFrames = track.input.getStartOffsetUs() * sampleRate / 1_000_000L;
            long durationUs = track.input.getFinalDurationUs();
            if (mixingType == MixingType.PARALLEL)
                totalDurationUs = Math.max(totalDurationUs, track.input.getStartOffsetUs() + durationUs);
            else
                totalDurationUs += durationUs;
        }
        pcm = ByteBuffer.allocate(FRAMES_PER_BLOCK * channelCount * 2).order(ByteOrder.nativeOrder());
        pcm.limit(0);

        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        // The muxer needs the track now, before the video side starts it and before the encoder
        // has had input to report its output format, so the AAC-LC AudioSpecificConfig is written
        // as csd-0 by hand: object type 2, the rate's index, the channel count.
        int rateIndex = AAC_SAMPLE_RATES.indexOf(sampleRate);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{
                (byte) (0x10 | rateIndex >> 1), (byte) ((rateIndex & 1) << 7 | channelCount << 3)}));
        muxerTrackIndex = muxer.addTrack(format);
    }

    /**
     * Called once the muxer has started.
     */
    public void processAsync() {
        processing = true;
        worker = new Thread(this::process);
        worker.start();
    }

    private void process() {
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!stopped && !outputDone) {
                if (!inputDone)
                    inputDone = feedEncoder();
                outputDone = drainEncoder(info, inputDone ? TIMEOUT_US : 0);
            }
            if (!stopped)
                progress = 1;
        } catch (Exception e) {
            Log.d(TAG, "process: " + e.getMessage());
            e.printStackTrace();
        }
        // Cleared before onEnd(): the composers check isProcessing() before they wait for it.
        processing = false;
        if (processingListener != null)
            processingListener.onEnd();
    }

    /**
     * Fills one encoder input buffer with mixed PCM; returns true once end of stream is queued.
     */
    private boolean feedEncoder() {
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0)
            return false;
        if (!pcm.hasRemaining())
            mixBlock();
        if (!pcm.hasRemaining()) {
            encoder.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        ByteBuffer buffer = encoder.getInputBuffer(index);
        buffer.clear();
        int frameBytes = channelCount * 2;
        int size = Math.min(buffer.remaining() / frameBytes * frameBytes, pcm.remaining());
        ByteBuffer part = pcm.duplicate();
        part.limit(pcm.position() + size);
        buffer.put(part);
        pcm.position(pcm.position() + size);
        encoder.queueInputBuffer(index, 0, size, presentationTimeUs(), 0);
        queuedBytes += size;
        return false;
    }

    private long presentationTimeUs() {
        return queuedBytes / (channelCount * 2) * 1_000_000L / sampleRate;
    }

    /**
     * Writes at most one encoded buffer to the muxer; returns true at the end of stream.
     */
    private boolean drainEncoder(MediaCodec.BufferInfo info, int timeoutUs) {
        int index = encoder.dequeueOutputBuffer(info, timeoutUs);
        if (index < 0)
            return false;
        if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            ByteBuffer data = encoder.getOutputBuffer(index);
            // The video thread writes into the same muxer.
            synchronized (muxer) {
                muxer.writeSampleData(muxerTrackIndex, data, info);
            }
        }
        encoder.releaseOutputBuffer(index, false);
        return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    /**
     * Mixes up to FRAMES_PER_BLOCK output frames into pcm, clipping the sums to 16 bits. Leaves
     * pcm empty when every input has ended.
     */
    private void mixBlock() {
        pcm.clear();
        int[] frame = new int[channelCount];
        for (int i = 0; i < FRAMES_PER_BLOCK && !stopped; i++) {
            Arrays.fill(frame, 0);
            if (!mixFrame(frame))
                break;
            for (int value : frame)
                pcm.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
            mixedFrames++;
        }
        pcm.flip();

        if (totalDurationUs > 0)
            progress = Math.min(1, mixedFrames * 1_000_000.0 / sampleRate / totalDurationUs);
        if (processingListener != null)
            processingListener.onProgress(progress);
    }

    /**
     * PARALLEL: every input from its start offset on. SEQUENTIAL: one input after another, in the
     * order they were added. Returns false when no input has audio left.
     */
    private boolean mixFrame(int[] frame) {
        if (mixingType == MixingType.SEQUENTIAL) {
            while (sequentialIndex < tracks.size() && !tracks.get(sequentialIndex).addFrame(frame))
                sequentialIndex++;
            return sequentialIndex < tracks.size();
        }
        boolean remaining = false;
        for (Track track : tracks) {
            if (!track.ended)
                remaining |= mixedFrames < track.offsetFrames || track.addFrame(frame);
        }
        return remaining;
    }

    public boolean isProcessing() {
        return processing;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * Ends the worker and waits for it; it still reports onEnd().
     */
    public void stop() {
        stopped = true;
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Frees the codecs and extractors; the muxer belongs to the caller.
     */
    public void release() {
        stop();
        for (Track track : tracks)
            track.input.release();
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

    /**
     * Reads one input at the output rate: each output frame advances the read position by
     * speed * input rate / output rate input frames (nearest sample), mono is copied to both
     * channels.
     */
    private class Track {
        final AudioInput input;
        long offsetFrames;
        boolean ended;
        short[] chunk;
        int chunkChannels;
        double position;
        double step;

        Track(AudioInput input) {
            this.input = input;
        }

        boolean addFrame(int[] frame) {
            while (!ended && (chunk == null || (int) position * chunkChannels >= chunk.length)) {
                if (chunk != null)
                    position -= chunk.length / chunkChannels;
                chunk = input.read();
                ended = chunk == null;
                chunkChannels = input.getChannelCount();
                step = input.getSpeed() * input.getSampleRate() / sampleRate;
            }
            if (ended)
                return false;
            int base = (int) position * chunkChannels;
            for (int c = 0; c < frame.length; c++)
                frame[c] += chunk[base + Math.min(c, chunkChannels - 1)];
            position += step;
            return true;
        }
    }

    public enum MixingType {PARALLEL, SEQUENTIAL}

    public interface ProcessingListener {
        void onProgress(double progress);

        void onEnd();
    }
}
