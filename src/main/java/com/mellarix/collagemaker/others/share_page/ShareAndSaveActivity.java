/*
 * Shows a finished creation from a folder passed in the intent and lets the user share or save it.
 * onCreate reads the opening style, which picks the enter and exit animations and how the top bar
 * behaves, and reads the folder path. It then scans the folder to decide between video and photo,
 * and sets up either a plain image or a looping video with a thumbnail, seek bar and tap-to-pause.
 * ShareAndSaveHelper builds the buttons with this activity as their listener, and onClick
 * dispatches on each button's tag. Fields shared by the lifecycle and player callbacks carry the
 * playback position and the user's pause choice.
 */
package com.mellarix.collagemaker.others.share_page;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ImageViewCompat;

import com.mellarix.collagemaker.BaseActivity;
import com.mellarix.collagemaker.R;
import com.mellarix.photo.photo_edit.Genaral.TopNavBar;
import com.mellarix.collagemaker.custom_view.VideoView;
import com.mellarix.collagemaker.others.HomeActivity;
import com.mellarix.collagemaker.others.template_memory.memory.MemoryCategory;
import com.mellarix.collagemaker.util.ContextActivityExtensionsKt;
import com.mellarix.collagemaker.util.FileOperation;
import com.mellarix.collagemaker.util.Helper;
import com.mellarix.collagemaker.util.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * Acts as the click listener for every share button, dispatching on the button tag, and as the
 * seek bar listener for scrubbing the video.
 */
public class ShareAndSaveActivity extends BaseActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private final String TAG = getClass().getName();
    /**
     * Matched in onRequestPermissionsResult so that a storage grant resumes the save that
     * triggered the request.
     */
    private final int STORAGE_PERMISSION_REQUEST_CODE = 101;
    /**
     * The caller must put the creation folder path under this key, because onCreate builds a File
     * from it without a fallback.
     */
    public static final String SOURCE_DIR_PATH_INTENT_KEY = "source_dir_path";
    public static final String OPENING_STYLE_INTENT_KEY = "opening_style";
    /**
     * Values for OPENING_STYLE_INTENT_KEY; when the extra is absent the field default, vertical,
     * is kept.
     */
    public static final int OPENING_STYLE_HORIZONTAL = 0;
    public static final int OPENING_STYLE_VERTICAL = 1;
    TopNavBar topNavBar;
    ImageView imageView;
    ViewGroup videoContentsContainer;
    VideoView videoView;
    ImageView videoThumbImageView;
    ImageView videoPlayImage;
    SeekBar videoSeekBar;
    View timeTextViewsContainer;
    TextView currentVideoTimeTextView;
    TextView videoDurationTextView;
    Context context;
    /**
     * Only the first video file and the first image file found in this folder are used.
     */
    private File sourceCreationFolder;
    private boolean isContentVideo;
    private MemoryCategory memoryCategory;
    private int openingStyle = OPENING_STYLE_VERTICAL;
    /**
     * These stay empty until determineWhetherContentVideoOrPhoto fills them, and getSourcePath
     * chooses between them by isContentVideo.
     */
    String videoSourcePath = "";
    String videoThumbImagePath = "";
    String imageSourcePath = "";
    /**
     * Once true, later save taps skip the copy and only repeat the success toast, so repeated taps
     * do not create duplicate gallery files.
     */
    private boolean saved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_and_share);
        context = this;

        if (getIntent() != null) {
            // Passing the current value as the default keeps vertical when the extra is missing.
            openingStyle = getIntent().getIntExtra(OPENING_STYLE_INTENT_KEY, openingStyle);
        }
        // Horizontal slides in and vertical presents from below; finish plays the matching reverse
        // pair.
        if (openingStyle == OPENING_STYLE_HORIZONTAL) {
            overridePendingTransition(R.anim.activity_anim_slide_dst_enter, R.anim.activity_anim_slide_src_exit);
        }else {
            overridePendingTransition(R.anim.activity_anim_present_dst_enter, R.anim.activity_anim_present_src_exit);
        }
        sourceCreationFolder = new File(getIntent().getStringExtra(SOURCE_DIR_PATH_INTENT_KEY));
        memoryCategory = Helper.getMemoryCategoryFromSavedCreation(sourceCreationFolder);
        // This must run before the view setup below, because isContentVideo and the paths decide
        // which views are shown and what is loaded.
        determineWhetherContentVideoOrPhoto(sourceCreationFolder);

        topNavBar = new TopNavBar(findViewById(R.id.top_bar));
        topNavBar.topNavBar.setBackgroundColor(getResources().getColor(R.color.tool_bar_color));
        ImageViewCompat.setImageTintList(topNavBar.backButtonImage, ColorStateList.valueOf(getResources().getColor(R.color.text_color_secondary)));
        topNavBar.titleText.setTextColor(getResources().getColor(R.color.text_color_secondary));
        topNavBar.titleText.setText("Share");
        // In horizontal style, back returns to the previous screen and the right button goes Home.
        // In vertical style, back is hidden and Done just closes.
        if (openingStyle == OPENING_STYLE_HORIZONTAL) {
            topNavBar.nextButtonText.setText("Home");
            topNavBar.backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    finish();
                }
            });
        }else {
            topNavBar.nextButtonText.setText("Done");
            topNavBar.backButton.setVisibility(View.GONE);
        }

        topNavBar.nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (openingStyle == OPENING_STYLE_HORIZONTAL) {
                    Intent intent = new Intent(context, HomeActivity.class);
                    // These flags clear the whole existing task, so HomeActivity becomes its only
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }else {
                    finish();
                }
            }
        });


        videoContentsContainer = findViewById(R.id.video_view_container);
        videoView = findViewById(R.id.video_view);
        videoThumbImageView = findViewById(R.id.video_thumb_image);
        videoPlayImage = findViewById(R.id.video_play_image);
        videoSeekBar = findViewById(R.id.video_seek_bar);
        timeTextViewsContainer = findViewById(R.id.time_text_views_container);
        currentVideoTimeTextView = findViewById(R.id.current_video_time_text);
        videoDurationTextView = findViewById(R.id.video_duration_text);

        // The play icon appears only after the user taps the video to pause it.
        videoPlayImage.setVisibility(View.GONE);

        videoSeekBar.setOnSeekBarChangeListener(this);

        imageView = findViewById(R.id.image_view);
        RequestOptions options;
        if (isContentVideo) {
            imageView.setVisibility(View.GONE);

            options = new RequestOptions();
            // Glide decodes a frame of the video file as a thumbnail that covers the view until
            // rendering starts. Both caches are skipped, so the file is read fresh on every load.
            Glide.with(videoThumbImageView)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .load(videoSourcePath)
                    .apply(options)
                    .into(videoThumbImageView);

            videoView.setVideoPath(videoSourcePath);
        }else {
            // Photo mode hides all the video controls and leaves only the image view.
            videoContentsContainer.setVisibility(View.GONE);
            videoSeekBar.setVisibility(View.GONE);
            timeTextViewsContainer.setVisibility(View.GONE);
            options = new RequestOptions();
            Glide.with(imageView)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .load(imageSourcePath)
                    .apply(options)
                    .into(imageView);
        }

        // Each time the video is prepared, it restores the position saved in onPause and honours
        // userPausedVideo. It then sizes the seek bar to the duration, so progress values share
        // units with seekTo.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mp.setLooping(true);
                videoView.seekTo(videoPosition);
                if (userPausedVideo) {
                    videoView.pause();
                }else {
                    videoView.start();
                }

                // Clearing the gate in onProgressChanged and setting it here lets only one seek be
                // in flight at a time.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
                {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer)
                    {
                        videoSeekCompleted = true;
                    }
                });

                videoSeekBar.setMax(videoView.getDuration());
                videoDurationTextView.setText(Utility.stringForDuration(videoView.getDuration()));
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener()
        {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra)
            {
                // The thumbnail is hidden only once real frames render, so the view is never left
                // blank in between.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                {
                    videoThumbImageView.setVisibility(View.GONE);
                }
                // Returning false leaves the info event unhandled for other handlers.
                return false;
            }
        });
        videoView.setProgressListener(new VideoView.ProgressListener()
        {
            @Override
            public void onProgress(int position)
            {
                // Setting progress here calls onProgressChanged with fromUser false, which only
                // refreshes the time text and never seeks.
                videoSeekBar.setProgress(position);
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Toggles on ACTION_UP only. Returning true consumes the whole gesture, so the
                // matching UP event keeps arriving.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (userPausedVideo) {
                        videoView.start();
                        videoPlayImage.setVisibility(View.GONE);
                        userPausedVideo = false;
                    }else {
                        videoView.pause();
                        videoPlayImage.setVisibility(View.VISIBLE);
                        userPausedVideo = true;
                    }
                }
                return true;
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                ContextActivityExtensionsKt.createSimpleSingleButtonAlert(context,
                        null,
                        "Sorry, problem occurred while playing this video. You can save the video and try with another video player",
                        "OK",
                        () -> null);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // its completion listener.
                return true;
            }
        });

        // Each generated button is tagged with its Button id, which onClick reads back.
        ShareAndSaveHelper.setShareAndSaveButtons(findViewById(R.id.share_buttons_holder), this.isContentVideo, memoryCategory,
                this);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Playback pauses while the thumb is dragged, and onStopTrackingTouch resumes it.
        videoView.pause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags seek, and only after the previous seek finished and when the jump is at
        // least 100 from the current position. For example, progress 5200 against position 5050
        // differs by 150, so it seeks and closes the gate until onSeekComplete. Progress 5100
        // differs by 50 and is ignored.
        if (fromUser && videoSeekCompleted) {
            if (Math.abs(progress - videoView.getCurrentPosition()) >= 100) {
                videoSeekCompleted = false;
                videoView.seekTo(progress);
            }
        }
        // The time text follows every progress change, whether it came from a drag or from
        // playback.
        currentVideoTimeTextView.setText(Utility.stringForDuration(progress));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // A video the user paused by tapping stays paused after scrubbing.
        if (!userPausedVideo) {
            videoView.start();
        }
    }


    /**
     * videoPosition is saved in onPause and applied in onPrepared. videoSeekCompleted gates new
     * seeks. userPausedVideo records the tap toggle, so lifecycle resumes do not override it.
     */
    int videoPosition = 0;
    boolean videoSeekCompleted = true;
    boolean userPausedVideo = false;

    @Override
    protected void onPause()
    {
        if (isContentVideo) {
            videoView.pause();
            // The position is read after pausing, so onPrepared can return to this exact point.
            videoPosition = videoView.getCurrentPosition();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        if (isContentVideo) {
            // Restarts only a pause caused by the lifecycle, not one the user chose.
            if (videoView.isPaused() && !userPausedVideo) {
                videoView.start();
            }
        }
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (isContentVideo) {
            // stopPlayback ends the player, and the thumbnail is shown again to cover the view
            // until a new rendering start hides it.
            videoView.stopPlayback();
            videoThumbImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Every view using this listener must carry an Integer tag holding a Button id.
        int btnId = (int)view.getTag();
        if (btnId == Button.FACEBOOK.getId()) {
            ShareAndSaveHelper.shareToFacebook(this, this.isContentVideo, getSourcePath());
        }else if (btnId == Button.INSTAGRAM.getId()) {
            // Sends a targeted share intent to Instagram's package, or shows "App not found" if it
            // is not installed.
            ShareAndSaveHelper.shareToOtherApps(this, isContentVideo, getSourcePath(), "com.instagram.android");
        }else if (btnId == Button.SAVE.getId()) {
            // Without permission, the save is deferred to onRequestPermissionsResult, which calls
            // save on a grant.
            if (!Utility.isStoragePermissionGranted(this)) {
                Utility.requestForStoragePermission(this, STORAGE_PERMISSION_REQUEST_CODE);
            }else {
                save();
            }
        }else if (btnId == Button.MORE_SHARE.getId()) {
            ClipboardManager myClipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            // The "#" plus app name hashtag is placed on the clipboard before the chooser opens,
            // so the user can paste it in the target app.
            ClipData myClip = ClipData.newPlainText("app_name_hashtag", "#" + Utility.getAppName(this));
            myClipboard.setPrimaryClip(myClip);
            Toast.makeText(ShareAndSaveActivity.this, "Hashtag copied to clipboard", Toast.LENGTH_SHORT)
                    .show();
            ShareAndSaveHelper.shareToOtherApps(this, this.isContentVideo, getSourcePath(), null);
        }
    }


    private void save()
    {
        // The progress bar is shown on the UI thread, the copy runs on a worker thread, and the
        // result is posted back with runOnUiThread.
        ContextActivityExtensionsKt.showProgressBar(this, "Saving...");
        new Thread(() -> {
            // Skips the copy when an earlier save succeeded.
            if (!saved) {
                saved = ShareAndSaveHelper.saveFile(this, isContentVideo, getSourcePath());
            }
            runOnUiThread(() -> {
                ContextActivityExtensionsKt.hideProgressBar();
                if (saved) {
                    Toast.makeText(context, "Saved to Gallery", Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(context, "Problem occurred while saving", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Returns an empty string when the folder held no file of the needed kind.
     */
    private String getSourcePath()
    {
        if (isContentVideo) {
            return videoSourcePath;
        }
        return imageSourcePath;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // Uses the permissions array from the result to decide between saving and explaining
            // the denial.
            if (Utility.arePermissionsGranted(this, permissions)) {
                save();
            }else {
                // When no rationale should be shown, asking again shows no dialog, so the user is
                // sent to the app settings instead. Otherwise a short toast is enough.
                if (!Utility.shouldShowRequestPermissionRationale(this, permissions)) {
                    ContextActivityExtensionsKt.createSimpleDoubleButtonAlert(this, null, "You must allow storage permission" + " from Settings", getString(R.string.permission_allow_from_settings_button_text), getString(R.string.permission_cancel_button_text), () -> {
                        ContextActivityExtensionsKt.openAppSettings(this);
                        return null;
                    }, () -> null, null, null);
                }else {
                    Toast.makeText(this, "You must allow storage permission", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void finish()
    {
        // Setting the transition after super.finish plays the reverse of the pair used in
        // onCreate.
        super.finish();
        if (openingStyle == OPENING_STYLE_HORIZONTAL) {
            overridePendingTransition(R.anim.activity_anim_slide_src_enter, R.anim.activity_anim_slide_dst_exit);
        }else {
            overridePendingTransition(R.anim.activity_anim_present_src_enter, R.anim.activity_anim_present_dst_exit);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Routing back through finish makes the exit animation apply.
        finish();
    }

    /**
     * The first pass takes the first video in listFiles order. The second pass takes the first
     * image, which becomes the video thumbnail path or the photo source. A null listing, such as a
     * missing folder, leaves photo mode with empty paths.
     */
    private void determineWhetherContentVideoOrPhoto(File creationFolder)
    {
        File[] files = creationFolder.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            if (FileOperation.isVideoFile(files[i].getAbsolutePath())) {
                isContentVideo = true;
                videoSourcePath = files[i].getAbsolutePath();
                break;
            }
        }
        for (int i = 0; i < files.length; i++) {
            String imagePath = files[i].getAbsolutePath();
            if (FileOperation.isImageFile(imagePath)) {
                if (isContentVideo) {
                    videoThumbImagePath = imagePath;
                }else {
                    imageSourcePath = imagePath;
                }
                break;
            }
        }
    }
}
