/*
 * Builds the File paths the app uses and creates their folders on demand. Audio recordings and
 * temporary files go in the app's external cache directory, creations go under its external files
 * directory, and saved outputs go in a "Collage Maker" folder at the root of shared external
 * storage. Each folder getter calls mkdirs when the folder is missing, while the file getters only
 * build a path and never create the file. The rest are copy, move, delete and size helpers, image
 * saving, and extension and MIME type lookups based on the name alone.
 */
package com.mellarix.collagemaker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Random;

/**
 * Contains only File system operations
 */

public class FileOperation {
    //----------------- audio recording file operations --------------
    public static String getNewAudioRecordingFilePath(Context context, String extension) {
        return getNewAudioRecordingFile(context, extension).getAbsolutePath();
    }
    public static File getNewAudioRecordingFile(Context context, String extension) {
        // The extension is appended as given, so it must include its dot: ".m4a" at time 1000
        // gives "record_1000.m4a". Two calls in the same millisecond with the same extension
        // return the same path.
        return new File(getAudioRecordingDir(context), "record_" + System.currentTimeMillis() + extension);
    }
    public static File getAudioRecordingDir(Context context) {
        // getAppCacheDir returns the external cache directory, so deleteAllTempFileAndFolders also
        // removes these recordings.
        File dir = new File(getAppCacheDir(context), "Recorded Audios");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
    //----------------- end of audio recording file operations --------------
    public static File getTemporaryCreationVideoCacheFile(Context context) {
        // The name is fixed, so each call returns the same path and a new video overwrites the
        // previous one.
        return new File(getExternalCacheDir(context), "your_temp_video_memory.mp4");
    }

    /**
     * The creation folder holds fixed names (info.txt, video.mp4, image.png, thumb_image.jpeg), so
     * each folder holds one set of these files.
     */
    public static File getCreationInfoTextFile(File creationFolder) {
        return new File(creationFolder, "info.txt");
    }

    public static File getCreationVideoFile(File creationFolder) {
        return new File(creationFolder, "video.mp4");
    }

    public static File getCreationImageFile(File creationFolder) {
        return new File(creationFolder, "image.png");
    }

    public static File getCreationVideoThumbImageFile(File creationFolder) {
        return new File(creationFolder, "thumb_image.jpeg");
    }

    public static File getNewCreationFolder(Context context) {
        // Joins the millisecond time with a random int that may be negative, for example
        // "creation_1000-42", so folders made in the same millisecond still differ.
        File file = new File(getCreationsFolder(context), "creation_" + System.currentTimeMillis()+new Random().nextInt());
        if (!file.exists())
            file.mkdirs();
        return file;
    }

    public static File getCreationsFolder(Context context) {
        // Lives in the external files directory, which deleteAllTempFileAndFolders does not touch,
        // so creations outlive the cache cleanup.
        File creationsFolder = new File(getAppPersistentDir(context), "Creations");
        if (!creationsFolder.exists())
            creationsFolder.mkdirs();
        return creationsFolder;
    }
    public static long getCreationsFolderSize(Context context) {
        // Total bytes of all files under the creations folder, counted recursively.
        return getFolderOrFileSize(getCreationsFolder(context));
    }

    public static File getSelectedPhotoCacheInfoTextFile(File selectedPhotoFolder) {
        return new File(selectedPhotoFolder, "info.txt");
    }

    public static File getSelectedPhotoCacheCropInfoFile(File selectedPhotoFolder) {
        return new File(selectedPhotoFolder, "crop_info.ser");
    }

    public static File getSelectedPhotoCacheLayerInfoFile(File selectedPhotoFolder) {
        return new File(selectedPhotoFolder, "layer_info.ser");
    }

    public static File getNewSelectedPhotoCacheFolder(Context context) {
        // Unlike creation folders, the name has no random part, so two calls in the same
        // millisecond return the same folder.
        File folder = new File(getSelectedPhotosParentCacheFolder(context), "selected_photo_" + System.currentTimeMillis());
        if (!folder.exists())
            folder.mkdirs();
        return folder;
    }

    private static File getSelectedPhotosParentCacheFolder(Context context) {
        File selectedPhotosFolder = new File(getExternalCacheDir(context), "Temp_Selected_Photos");
        if (!selectedPhotosFolder.exists())
            selectedPhotosFolder.mkdirs();
        return selectedPhotosFolder;
    }

    public static File getNewCameraCachePhotoFile(Context context) {
        return new File(getCameraCacheFolder(context), "temp_camera_photo_" + System.currentTimeMillis() + ".png");
    }

    private static File getCameraCacheFolder(Context context) {
        File cameraCacheFolder = new File(getExternalCacheDir(context), "Temp_Camera");
        if (!cameraCacheFolder.exists())
            cameraCacheFolder.mkdirs();
        return cameraCacheFolder;
    }

    public static void deleteAllTempFileAndFolders(Context context){
        // Deletes the external cache directory itself along with the selected photo, camera,
        // recording and temporary files. The folder getters recreate their folders on their next
        // call.
        File parentCacheFolder = FileOperation.getExternalCacheDir(context);
        // The cache directory is null while shared storage is unavailable.
        if (parentCacheFolder != null)
            deleteFileOrDirectory(parentCacheFolder);
    }

    public static File getNewSavingVideoFile(){
        Random rand = new Random();
        // The name is random 0–99, then the time, then random 0–99. For example 7, 1000 and 42
        // give "video_7100042.mp4".
        return new File(getSavingVideoFolder(), "video_"+rand.nextInt(100)+System.currentTimeMillis()+rand.nextInt(100)+".mp4");
    }

    public static File getNewSavingImageFile(){
        Random rand = new Random();
        return new File(getSavingImageFolder(), "image_"+rand.nextInt(100)+System.currentTimeMillis()+rand.nextInt(100)+".png");
    }

    public static File getSavingVideoFolder() {
        File savingVideoFolder = new File(getSavingRootFolder(), "Videos");
        if (!savingVideoFolder.exists())
            savingVideoFolder.mkdirs();
        return savingVideoFolder;
    }

    public static File getSavingImageFolder() {
        File savingImageFolder = new File(getSavingRootFolder(), "Images");
        if (!savingImageFolder.exists())
            savingImageFolder.mkdirs();
        return savingImageFolder;
    }

    public static File getSavingRootFolder() {
        // This is shared storage from Environment.getExternalStorageDirectory, not an app-specific
        // directory. It is the parent of Videos, Images and EditedImages.
        File savingRootFolder = new File(Environment.getExternalStorageDirectory(), "Collage Maker");
        if (!savingRootFolder.exists())
            savingRootFolder.mkdirs();
        return savingRootFolder;
    }

    public static File getTempEditedPhotoFileForSharing(Context context) {
        // The fixed name means each share overwrites the previous temporary file.
        return new File(getExternalCacheDir(context), "temp_edited_photo_for_sharing.png");
    }

    public static File getNewSavingEditedImageFile() {
        Random rand = new Random();
        return new File(getSavingEditedImageFolder(), "edited_image_"+rand.nextInt(100)+System.currentTimeMillis()+rand.nextInt(100)+".png");
    }
    public static File getSavingEditedImageFolder() {
        File savingEditedImageFolder = new File(getSavingRootFolder(), "EditedImages");
        if (!savingEditedImageFolder.exists())
            savingEditedImageFolder.mkdirs();
        return savingEditedImageFolder;
    }

    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    public static File getAppCacheDir(Context context) {
        // Returns the same directory as getExternalCacheDir.
        return context.getExternalCacheDir();
    }
    public static File getAppPersistentDir(Context context) {
        // Passing null gives the root of the app's external files directory rather than a typed
        // subfolder.
        return context.getExternalFilesDir(null);
    }
    public static void copyFile(String oldLocation, String newLocation) throws IOException {
        copyFile(new File(oldLocation), new File(newLocation));
    }

    public static void copyFile(File oldLocation, File newLocation) throws IOException {
        // A missing source returns silently without an exception, and the destination is left
        // untouched.
        if (oldLocation.exists()) {
            // FileOutputStream truncates an existing destination, and transferFrom writes from
            // position 0 for src.size() bytes.
            try (FileChannel src = new FileInputStream(oldLocation).getChannel();
                 FileChannel dst = new FileOutputStream(newLocation).getChannel()) {
                if(dst != null && src != null)
                    dst.transferFrom(src, 0, src.size());
            }
        }
    }

    public static void moveFile(File oldLocation, File newLocation) throws IOException {
        // Same rules as copyFile: a missing source does nothing and the destination is
        // overwritten. The source is deleted once it is copied.
        if (oldLocation.exists()) {
            try (FileChannel src = new FileInputStream(oldLocation).getChannel();
                 FileChannel dst = new FileOutputStream(newLocation).getChannel()) {
                if(dst != null && src != null)
                    dst.transferFrom(src, 0, src.size());
            }
            // Runs only after try-with-resources has closed both channels. If the copy throws,
            // this line is skipped and the source stays.
            oldLocation.delete();
        }
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory.
     */
    public static void deleteFileOrDirectory(File fileOrDirectory){
        //if the path given is a directory
        if(fileOrDirectory.isDirectory()){
            //delete its content first
            for(File child : fileOrDirectory.listFiles()){
                deleteFileOrDirectory(child);
            }
        }
        fileOrDirectory.delete();
    }
    public static void deleteAllContentsOfDirectory(File file){
        //if the path given is not a directory return
        if(!file.isDirectory()) return;

        // Only the children are removed, and the directory itself remains.
        for(File child : file.listFiles()){
            deleteFileOrDirectory(child);
        }
    }

    /**
     * A null or missing file counts as 0. A directory's size is the sum of the files beneath it.
     */
    public static long getFolderOrFileSize(File file){
        long size = 0;
        if(file != null){
            if(file.isFile())
                size = file.length();
            else if(file.isDirectory())
                for(File f : file.listFiles())
                    size += getFolderOrFileSize(f);
        }
        return size;
    }

    /**
     * Saves the bitmap as PNG or JPEG. Does not change the file extension of its file parameter.
     *
     * @param isPNG  if isPNG == false, JPEG with jpegQuality is used
     */
    public static void saveImageToFile(Bitmap bitmap, File file, boolean isPNG, int jpegQuality) throws IOException {
        // Creates or truncates the file. The extension in its name is neither checked nor changed.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if(isPNG)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            else
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
            fos.flush();
        }
    }

    public static String getFileExtension(String fileName) {
        String extension = null;
        // The result keeps the dot: "a.b.png" gives ".png". The search runs over the whole string,
        // so "dir.x/file" gives ".x/file".
        if (fileName != null && fileName.lastIndexOf('.') != -1)
            extension = fileName.substring(fileName.lastIndexOf('.'));

        return extension;
    }


    /**
     * @param fileName file name or path of the file name
     */
    public static String stripExtensionFromFileName(String fileName) {
        if (fileName == null) return null;

        // Removes only the last extension: "archive.tar.gz" gives "archive.tar", and a name
        // without a dot is returned unchanged.
        int pos = fileName.lastIndexOf(".");
        if (pos == -1) return fileName;
        return fileName.substring(0, pos);
    }
    public static boolean isImageFile(String fileName) {
        String mimeType = getMimeType(fileName);
        // Matches on the type prefix, such as "image/png". An unknown extension yields null and so
        // false.
        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean isVideoFile(String fileName) {
        String mimeType = getMimeType(fileName);
        return mimeType != null && mimeType.startsWith("video");
    }

    public static String getMimeType(String fileName) {
        String type = null;
        // Only the name's extension is looked up, and the file's content is never read.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        if (extension != null)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return type;
    }

}
