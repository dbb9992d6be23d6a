/*
 * Plays one video source in a frame, using a MediaPlayer and a TextureView that are built only
 * when play runs. The setters for source, looping, volume, mute and info listener store their
 * values in fields and pass them to the player only when one exists, so they work before or after
 * play. play creates the view and player, applies the stored settings, prepares synchronously and
 * starts. The drawing surface comes from the texture view's callback and is attached to the player
 * once both exist. stop frees the player, surface and view, then restores the default settings, so
 * they must be set again before the next play.
 */
package com.mellarix.collagemaker.others.template_memory;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

public class CustomVideoView extends FrameLayout {
    private String TAG = getClass().getName();

    private VideoTextureView videoTextureView;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnInfoListener onInfoListener;
    private Uri source;
    private boolean looping;
    private float leftVolume, rightVolume;
    private boolean muted;

    public CustomVideoView(@NonNull Context context) {
        super(context);
        initialize();
    }

    public CustomVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CustomVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Restores the defaults: no source, no looping, full volume on both channels, unmuted and no
     * info listener. Every constructor and the end of stop call it, so after stop the source has
     * to be set again.
     */
    private void initialize() {
        mediaPlayer = null;
        videoTextureView = null;

        source = null;
        looping = false;
        leftVolume = 1;
        rightVolume = 1;
        muted = false;

        onInfoListener = null;
    }

    /**
     * Same as stop: it tears everything down and restores the defaults.
     */
    public void reset() {
        stop();
    }

    /**
     * Ignored while a player exists, so the source can only change before play or after stop.
     */
    public void setSource(final Uri source) {
        if (mediaPlayer == null) {
            this.source = source;
        }
    }

    public void setSource(String source) {
        setSource(Uri.parse(source));
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        setLooping();
    }

    private void setLooping() {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    /**
     * The stored values survive muting, so setMuted(false) brings back the same levels.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        setVolume();
    }

    /**
     * Muting sends 0,0 to the player without overwriting the stored volumes.
     */
    private void setVolume() {
        if (mediaPlayer != null) {
            if (muted) {
                mediaPlayer.setVolume(0, 0);
            } else {
                mediaPlayer.setVolume(leftVolume, rightVolume);
            }
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        setVolume();
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * MediaPlayer.start continues from the current position; without a player this does nothing.
     */
    public void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void play() {
        play(0);
    }

    /**
     * Does nothing if a player already exists, so a different source or position needs stop first.
     */
    public void play(int startPosition) {
        if (mediaPlayer == null) {
            try {
                videoTextureView = new VideoTextureView(getContext());
                // Index 0 places the texture view beneath any other children of this frame.
                addView(videoTextureView, 0);

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(getContext(), source);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        // The size read is posted to the view's queue; the null check inside
                        // covers a stop that ran before the post executes.
                        if (videoTextureView != null) {
                            videoTextureView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (videoTextureView == null)
                                        return;

                                    // A TextureView stretches the video to fill its bounds, so one
                                    // axis is scaled up to restore the aspect ratio, cropping
                                    // around the center pivot. Example: a 1920x1080 video (1.778)
                                    // in a 1080x1080 view (1.0) gives 1.778, so scaleX = 1.778. A
                                    // 1080x1920 video gives 0.5625, so scaleY = 1/0.5625 = 1.778.
                                    float scaleFactor = ((float) mp.getVideoWidth() / mp.getVideoHeight()) / ((float) videoTextureView.getWidth() / videoTextureView.getHeight());
                                    if (scaleFactor >= 1) {// scaleX
                                        videoTextureView.setScaleX(scaleFactor);
                                    } else {// scaleY
                                        videoTextureView.setScaleY(1 / scaleFactor);
                                    }
                                }
                            });
                        }
                    }
                });
                // Applies the settings stored before play to the new player.
                setLooping();
                setVolume();
                setOnInfoListener();
                // prepare blocks until the player is ready; an IOException here or from
                // setDataSource goes to the catch, which tears everything down through stop.
                mediaPlayer.prepare();
                mediaPlayer.seekTo(startPosition);
                mediaPlayer.start();
                // surface is still null if the texture is not available yet;
                // onSurfaceTextureAvailable attaches it later.
                mediaPlayer.setSurface(surface);
            } catch (IOException e) {
                stop();
            }
        }
    }

    /**
     * Order: surface first, then the player, then the view, then the defaults. The player is reset
     * and released even when its stop throws.
     */
    public void stop() {
        releaseSurface();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // A player that never opened or prepared its source cannot be stopped; reset and
                // release below still free it.
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (videoTextureView != null) {
            removeView(videoTextureView);
            videoTextureView = null;
        }
        initialize();
    }

    public void seekTo(int msec) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
        }
    }

    /**
     * Without a player these getters return 0 or false, so callers can poll before play or after
     * stop.
     */
    public int getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    public boolean isMuted() {
        return muted;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        this.onInfoListener = onInfoListener;
        setOnInfoListener();
    }

    private void setOnInfoListener() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnInfoListener(onInfoListener);
        }
    }

    /**
     * Frees only the Surface wrapper; the SurfaceTexture itself is released in
     * onSurfaceTextureDestroyed.
     */
    private void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Transparent TextureView that follows its own texture lifecycle and keeps the outer surface
     * field in step with it.
     */
    private class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
        VideoTextureView(@NonNull Context context) {
            super(context);
            setOpaque(false);
            setSurfaceTextureListener(this);
        }

        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            // Frees any previous wrapper before making one for the new texture.
            releaseSurface();

            CustomVideoView.this.surface = new Surface(surface);
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(CustomVideoView.this.surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Detaches the player before the surface it draws into is freed.
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(null);
            }
            releaseSurface();

            surface.release();
            // Returning true signals that no more rendering goes into this texture.
            return true;
        }


        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    }
}
