package com.mellarix.videoprocessor.composer;

/**
 * The size, frame rate and bit rate asked of the video encoder.
 */
public class VideoOutputParams {
    public int width;
    public int height;
    public float frameRate;
    public int bitRate;

    public VideoOutputParams(int width, int height, float frameRate, int bitRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
    }
}
