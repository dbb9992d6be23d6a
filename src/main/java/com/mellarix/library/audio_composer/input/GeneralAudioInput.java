/*
 * Decodes the first audio track of a media source into 16-bit PCM chunks for the composer. Each
 * constructor sets the extractor's source, then init() picks the track and reads its rate and
 * channel count. prepare() must start the decoder before read() is called. read() feeds extractor
 * samples to the decoder and pulls decoded buffers until one survives trim(), which clips to the
 * trim window by counting decoded frames; release() frees the decoder and the extractor.
 */
package com.mellarix.library.audio_composer.input;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.mellarix.library.audio_composer.util.ComposerUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

/**
 * Decodes the first audio track of a media source. Time is counted from the PCM the decoder
 * produces (frames / sample rate), not from the extractor's timestamps, so the trim holds wherever
 * those are missing.
 */
public class GeneralAudioInput extends AudioInput {
    /**
     * Each dequeue waits at most 10 ms, so read() goes round its loop rather than blocking long on
     * one buffer.
     */
    private static final int TIMEOUT_US = 10000;

    private final MediaExtractor extractor = new MediaExtractor();
    private MediaFormat format;
    private MediaCodec decoder;
    private int sampleRate;
    private int channelCount;
    /**
     * Frames of every decoded chunk so far, including those trim() drops. This is the clock that
     * trim compares against.
     */
    private long decodedFrames;
    private boolean inputDone;
    /**
     * Set at end of stream or once the trim end is reached; after that read() returns null at
     * once.
     */
    private boolean outputDone;

    public GeneralAudioInput(String path) throws IOException {
        extractor.setDataSource(path);
        init();
    }

    public GeneralAudioInput(String path, Map<String, String> headers) throws IOException {
        extractor.setDataSource(path, headers);
        init();
    }

    public GeneralAudioInput(AssetFileDescriptor assetFd) throws IOException {
        extractor.setDataSource(assetFd);
        init();
    }

    public GeneralAudioInput(FileDescriptor fd) throws IOException {
        extractor.setDataSource(fd);
        init();
    }

    public GeneralAudioInput(FileDescriptor fd, long offset, long length) throws IOException {
        extractor.setDataSource(fd, offset, length);
        init();
    }

    public GeneralAudioInput(MediaDataSource dataSource) throws IOException {
        extractor.setDataSource(dataSource);
        init();
    }

    public GeneralAudioInput(Context context, Uri uri, Map<String, String> headers) throws IOException {
        extractor.setDataSource(context, uri, headers);
        init();
    }

    private void init() {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            // Only the first track whose MIME type starts with audio/ is selected, so
            // readSampleData returns samples of that track alone.
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                format = trackFormat;
                break;
            }
        }
        if (format == null) {
            throw new RuntimeException("No audio track found in source");
        }
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Override
    protected long getDurationUs() {
        return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
    }

    @Override
    public void prepare() {
        // decoder stays null until this runs. read() needs it, and release() skips it when it is
        // null.
        decoder = ComposerUtil.getConfiguredDecoder(format);
        decoder.start();
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public short[] read() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Each pass queues at most one input buffer and takes at most one output buffer, repeating
        // until a chunk with samples inside the trim is ready.
        while (!outputDone) {
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                    if (size < 0) {
                        // An empty buffer flagged as end of stream tells the decoder to flush.
                        // outputDone waits for that flag to come back on an output buffer.
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A decoder may report another rate or channel count than the container (HE-AAC).
                MediaFormat outputFormat = decoder.getOutputFormat();
                if (outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                    sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                if (outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                    channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else if (index >= 0) {
                ByteBuffer data = decoder.getOutputBuffer(index);
                data.limit(info.offset + info.size);
                data.position(info.offset);
                short[] samples = new short[info.size / 2];
                data.order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
                // The buffer is released only after the samples are copied out, since the decoder
                // reuses it.
                decoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
                samples = trim(samples);
                // A chunk left empty by trim is not returned, and the loop goes on decoding.
                if (samples.length > 0) {
                    return samples;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the part of a decoded chunk inside [startTimeUs, endTimeUs], counting frames from the
     * start of the source. Example: at 8000 Hz a start of 500,000 us drops the first 4000 frames.
     */
    private short[] trim(short[] samples) {
        long first = decodedFrames;
        decodedFrames += samples.length / channelCount;
        // Example: a 1024-frame chunk with first 3500 and a start frame of 4000 gives from 4000
        // and to 4524, so it keeps frames 500 to 1023 of the chunk.
        long from = Math.max(first, startTimeUs * sampleRate / 1_000_000L);
        long to = decodedFrames;
        if (endTimeUs >= 0) {
            long endFrame = endTimeUs * sampleRate / 1_000_000L;
            if (decodedFrames >= endFrame) {
                // Reaching the end frame stops decoding even when the source has more. A chunk
                // from 7800 to 8824 with an end frame of 8000 keeps 200 frames.
                outputDone = true;
                to = endFrame;
            }
        }
        if (from >= to) {
            return new short[0];
        }
        return Arrays.copyOfRange(samples, (int) (from - first) * channelCount, (int) (to - first) * channelCount);
    }

    @Override
    public void release() {
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        extractor.release();
    }
}
