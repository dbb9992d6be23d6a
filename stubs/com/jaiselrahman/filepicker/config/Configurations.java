// Replacement for the file picker library, written from its callers (CollageUtil): what the picker
// lists and how many files may be picked. The picker lists images and videos only and takes no
// photos, so showAudios, showFiles with its suffixes, imageCapture and checkPermission (the app
// asks for storage before it starts the picker) are ignored.
package com.jaiselrahman.filepicker.config;

import android.os.Parcel;
import android.os.Parcelable;

public class Configurations implements Parcelable {
    private boolean ignoreNoMedia, showImages, showVideos, skipZeroSizeFiles, singleChoiceMode;
    private long minimumDurationMs;
    private int maxSelection;

    private Configurations() {
    }

    public boolean isIgnoreNoMedia() {
        return ignoreNoMedia;
    }

    public boolean isShowImages() {
        return showImages;
    }

    public boolean isShowVideos() {
        return showVideos;
    }

    public boolean isSkipZeroSizeFiles() {
        return skipZeroSizeFiles;
    }

    public long getMinimumDurationMs() {
        return minimumDurationMs;
    }

    public boolean isSingleChoiceMode() {
        return singleChoiceMode;
    }

    public int getMaxSelection() {
        return maxSelection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBooleanArray(new boolean[]{ignoreNoMedia, showImages, showVideos, skipZeroSizeFiles, singleChoiceMode});
        out.writeLong(minimumDurationMs);
        out.writeInt(maxSelection);
    }

    public static final Creator<Configurations> CREATOR = new Creator<Configurations>() {
        @Override
        public Configurations createFromParcel(Parcel in) {
            Configurations c = new Configurations();
            boolean[] flags = in.createBooleanArray();
            c.ignoreNoMedia = flags[0];
            c.showImages = flags[1];
            c.showVideos = flags[2];
            c.skipZeroSizeFiles = flags[3];
            c.singleChoiceMode = flags[4];
            c.minimumDurationMs = in.readLong();
            c.maxSelection = in.readInt();
            return c;
        }

        @Override
        public Configurations[] newArray(int size) {
            return new Configurations[size];
        }
    };

    public static class Builder {
        private final Configurations c = new Configurations();

        public Builder setCheckPermission(boolean checkPermission) {
            return this;
        }

        public Builder setShowAudios(boolean showAudios) {
            return this;
        }

        public Builder setShowFiles(boolean showFiles) {
            return this;
        }

        public Builder enableImageCapture(boolean imageCapture) {
            return this;
        }

        /** When false, a folder holding a .nomedia file is left out. */
        public Builder setIgnoreNoMedia(boolean ignoreNoMedia) {
            c.ignoreNoMedia = ignoreNoMedia;
            return this;
        }

        public Builder setShowImages(boolean showImages) {
            c.showImages = showImages;
            return this;
        }

        public Builder setShowVideos(boolean showVideos) {
            c.showVideos = showVideos;
            return this;
        }

        public Builder setSuffixes(String... suffixes) {
            return this;
        }

        public Builder setSkipZeroSizeFiles(boolean skipZeroSizeFiles) {
            c.skipZeroSizeFiles = skipZeroSizeFiles;
            return this;
        }

        /** A video known to be shorter than this is left out. */
        public Builder setMinimumDurationMsForAudioVideoFile(long minimumDurationMs) {
            c.minimumDurationMs = minimumDurationMs;
            return this;
        }

        public Builder setSingleChoiceMode(boolean singleChoiceMode) {
            c.singleChoiceMode = singleChoiceMode;
            return this;
        }

        public Builder setMaxSelection(int maxSelection) {
            c.maxSelection = maxSelection;
            return this;
        }

        public Configurations build() {
            return c;
        }
    }
}
