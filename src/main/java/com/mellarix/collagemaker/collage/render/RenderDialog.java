/*
 * Non-cancelable dialog that composes the collage portions into a single video, shows progress and
 * copies the result into the creation folder. startProcessing builds a CollageComposer on a worker
 * thread in setup, with one input per video portion, then runs start on the main thread to install
 * listeners and begin asynchronous composition. For every frame, the frame listener merges decoded
 * video frames with still images in portion order and draws the collage onto the composer's
 * canvas. Progress, failure and end callbacks reach the views through handler. The volatile
 * cancelledOrFailed flag, set by cancel, failure or a failed copy, keeps a run from being saved or
 * reported as a success.
 */
package com.mellarix.collagemaker.collage.render;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.CollageUtil;
import com.mellarix.collagemaker.collage.collage_portion.CollagePortion;
import com.mellarix.collagemaker.util.FileOperation;
import com.mellarix.videoprocessor.composer.VideoEncoder;
import com.mellarix.videoprocessor.composer.collage.CollageComposer;
import com.mellarix.videoprocessor.composer.collage.CollageVideoInput;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RenderDialog extends Dialog {
    private final float outputSizeScale;
    private final float layoutScale;
    private final Drawable background;
    private final VideoEncoder videoEncoder;
    private ProgressBar loadingBar;
    private CircularProgressBar progressBar;
    private TextView progressText;
    private Button cancelButton;
    /**
     * Volatile because composer callbacks and the main thread both write and read it.
     */
    private volatile boolean cancelledOrFailed;
    /**
     * Created by setup on the worker thread and set to null by stopProcessing, so every later use
     * checks for null.
     */
    private com.mellarix.videoprocessor.composer.collage.CollageComposer videoComposer;
    /**
     * Bound to the main looper; every view update and listener report from a background thread is
     * posted here.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private final List<CollagePortion> collagePortions;
    /**
     * For each portion added to the composer as a video input, its position in collagePortions, in
     * the order the inputs were added.
     */
    private List<Integer> videoPortionIndices = new ArrayList<>();
    private final File creationFolder;
    private final int videoWidth;
    private final int videoHeight;
    private final CollageComposer.RenderType renderType;
    private SuccessListener successListener;

    public RenderDialog(Context context, List<CollagePortion> collagePortions, float outputSizeScale, float layoutScale, Drawable background, File creationFolder, VideoEncoder videoEncoder, CollageComposer.RenderType renderType, int videoWidth, int videoHeight, SuccessListener successListener) {
        super(context);
        this.collagePortions = collagePortions;
        this.outputSizeScale = outputSizeScale;
        this.layoutScale = layoutScale;
        this.background = background;
        this.creationFolder = creationFolder;
        this.videoEncoder = videoEncoder;
        this.renderType = renderType;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.successListener = successListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.render_dialog_layout);
        getWindow().getAttributes().windowAnimations = R.style.custom_dialog_animation_style;

        // Back presses and outside touches cannot close it; only the cancel button or the end of a
        // run does.
        setCancelable(false);

        loadingBar = findViewById(R.id.loading_bar);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        cancelButton = findViewById(R.id.cancel_btn);

        progressText.setText("0%");
        // The listener type must return a value, so the lambda returns null after updating the
        // rounded percent text.
        progressBar.setOnProgressChangeListener(progress -> {
            progressText.setText(Math.round(progress) + "%");
            return null;
        });

        // Stopping first sets cancelledOrFailed before any end callback could save the video; the
        // caller is told only after the dialog is gone.
        cancelButton.setOnClickListener((view) -> {
            stopProcessing();

            dismiss();

            if (successListener != null) {
                successListener.onCanceled();
            }
        });

        // Runs only after the views above are bound, because showLoading uses them.
        startProcessing();
    }

    /**
     * The indeterminate bar stands in for the percentage while the composer is set up and while
     * the result is copied, and cancelling is disabled in both phases.
     */
    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        cancelButton.setEnabled(false);
        cancelButton.setTextColor(getContext().getResources().getColor(R.color.text_color_non_focused));
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        cancelButton.setEnabled(true);
        cancelButton.setTextColor(getContext().getResources().getColor(R.color.unsafe_color_dark));
    }

    private void startProcessing() {
        // Composition writes to this cache file; it reaches creationFolder only through
        // saveCreatedVideo.
        File composedFile = FileOperation.getTemporaryCreationVideoCacheFile(getContext());

        showLoading();

        // setup opens every input off the main thread; hideLoading and start are then posted back
        // to it.
        new Thread(() -> {
            try {
                setup(composedFile);

                handler.post(() -> {
                    hideLoading();

                    try {
                        start(composedFile);
                    } catch (IOException e) {
                        Log.d("Vulaaaaa....", "startProcessing 1: ");
                        e.printStackTrace();
                        failedAction(e.getMessage());
                    }
                });
            } catch (Exception ex) {
                Log.d("Vulaaaaa....", "startProcessing 2: ");
                ex.printStackTrace();
                handler.post(() -> failedAction(ex.getMessage()));
            }
        }).start();
    }

    private void setup(File composedFile) throws IOException {
        // The composed frame has the full output size, videoWidth x videoHeight.
        videoComposer = new CollageComposer(composedFile.getAbsolutePath(), new Size(videoWidth, videoHeight));

        for (CollagePortion collagePortion : collagePortions) {
            if (collagePortion.getType() == CollagePortion.Type.VIDEO) {
                // Each input is decoded at the size of its portion's image, so its frames match
                // the cell they replace.
                CollageVideoInput dataSource = new CollageVideoInput(getContext(), collagePortion.getPhotoOrVideoUri(), null, collagePortion.isMutedIfVideo());
                dataSource.setOutputResolution(new Size(collagePortion.getImage().getWidth(), collagePortion.getImage().getHeight()));

                // Trim times are kept in milliseconds and the input takes microseconds: 1500 ms
                // becomes 1500000 µs. A value of 0 or less leaves that end untrimmed.
                if (collagePortion.getStartTimeMsIfVideo() > 0) {
                    dataSource.setStartTimeUs(collagePortion.getStartTimeMsIfVideo() * 1000);
                }

                if (collagePortion.getEndTimeMsIfVideo() > 0) {
                    dataSource.setEndTimeUs(collagePortion.getEndTimeMsIfVideo() * 1000);
                }

                videoComposer.addDataSource(dataSource);
                videoPortionIndices.add(collagePortions.indexOf(collagePortion));
            }
        }

        videoComposer.setVideoEncoder(videoEncoder);
        videoComposer.setRenderType(renderType);
        // Called only after the encoder and render type are set.
        videoComposer.setUp();
    }

    private void start(File composedFile) throws IOException {
        videoComposer.setFrameRenderingListener(new CollageComposer.FrameRenderingListener() {
            @Override
            public void onNewFrame(Canvas canvas, List<Bitmap> videoFrames) {
                // Indexed by portion position, so the drawing call gets one bitmap per portion.
                Bitmap[] collageImages = new Bitmap[collagePortions.size()];

                int videoFrameIndex = 0;
                for (int i = 0; i < collagePortions.size(); i++) {
                    CollagePortion collagePortion = collagePortions.get(i);

                    if (collagePortion.getType() == CollagePortion.Type.VIDEO) {
                        // Frames come in the order the inputs were added. For portions [image,
                        // video, video], videoPortionIndices is [1, 2], so frame 0 fills slot 1
                        // and frame 1 fills slot 2.
                        collageImages[videoPortionIndices.get(videoFrameIndex)] = videoFrames.get(videoFrameIndex);

                        videoFrameIndex++;
                    } else {
                        collageImages[i] = collagePortion.getImage();
                    }
                }

                CollageUtil.drawCollagePortionsToCanvas(canvas, collagePortions, collageImages, outputSizeScale, layoutScale, background);
            }
        });

        videoComposer.setProcessingListener(new CollageComposer.ProcessingListener() {
            @Override
            public void onProgress(double progress) {
                // Progress arrives as a fraction: 0.42 sets the bar to 42, and the bar's listener
                // shows "42%".
                handler.post(() -> progressBar.setProgress((float) (progress * 100)));
            }

            @Override
            public void onFailed(String message) {
                // Set before posting, so an end callback that follows will not save the partial
                // file.
                cancelledOrFailed = true;

                handler.post(() -> failedAction(message));
            }

            @Override
            public void onEnd() {
                // Saving runs on the callback's thread, not the main thread, while the loading bar
                // is shown.
                handler.post(() -> showLoading());

                if (!cancelledOrFailed) {
                    saveCreatedVideo(composedFile);
                }

                // Posted after saveCreatedVideo returns, so a failed copy has already set
                // cancelledOrFailed and success is not reported.
                handler.post(() -> {
                    if (videoComposer != null) {
                        videoComposer.release();
                    }

                    if (!cancelledOrFailed) {
                        progressBar.setProgress(100);

                        if (successListener != null) {
                            successListener.onSuccess();
                        }
                    }

                    dismiss();
                });
            }
        });

        videoComposer.startAsync();
    }

    /**
     * Does nothing if no composer exists. Setting the flag before stopping makes a later end
     * callback skip saving, and clearing the field makes the null checks elsewhere skip a second
     * release.
     */
    public void stopProcessing() {
        if (videoComposer != null) {
            cancelledOrFailed = true;

            videoComposer.stop();
            videoComposer.release();
            videoComposer = null;
        }
    }

    private void failedAction(String message) {
        // The composer is null here if the run was already cancelled.
        if (videoComposer != null) {
            videoComposer.release();
        }

        dismiss();

        if (successListener != null) {
            successListener.onFailed(message);
        }
    }

    private void saveCreatedVideo(File composed) {
        try {
            // The folder is emptied first, so afterwards it holds only the new video.
            FileOperation.deleteAllContentsOfDirectory(creationFolder);

            File creationVideoFile = FileOperation.getCreationVideoFile(creationFolder);
            FileOperation.copyFile(composed, creationVideoFile);
        } catch (Exception ex) {
            // No video was saved, so the run ends as failed and success is not reported.
            cancelledOrFailed = true;
            handler.post(() -> failedAction(ex.getMessage()));
        }
    }

    /**
     * Receives the outcome of a run on the main thread. onFailed gets the message of the exception
     * or of the composer failure.
     */
    public interface SuccessListener {
        void onSuccess();

        void onFailed(String message);

        void onCanceled();
    }
}
