// Replacement for the file picker library, written from its callers (CollageUtil,
// FileChooserActivity, HomeActivity, CollageActivity): lists the image and video files on shared
// storage as the Configurations in the CONFIGS extra say, newest first, in a grid of thumbnails.
// A tap ticks or unticks a file (up to the maximum), or in single-choice mode returns it at once;
// Done returns the ticked files as MEDIA_FILES with RESULT_OK; back returns RESULT_CANCELED.
package com.jaiselrahman.filepicker.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FilePickerActivity extends AppCompatActivity {
    public static final String CONFIGS = "CONFIGS";
    public static final String MEDIA_FILES = "MEDIA_FILES";
    private static final int COLUMNS = 3;
    private static final int DONE = 1;

    private Configurations configs;
    private final List<File> files = new ArrayList<>();
    /** In the order they were ticked. */
    private final List<File> ticked = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configs = getIntent().getParcelableExtra(CONFIGS);
        // This stub finds files by walking shared storage folder by folder, unlike the library,
        // which queries the MediaStore content provider, so it can list a file the media scanner
        // has not indexed yet.
        collect(Environment.getExternalStorageDirectory());
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        grid.setAdapter(adapter = new Adapter());
        setContentView(grid);
    }

    private void collect(File dir) {
        File[] children = dir.listFiles();
        if (children == null || (!configs.isIgnoreNoMedia() && new File(dir, ".nomedia").exists())) return;
        for (File file : children) {
            if (file.isDirectory()) collect(file);
            else if (isWanted(file)) files.add(file);
        }
    }

    private boolean isWanted(File file) {
        if (configs.isSkipZeroSizeFiles() && file.length() == 0) return false;
        String type = mimeType(file);
        if (type.startsWith("image/")) return configs.isShowImages();
        return type.startsWith("video/") && configs.isShowVideos() && isLongEnough(file);
    }

    private static String mimeType(File file) {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "" : type;
    }

    /** A video whose duration cannot be read is kept. */
    private boolean isLongEnough(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null || Long.parseLong(duration) >= configs.getMinimumDurationMs();
        } catch (RuntimeException e) {
            return true;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** A small bitmap of the file, or null (the cell then shows its plain background). */
    private Bitmap thumbnail(File file) {
        if (mimeType(file).startsWith("video/")) {
            return ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / cellSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private void onTap(int position) {
        File file = files.get(position);
        if (configs.isSingleChoiceMode()) {
            ticked.add(file);
            returnTicked();
            return;
        }
        if (!ticked.remove(file) && ticked.size() < configs.getMaxSelection()) ticked.add(file);
        adapter.notifyItemChanged(position);
    }

    private void returnTicked() {
        ArrayList<MediaFile> mediaFiles = new ArrayList<>();
        for (File file : ticked) mediaFiles.add(new MediaFile(file.getPath()));
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(MEDIA_FILES, mediaFiles));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, DONE, Menu.NONE, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != DONE) return super.onOptionsItemSelected(item);
        returnTicked();
        return true;
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView view = new ImageView(FilePickerActivity.this);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int border = cellSize / 24;
            view.setPadding(border, border, border, border);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(v -> onTap(holder.getBindingAdapterPosition()));
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageView view = (ImageView) holder.itemView;
            File file = files.get(position);
            boolean isTicked = ticked.contains(file);
            view.setImageBitmap(thumbnail(file));
            // A ticked file is framed and tinted blue; the others sit on dark grey.
            view.setBackgroundColor(isTicked ? Color.rgb(33, 150, 243) : Color.DKGRAY);
            view.setImageAlpha(isTicked ? 150 : 255);
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }
}
