/*
 * Wraps one MediaPlayer: the constructor starts asynchronous preparation, and the prepared or
 * failed result reaches the PreparationListener on the main thread. Preparation also sets the end
 * time to the whole duration. play() starts the player and a self-reposting main-thread loop that
 * reports the position within the start–end range. Once the player passes the end time or
 * completes, the loop pauses the input and tells the EndListener. The range setters move the
 * position back to the start when it falls outside, and stopAndRelease stops the loop before
 * releasing the player.
 */
package com.mellarix.videoprocessor.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * One media file played by a MediaPlayer inside a trim range. Start and end times are media
 * milliseconds; the "InStartEndRange" positions count from the start time. Every callback arrives
 * on the main thread, after the constructor has returned.
 */
public abstract class PlayerAudioVideoBaseInput {

    /**
     * Polling period of progressRunnable, so progress reports and the stop at the end time can lag
     * the player by up to about this long.
     */
    private static final long PROGRESS_INTERVAL_MS = 30;

    protected final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final PreparationListener preparationListener;

    /**
     * Separates errors during preparation, which go to onFailed, from later ones; durationMs and
     * endTimeMs stay 0 until the prepared callback fills them.
     */
    private boolean prepared;
    private boolean playing;
    private long durationMs;
    private long startTimeMs;
    private long endTimeMs;

    private ProgressListener progressListener;
    private EndListener endListener;

    /**
     * While playing, reports the position and stops the input once it reaches the end time.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked before reporting, so reaching the end sends no last progress call and does
            // not repost, which ends the loop; e.g. end 5000 and position 5010 stops here.
            if (mediaPlayer.getCurrentPosition() >= endTimeMs) {
                onReachedEnd();
                return;
            }
            if (progressListener != null) {
                progressListener.onProgress(PlayerAudioVideoBaseInput.this, getCurrentPositionInStartEndRange());
            }
            // Reposting keeps the loop alive until pause, stopAndRelease or the end check removes
            // or skips it.
            mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    protected PlayerAudioVideoBaseInput(Context context, Uri uri, PreparationListener preparationListener) {
        this.preparationListener = preparationListener;

        // Overwrites any end time set before preparation with the full duration.
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            durationMs = mp.getDuration();
            endTimeMs = durationMs;
            onMediaPlayerPrepared();
        });
        mediaPlayer.setOnCompletionListener(mp -> onReachedEnd());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Returning false after preparation makes MediaPlayer call its completion listener,
            // which leads to onReachedEnd.
            if (!prepared) {
                preparationListener.onFailed(this);
                return true;
            }
            return false;
        });

        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Posted rather than called, so a synchronous failure also reaches the listener only
            // after the constructor has returned.
            mainHandler.post(() -> preparationListener.onFailed(this));
        }
    }

    /**
     * Runs on the main thread once the player is prepared; the input reports onPrepared from here.
     */
    protected void onMediaPlayerPrepared() {
        preparationListener.onPrepared(this);
    }

    private void onReachedEnd() {
        // Pausing first stops the loop and the player before the listener runs.
        pause();
        if (endListener != null) {
            endListener.onEnd(this);
        }
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setEndListener(EndListener endListener) {
        this.endListener = endListener;
    }

    public void play() {
        mediaPlayer.start();
        playing = true;
        // Removing any pending run first keeps repeated play() calls from starting a second loop.
        mainHandler.removeCallbacks(progressRunnable);
        mainHandler.post(progressRunnable);
    }

    public void pause() {
        mainHandler.removeCallbacks(progressRunnable);
        // Only a player that was started and is still playing is paused; the flag is cleared
        // either way.
        if (playing && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playing = false;
    }

    public void seekTo(long positionMs) {
        // From API 26 the seek lands on the closest frame; before that, the int overload may land
        // on a nearby sync frame, and the cast cuts values beyond int range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    public void seekToInStartEndRange(long positionMs) {
        // The position counts from the start time; e.g. start 2000 and position 500 seeks to 2500.
        seekTo(startTimeMs + positionMs);
    }

    /**
     * A new range that leaves the current position outside it moves the position to the start.
     */
    public void setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;
        keepPositionInRange();
    }

    public void setEndTimeMs(long endTimeMs) {
        this.endTimeMs = endTimeMs;
        keepPositionInRange();
    }

    private void keepPositionInRange() {
        long position = mediaPlayer.getCurrentPosition();
        // The bounds themselves count as inside; e.g. a range of 1000–4000 with the player at 500
        // seeks to 1000.
        if (position < startTimeMs || position > endTimeMs) {
            seekTo(startTimeMs);
        }
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public long getEndTimeMs() {
        return endTimeMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getDurationMsForStartEndRange() {
        // Not clamped, so an end before the start gives a negative length.
        return endTimeMs - startTimeMs;
    }

    public long getCurrentPositionInStartEndRange() {
        // Clamped to 0..range length; e.g. start 1000, end 4000: player at 4200 gives 3000, player
        // at 500 gives 0.
        long position = Math.min(mediaPlayer.getCurrentPosition(), endTimeMs);
        return Math.max(position - startTimeMs, 0);
    }

    /**
     * Nothing changes the playback speed, so it stays normal.
     */
    public float getSpeed() {
        return 1f;
    }

    public void stopAndRelease() {
        // The loop is removed before release so no later run reads the released player.
        mainHandler.removeCallbacks(progressRunnable);
        playing = false;
        mediaPlayer.release();
    }

    public interface ProgressListener {
        void onProgress(PlayerAudioVideoBaseInput input, long positionInStartEndRangeMs);
    }

    public interface EndListener {
        void onEnd(PlayerAudioVideoBaseInput input);
    }

    public interface PreparationListener {
        void onPrepared(PlayerAudioVideoBaseInput input);

        void onFailed(PlayerAudioVideoBaseInput input);
    }
}
