/*
 * Lists saved creations for the selected category and lets the user open, share or delete them.
 * Each load cancels any running LoadMemoryList, empties the adapter, shows the loading bar and
 * scans the creations folder in the background. The result is added to the list, ads are added,
 * and the empty-state text is updated. Category selection and adapter callbacks drive reloads,
 * sharing and deletion. A DeleteTask removes files and then updates the list. A static helper
 * deletes the whole creations folder from any activity.
 */
package com.mellarix.collagemaker.others.template_memory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.others.share_page.ShareAndSaveActivity;
import com.mellarix.collagemaker.others.template_memory.RecyclerAdapter.MemoriesRecyclerAdapter;
import com.mellarix.collagemaker.others.template_memory.memory.MemoryCategory;
import com.mellarix.collagemaker.others.template_memory.memory.MemoryResolutionType;
import com.mellarix.collagemaker.util.ContextActivityExtensionsKt;
import com.mellarix.collagemaker.util.FileOperation;
import com.mellarix.collagemaker.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MemoryActivity extends TemplateMemoryBaseActivity implements MemoriesRecyclerAdapter.Listener {

    private String TAG = getClass().getName();

    private MemoriesRecyclerAdapter recyclerAdapter;

    private LoadMemoryList loadMemoryList;

    @Override
    protected void onSetup() {
        recyclerAdapter = new MemoriesRecyclerAdapter(this, this);
        recyclerAdapter.setListener(this);
        setType(TYPE_MEMORY);
        setRecyclerAdapter(recyclerAdapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadNewMemories(getCurrentCategoryId());
    }

    @Override
    protected void onCategorySelected(int position, int categoryId) {
        loadNewMemories(categoryId);
    }

    @Override
    public void onSoundChanged() {
        // Flips the shared soundOn flag, then lets the adapter apply it to its items.
        soundOn = !soundOn;
        recyclerAdapter.setSound();
    }

    /**
     * Cancels any scan in progress first, so a result for an older category cannot be added to
     * this list.
     */
    private void loadNewMemories(int categoryId) {
        stopLoading();
        recyclerAdapter.clear();
        // notifyItemRangeRemoved needs the size from before clearing, and it is skipped when the
        // list is already empty.
        int previousSize = recyclerAdapter.getItemList().size();
        if (previousSize > 0) {
            recyclerAdapter.getItemList().clear();
            recyclerAdapter.notifyItemRangeRemoved(0, previousSize);
        }

        getContentLoadingBar().setVisibility(View.VISIBLE);
        getNoContentFoundTextView().setVisibility(View.GONE);

        loadMemoryList = new LoadMemoryList(categoryId);
        loadMemoryList.execute();
    }

    /**
     * The insert range covers the whole list, including ads added by addAdsToContentList. This
     * assumes the list was empty before. The empty-state text counts only the loaded memories.
     */
    private void onNewMemoryListLoaded(List<Memory> newMemoryList, int categoryId) {
        RecyclerItemList recyclerItemList = recyclerAdapter.getItemList();
        recyclerItemList.addAll(newMemoryList);
        addAdsToContentList();
        if (recyclerItemList.size() > 0) {
            recyclerAdapter.notifyItemRangeInserted(0, recyclerItemList.size());
        }

        setNoContentFoundText(newMemoryList.size(), categoryId);
        getContentLoadingBar().setVisibility(View.GONE);
    }

    private void stopLoading() {
        if (loadMemoryList != null) {
            // cancel(false) lets doInBackground keep running until its loop checks isCancelled,
            // and onPostExecute then drops the result.
            loadMemoryList.cancel(false);
            loadMemoryList = null;
        }
    }


    @Override
    public void onMemorySelected(Memory memory) {
        openSharePage(memory.getSourceDir());
    }

    public void loadNewMemories() {
        loadNewMemories(getCurrentCategoryId());
    }

    @Override
    public void onMemoryMenuSelected(MenuItem item, final Memory memory) {
        switch (item.getItemId()) {
            case R.id.share:
                openSharePage(memory.getSourceDir());
                break;
            case R.id.delete:
                new DeleteTask(memory).execute();
                break;
            case R.id.delete_all:
                // ALL_CATEGORY_ID means all categories, so the prompt uses generic wording instead of a
                // category name.
                ContextActivityExtensionsKt.createSimpleDoubleButtonAlert(
                        MemoryActivity.this,
                        "Delete Memories",
                        "Are you sure to delete all" + (getCurrentCategoryId() == ALL_CATEGORY_ID
                                ? " of your"
                                : " " + MemoryCategory.getCategoryForId(getCurrentCategoryId()).getFullName()) + " Memories?",
                        "DELETE",
                        "NO", () -> {
                            // Deletes every memory currently in the list, which holds only the
                            // selected category or all categories.
                            new DeleteTask(true).execute();
                            return null;
                        }, () -> {
                            return null;
                        }, null, null);
                break;
        }
    }

    private void openSharePage(File dir) {
        Intent intent = new Intent(MemoryActivity.this, ShareAndSaveActivity.class);
        intent.putExtra(ShareAndSaveActivity.SOURCE_DIR_PATH_INTENT_KEY, dir.getAbsolutePath());
        intent.putExtra(ShareAndSaveActivity.OPENING_STYLE_INTENT_KEY, ShareAndSaveActivity.OPENING_STYLE_VERTICAL);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLoading();
    }

    /**
     * After confirmation, removes the whole creations folder on a plain thread. Then, on the UI
     * thread, it hides the progress bar and runs afterCompletedRunnable if that is not null.
     */
    public static void deleteAllMemories(Activity activity, Runnable afterCompletedRunnable) {
        ContextActivityExtensionsKt.createSimpleDoubleButtonAlert(
                activity,
                null,
                "Are you sure to delete all memories?",
                "DELETE",
                "NO", () -> {
                    ContextActivityExtensionsKt.showProgressBar(activity, null);
                    new Thread() {
                        @Override
                        public void run() {
                            FileOperation.deleteFileOrDirectory(FileOperation.getCreationsFolder(activity));
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ContextActivityExtensionsKt.hideProgressBar();
                                    if (afterCompletedRunnable != null) {
                                        afterCompletedRunnable.run();
                                    }
                                }
                            });
                        }
                    }.start();
                    return null;
                }, () -> {
                    return null;
                }, null, null);
    }

    /**
     * Deletes one memory or every listed one off the UI thread while a non-cancelable dialog
     * blocks input, then updates the list on the UI thread.
     */
    private class DeleteTask extends AsyncTask<Void, Integer, Boolean> {
        private Memory memory;
        private boolean removeAll;
        private ProgressDialog progressDialog;

        /**
         * The constructor stops the adapter (single delete) or clears it (delete all) before any
         * background work starts.
         */
        DeleteTask(Memory memory) {
            this.memory = memory;
            recyclerAdapter.stop();
        }

        DeleteTask(boolean removeAll) {
            this.removeAll = removeAll;
            recyclerAdapter.clear();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(MemoryActivity.this);
            progressDialog.setMessage("Deleting...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Walks the adapter list from the background thread and deletes only entries that
                // are Memory objects.
                if (removeAll) {
                    for (int i = 0; i < recyclerAdapter.getItemList().size(); i++) {
                        if (recyclerAdapter.getItemList().get(i) instanceof Memory) {
                            FileOperation.deleteFileOrDirectory(((Memory) recyclerAdapter.getItemList().get(i)).getSourceDir());
                        }
                    }
                } else if (memory != null) {
                    FileOperation.deleteFileOrDirectory(memory.getSourceDir());
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();

            if (removeAll) {
                int previousSize = recyclerAdapter.getItemList().size();
                recyclerAdapter.getItemList().clear();
                recyclerAdapter.notifyItemRangeRemoved(0, previousSize);
                setNoContentFoundText(recyclerAdapter.getItemList().size(), getCurrentCategoryId());
            } else if (memory != null) {
                // The index is taken before removal, because notifyItemRemoved needs the old
                // position.
                int index = recyclerAdapter.getItemList().indexOf(memory);

                recyclerAdapter.getItemList().remove(memory);
                recyclerAdapter.notifyItemRemoved(index);

                // Waits for the remove animation plus 350 ms before resuming playback and enabling
                // touch, so the most visible item is measured once the list has settled. Example:
                // a 120 ms remove duration gives a 470 ms delay.
                long animDuration = getRecycler().getItemAnimator().getRemoveDuration();
                setTouchEnabled(false);// prevent scrolling while removing
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playMostVisible();
                        // Only memories count: ad entries can remain after the last memory is gone.
                        int memoryCount = 0;
                        for (Object item : recyclerAdapter.getItemList())
                            if (item instanceof Memory) memoryCount++;
                        setNoContentFoundText(memoryCount, getCurrentCategoryId());
                        setTouchEnabled(true);
                    }
                }, animDuration + 350);
            }
        }
    }

    /**
     * Builds the memory list for one category off the UI thread; ALL_CATEGORY_ID takes every category.
     */
    private class LoadMemoryList extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the background thread and read in onPostExecute once the scan ends.
         */
        private List<Memory> memoryList;
        private int categoryId;

        LoadMemoryList(int categoryId) {
            this.categoryId = categoryId;
            memoryList = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // listFiles returns null if the folder cannot be listed; both checks below treat that
            // as having no memories.
            File[] memoryDirs = FileOperation.getCreationsFolder(MemoryActivity.this).listFiles();
            if (memoryDirs != null) {
                // Sorting oldest first and then reversing the array in place yields newest-first
                // order.
                Arrays.sort(memoryDirs, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return Long.compare(f1.lastModified(), f2.lastModified());// oldest first, reversed below
                    }
                });
                Collections.reverse(Arrays.asList(memoryDirs));
            }

            if (memoryDirs != null && memoryDirs.length > 0) {
                File memoryDir;
                MemoryCategory category;
                // isCancelled is checked on each step so the scan ends soon after stopLoading.
                for (int i = 0; i < memoryDirs.length && !isCancelled(); i++) {
                    memoryDir = memoryDirs[i];
                    category = Helper.getMemoryCategoryFromSavedCreation(memoryDir);
                    if (categoryId == ALL_CATEGORY_ID || categoryId == category.getId()) {
                        Memory newMemory = new Memory();
                        newMemory.setSourceDir(memoryDir);
                        newMemory.setCategoryId(category.getId());
                        newMemory.setVideo(Helper.isCreationVideo(memoryDir));

                        int duration = 0;
                        int resolutionWidth = 0;
                        boolean hasSound = false;

                        if (newMemory.isVideo()) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                            // Any failure leaves duration 0, no sound and width 0, and the memory
                            // is still listed.
                            try {
                                retriever.setDataSource(Helper.getVideoFileFromCreationDir(memoryDir).getAbsolutePath());

                                String durationFromRetriever = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                duration = durationFromRetriever == null ? 0 : Integer.parseInt(durationFromRetriever);

                                String hasSoundValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                                // The metadata reports audio as the string "yes", compared here
                                // ignoring case.
                                hasSound = hasSoundValue != null && hasSoundValue.toLowerCase().equals("yes");

                                String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                if (videoWidth != null) {
                                    resolutionWidth = Integer.parseInt(videoWidth);
                                }

                            } catch (Exception e) {
                            }
                            // Released in its own try, so a failure during release cannot drop the
                            // memory.
                            try { retriever.release(); } catch (Exception e) { }
                        } else {
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inScaled = false;
                                // inJustDecodeBounds reads only the image dimensions without
                                // allocating pixels, and inScaled false keeps the stored width
                                // unscaled.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(Helper.getPhotoFileFromCreationDir(memoryDir).getAbsolutePath(), options);

                                resolutionWidth = options.outWidth;
                            } catch (Exception e) {

                            }
                        }


                        newMemory.setDuration(duration);
                        newMemory.setHasSound(hasSound);
                        // The resolution type comes from the width alone, which is 0 when it could
                        // not be read.
                        newMemory.setResolutionTypeId(MemoryResolutionType.getTypeForSize(resolutionWidth).getId());
                        memoryList.add(newMemory);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A cancelled scan is discarded so its list is never mixed into a newer load.
            if (!isCancelled()) {
                onNewMemoryListLoaded(memoryList, categoryId);
            }
        }
    }

}
