/*
 * Lists the photo output formats, each with its file extension string.
 */
package com.mellarix.collagemaker.others.template_memory.memory;

public enum MemoryPhotoFormat {
    JPEG("jpeg");

    public final String extension;

    MemoryPhotoFormat(String extension) {
        this.extension = extension;
    }
}
