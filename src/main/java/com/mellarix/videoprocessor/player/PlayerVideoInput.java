package com.mellarix.videoprocessor.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Size;

import com.mellarix.videoprocessor.gl.renderer.RenderSurface;
import com.mellarix.videoprocessor.util.VideoProcessorUtil;

/**
 * A video played into its own RenderSurface. It reports onPrepared only once that surface exists,
 * so it can be added to a PlayerView; the player is attached when the GL thread creates the
 * surface's Surface.
 */
public class PlayerVideoInput extends PlayerAudioVideoBaseInput {

    private final Context context;
    private final Uri uri;
    private RenderSurface renderSurface;
    private Size videoResolution;

    public PlayerVideoInput(Context context, Uri uri, String name, PreparationListener preparationListener) {
        super(context, uri, preparationListener);
        this.context = context;
        this.uri = uri;
    }

    @Override
    protected void onMediaPlayerPrepared() {
        int width, height, rotation;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rotation = rotationText == null ? 0 : Integer.parseInt(rotationText);
        } catch (RuntimeException e) {
            preparationListener.onFailed(this);
            return;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }

        videoResolution = VideoProcessorUtil.getResolutionForRotation(width, height, rotation);
        renderSurface = new RenderSurface(new Size(width, height), rotation);
        renderSurface.setSurfaceCreationListener(mediaPlayer::setSurface);

        super.onMediaPlayerPrepared();
    }

    public RenderSurface getRenderSurface() {
        return renderSurface;
    }

    /**
     * The size as shown, with the stream's rotation applied.
     */
    public Size getVideoResolution() {
        return videoResolution;
    }

    public void setRenderingEnabled(boolean renderingEnabled) {
        renderSurface.setRenderingEnabled(renderingEnabled);
    }

    public void setMuted(boolean muted) {
        float volume = muted ? 0f : 1f;
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Also frees the RenderSurface's Surface, texture and frame thread, which the Renderer never
     * releases.
     */
    @Override
    public void stopAndRelease() {
        super.stopAndRelease();
        if (renderSurface != null) {
            renderSurface.release();
        }
    }
}
