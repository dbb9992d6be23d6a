/*
 * Lists the video output formats, each with its file extension string.
 */
package com.mellarix.collagemaker.others.template_memory.memory;

public enum MemoryVideoFormat {
    MP4("mp4");

    public final String extension;

    MemoryVideoFormat(String extension) {
        this.extension = extension;
    }
}
