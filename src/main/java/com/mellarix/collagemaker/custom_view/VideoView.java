/*
 * Reports the playback position to a listener at a fixed interval while the video plays, and
 * tracks whether the last state change was a pause. start and resume post a repeating runnable on
 * a handler. pause and stopPlayback remove it, and the runnable stops itself once playback ends or
 * the listener is cleared.
 */
package com.mellarix.collagemaker.custom_view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;

import java.util.Map;

public class VideoView extends android.widget.VideoView {

    public interface ProgressListener{
        void onProgress(int progress);
    }

    private Handler progressHandler;
    private Runnable progressRunnable;
    /**
     * Milliseconds between position callbacks. At 30 the listener fires roughly 33 times per
     * second while playing.
     */
    private int progressListeningDelay = 30; // default 30
    private ProgressListener progressListener;

    /**
     * True while progressRunnable is queued or looping, so repeated start or resume calls don't
     * run two loops at once.
     */
    private boolean progressHandlerHasProgressRunnable = false;

    public VideoView(Context context) {
        super(context);

        setup();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup();
    }

    private void setup(){

        // Binds to the looper of the thread that builds the view, so the runnable and the listener
        // run on that thread.
        progressHandler = new Handler();

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // If playback has not begun when the first post runs, the loop ends here, and only
                // another start or resume restarts it.
                if(progressListener != null && isPlaying()){
                    progressListener.onProgress(getCurrentPosition());
                    progressHandler.postDelayed(this, progressListeningDelay);
                }else {
                    stopListeningProgress();
                }
            }
        };
    }

    /**
     * Set only by pause, and cleared by start, resume, stopPlayback and each new video source.
     */
    private boolean paused = false;

    @Override
    public void setVideoPath(String path) {
        super.setVideoPath(path);

        paused = false;
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);

        paused = false;
    }

    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        super.setVideoURI(uri, headers);

        paused = false;
    }

    @Override
    public void start() {
        super.start();

        paused = false;

        startListeningProgress();
    }

    @Override
    public void resume() {
        super.resume();

        paused = false;

        startListeningProgress();
    }

    @Override
    public void pause() {
        super.pause();

        paused = true;

        stopListeningProgress();
    }
    @Override
    public void stopPlayback() {
        super.stopPlayback();

        paused = false;

        stopListeningProgress();
    }

    public boolean isPaused() {
        return paused;
    }

    private void startListeningProgress(){
        if(!progressHandlerHasProgressRunnable){
            progressHandler.post(progressRunnable);
            progressHandlerHasProgressRunnable = true;
        }
    }

    private void stopListeningProgress(){
        progressHandler.removeCallbacks(progressRunnable);
        progressHandlerHasProgressRunnable = false;
    }

    public void setProgressListeningDelay(int progressListeningDelay) {
        this.progressListeningDelay = progressListeningDelay;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
