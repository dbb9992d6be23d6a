package com.mellarix.library.audio_composer.input;

/**
 * One source of 16-bit PCM for AudioComposer. Its audio is trimmed to [startTimeUs, endTimeUs] of
 * its own time (an end below 0 means the end of the source), played at speed, and in a PARALLEL
 * mix it starts startOffsetUs into the output.
 */
public abstract class AudioInput {
    protected long startTimeUs;
    protected long endTimeUs = -1;
    private float speed = 1;
    private long startOffsetUs;

    public void setStartTimeUs(long startTimeUs) {
        this.startTimeUs = startTimeUs;
    }

    public void setEndTimeUs(long endTimeUs) {
        this.endTimeUs = endTimeUs;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setStartOffsetUs(long startOffsetUs) {
        this.startOffsetUs = startOffsetUs;
    }

    public long getStartOffsetUs() {
        return startOffsetUs;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * The length this input takes in the output: the trimmed length divided by speed.
     */
    public long getFinalDurationUs() {
        return (long) (((endTimeUs >= 0 ? endTimeUs : getDurationUs()) - startTimeUs) / speed);
    }

    /**
     * The untrimmed length of the source, 0 when unknown.
     */
    protected abstract long getDurationUs();

    /**
     * Opens the decoder; called once before the first read.
     */
    public abstract void prepare();

    public abstract int getSampleRate();

    public abstract int getChannelCount();

    /**
     * The next decoded samples inside the trim, channels interleaved, or null once there are none.
     */
    public abstract short[] read();

    public abstract void release();
}
