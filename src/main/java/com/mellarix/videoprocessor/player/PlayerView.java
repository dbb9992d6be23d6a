/*
 * Lays out a GL preview view and plays a list of video inputs back to back as one timeline, with a
 * separate list of audio inputs laid end to end on that same timeline. Only the current video
 * input has rendering enabled, and frame callbacks from its render surface ask the GL view to
 * redraw. Seeks turn a timeline position into an input index plus a local offset by summing each
 * input's start-end range duration, and seekAudio then lines the audio up with the resulting video
 * position. Methods that change inputs or position record whether playback was on, pause
 * everything, do their work and resume only if it was on. While one input is made the only active
 * one, positions and durations refer to that input alone, and adding, removing or swapping video
 * inputs throws.
 */
package com.mellarix.videoprocessor.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mellarix.videoprocessor.gl.renderer.RenderSurface;
import com.mellarix.videoprocessor.gl.renderer.Renderer;
import com.mellarix.videoprocessor.player.chooser.EConfigChooser;
import com.mellarix.videoprocessor.player.contextfactory.EContextFactory;
import com.mellarix.videoprocessor.util.VideoProcessorUtil;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself on every added input so per-input frame, progress and end callbacks are turned
 * into redraws and whole-timeline events for its own listeners.
 */
public class PlayerView extends FrameLayout
        implements VideoListener,
        RenderSurface.FrameListener,
        PlayerAudioVideoBaseInput.ProgressListener,
        PlayerAudioVideoBaseInput.EndListener {
    private static final String TAG = PlayerView.class.getSimpleName();

    private Renderer renderer;
    private GLSurfaceView glSurfaceView;

    private List<PlayerVideoInput> videoInputList = new ArrayList<>();
    private List<PlayerAudioInput> audioInputList = new ArrayList<>();

    /**
     * Passed to VideoProcessorUtil.getAspectFitSize to size the GL view inside this layout.
     */
    private float ratio = 1f;
    /**
     * Index into videoInputList of the input that renders and plays; changeCurrentInput ignores
     * out-of-range values.
     */
    private int currentInputIndex = 0;
    // used when only one of the video inputs needs to be previewed
    private int activeOnlyInputIndex = -1;
    /**
     * Index into audioInputList of the audio input that plays with the video; reset to 0 when the
     * list becomes empty.
     */
    private int currentAudioInputIndex = 0;

    /**
     * Reflects only play/pause/stopAndRelease calls, not the inputs' own state, so callers read it
     * before pausing to know whether to resume.
     */
    private boolean playing;

    private ProgressListener progressListener;
    private EndListener endListener;
    private CurrentInputChangeListener currentInputChangeListener;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        glSurfaceView = new GLSurfaceView(context);
        glSurfaceView.setEGLContextFactory(new EContextFactory());
        glSurfaceView.setEGLConfigChooser(new EConfigChooser());
        // Asks the view to keep the EGL context when paused, so GL resources held by the renderer
        // need not be recreated on resume.
        glSurfaceView.setPreserveEGLContextOnPause(true);
        addView(glSurfaceView);

        renderer = new Renderer();
        // GLSurfaceView requires the context factory and config chooser to be set before
        // setRenderer, so this order must be kept.
        glSurfaceView.setRenderer(renderer);

        // Width and height are still zero inside the constructor, so sizing is posted to run after
        // the first layout; onSizeChanged repeats it later.
        post(this::setSurfaceViewSizeAndPosition);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        setSurfaceViewSizeAndPosition();
    }

    /**
     * Centres the aspect-fitted GL view in this layout: for a 1080x1920 container and a fitted
     * size of 1080x1080, x = 540 - 540 = 0 and y = 960 - 540 = 420.
     */
    private void setSurfaceViewSizeAndPosition() {
        int containerWidth = getWidth();
        int containerHeight = getHeight();

        final int[] sizes = VideoProcessorUtil.getAspectFitSize(containerWidth, containerHeight, getRatio());

        final float x = containerWidth / 2f - sizes[0] / 2f;
        final float y = containerHeight / 2f - sizes[1] / 2f;

        // Mutates the params created by addView in the constructor; requestLayout below applies
        // the new size.
        glSurfaceView.getLayoutParams().width = sizes[0];
        glSurfaceView.getLayoutParams().height = sizes[1];

        glSurfaceView.setX(x);
        glSurfaceView.setY(y);

        glSurfaceView.requestLayout();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Called for each new frame from an input's SurfaceTexture, so the GL view redraws when
        // video frames arrive.
        glSurfaceView.requestRender();
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setEndListener(EndListener endListener) {
        this.endListener = endListener;
    }

    public void setCurrentInputChangeListener(CurrentInputChangeListener currentInputChangeListener) {
        this.currentInputChangeListener = currentInputChangeListener;
    }

    public void requestRender() {
        glSurfaceView.requestRender();
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;

        setSurfaceViewSizeAndPosition();
    }

    public List<PlayerVideoInput> getVideoInputList() {
        return videoInputList;
    }

    public List<PlayerAudioInput> getAudioInputList() {
        return audioInputList;
    }

    public float getRatio() {
        return ratio;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getCurrentInputIndex() {
        return currentInputIndex;
    }

    /**
     * Only the first input added starts with rendering on, matching currentInputIndex's initial 0;
     * later inputs stay hidden until changeCurrentInput selects them.
     */
    public void addVideoInput(PlayerVideoInput playerVideoInput) {
        if (activeOnlyInputIndex >= 0) {
            throw new RuntimeException("Inputs can't be added when only one video input is active");
        }

        renderer.addRenderSurface(playerVideoInput.getRenderSurface());
        playerVideoInput.getRenderSurface().setFrameListener(this);

        playerVideoInput.setProgressListener(this);
        playerVideoInput.setEndListener(this);

        if (videoInputList.size() == 0) {
            playerVideoInput.setRenderingEnabled(true);
        } else {
            playerVideoInput.setRenderingEnabled(false);
        }

        videoInputList.add(playerVideoInput);
    }

    public void removeVideoInput(int index) {
        removeVideoInput(videoInputList.get(index));
    }

    /**
     * Pauses before detaching the render surface and releasing the input, then calls
     * changeCurrentInput to clamp the index and re-enable rendering on whichever input now holds
     * it.
     */
    public void removeVideoInput(PlayerVideoInput playerVideoInput) {
        if (activeOnlyInputIndex >= 0) {
            throw new RuntimeException("Inputs can't be removed when only one video input is active");
        }

        boolean wasPlaying = isPlaying();
        pause();

        renderer.removeRenderSurface(playerVideoInput.getRenderSurface());
        playerVideoInput.getRenderSurface().setFrameListener(null);

        videoInputList.remove(playerVideoInput);
        playerVideoInput.stopAndRelease();

        // keep the current input index inside the bounds of the remaining inputs
        if (currentInputIndex >= videoInputList.size()) {
            // With inputs 0..2, current 2 and input 2 removed, size becomes 2 and input 1 becomes
            // current; when the list becomes empty this passes -1, which changeCurrentInput
            // ignores.
            changeCurrentInput(videoInputList.size() - 1);
        } else {
            // Called even with an unchanged index, because a different input may now sit at that
            // position and it needs rendering turned on and the listener told.
            changeCurrentInput(currentInputIndex);
        }

        if (wasPlaying) {
            play();
        }
    }

    /**
     * New audio goes at the end of the audio timeline; seekAudio re-picks which audio input and
     * offset match the current video position.
     */
    public void addAudioInput(PlayerAudioInput playerAudioInput) {
        boolean wasPlaying = isPlaying();
        pause();

        audioInputList.add(playerAudioInput);
        playerAudioInput.setEndListener(this);

        seekAudio();

        if (wasPlaying) {
            play();
        }
    }

    public void removeAudioInput(int index) {
        removeAudioInput(audioInputList.get(index));
    }

    /**
     * seekAudio returns early on an empty list and leaves the index alone, so the index is reset
     * to 0 here afterwards.
     */
    public void removeAudioInput(PlayerAudioInput playerAudioInput) {
        boolean wasPlaying = isPlaying();
        pause();

        playerAudioInput.stopAndRelease();
        audioInputList.remove(playerAudioInput);

        seekAudio();

        if (audioInputList.size() < 1) {
            currentAudioInputIndex = 0;
        }

        if (wasPlaying) {
            play();
        }
    }

    /**
     * Changing the start and end times changes that input's range duration, which shifts every
     * later audio input, so the audio position is recomputed.
     */
    public void trimAudio(int index, long startMs, long endMs) {
        boolean wasPlaying = isPlaying();
        pause();

        audioInputList.get(index).setStartTimeMs(startMs);
        audioInputList.get(index).setEndTimeMs(endMs);

        seekAudio();

        if (wasPlaying) {
            play();
        }
    }

    /**
     * Only list order and the index change; rendering flags are untouched, so the current input
     * keeps rendering at its new position.
     */
    public void swapVideoInput(int i1, int i2) {
        if (activeOnlyInputIndex >= 0) {
            throw new RuntimeException("Inputs can't be swapped when only one video input is active");
        }

        Collections.swap(videoInputList, i1, i2);
        // The current input stays current, so its index follows it to its new position.
        if (currentInputIndex == i1) {
            currentInputIndex = i2;
        } else if (currentInputIndex == i2) {
            currentInputIndex = i1;
        }
    }

    /**
     * activeOnlyInputIndex is set before seekToInput, which reads it to pick the input. An
     * out-of-range index is ignored by changeCurrentInput, so the existing current input becomes
     * the only active one without being re-seeked.
     */
    public void makeOneVideoInputActive(int inputIndex) {
        // we don't want to do anything when the current input is being selected
        // since it is the same thing
        boolean currentInputTargeted = false;
        if (inputIndex == currentInputIndex) {
            currentInputTargeted = true;
        }

        if (!currentInputTargeted) {
            changeCurrentInput(inputIndex);
        }
        activeOnlyInputIndex = currentInputIndex;
        if (!currentInputTargeted) {
            seekToInput(currentInputIndex);
        }
    }

    /**
     * The current input and its local position stay, so getCurrentPositionMs jumps from a local
     * value to one that includes all earlier inputs' durations.
     */
    public void makeAllVideoInputsActive() {
        activeOnlyInputIndex = -1;
    }

    /**
     * Starts only the current video input and the current audio input; the others remain paused by
     * pause or changeCurrentInput.
     */
    public void play() {
        if (videoInputList.size() < 1)
            return;

        videoInputList.get(currentInputIndex).setRenderingEnabled(true);
        videoInputList.get(currentInputIndex).play();

        if (audioInputList.size() > 0) {
            audioInputList.get(currentAudioInputIndex).play();

        }

        playing = true;
    }

    /**
     * Pauses every input, not just the current ones, so a later play starts exactly one video and
     * one audio input.
     */
    public void pause() {
        for (PlayerVideoInput playerVideoInput : videoInputList) {
            playerVideoInput.pause();
        }

        for (PlayerAudioInput playerAudioInput : audioInputList) {
            playerAudioInput.pause();
        }

        playing = false;
    }

    /**
     * Surfaces are cleared from the renderer before the inputs that own them are released.
     */
    public void stopAndRelease() {
        renderer.clearRenderSurfaceList();

        for (PlayerVideoInput playerVideoInput : videoInputList) {
            playerVideoInput.stopAndRelease();
        }
        videoInputList.clear();

        for (PlayerAudioInput playerAudioInput : audioInputList) {
            playerAudioInput.stopAndRelease();
        }
        audioInputList.clear();

        playing = false;
    }

    /**
     * Out-of-range positions are clamped to 0..getDurationMs. With range durations 4000, 3000 and
     * 5000, a seek to 5500 passes input 0 (total 4000) and stops at input 1 (total 7000), giving
     * local offset 5500 - 4000 = 1500. Because the test is <=, a seek to exactly 4000 lands at the
     * end of input 0.
     */
    public void seekTo(long positionMs) {
        if (videoInputList.size() < 1)
            return;

        boolean wasPlaying = isPlaying();
        pause();

        if (positionMs > getDurationMs()) {
            positionMs = getDurationMs();
        } else if (positionMs < 0) {
            positionMs = 0;
        }

        // Here positionMs is relative to the single active input.
        if (activeOnlyInputIndex >= 0) {
            videoInputList.get(activeOnlyInputIndex).seekToInStartEndRange(positionMs);
            seekAudio();
            if (wasPlaying) {
                play();
            }
            return;
        }

        int targetInputIndex = 0;
        long targetInputPositionMs = 0;

        long totalDuration = 0;
        for (int i = 0; i < videoInputList.size(); i++) {
            long currentDuration = videoInputList.get(i).getDurationMsForStartEndRange();
            totalDuration += currentDuration;

            if (positionMs <= totalDuration) {
                targetInputIndex = i;
                targetInputPositionMs = positionMs - (totalDuration - currentDuration);
                break;
            }
        }

        changeCurrentInput(targetInputIndex);

        videoInputList.get(currentInputIndex).seekToInStartEndRange(targetInputPositionMs);

        seekAudio();

        if (wasPlaying) {
            play();
        }
    }

    public void seekToInput(int inputIndex) {
        if (videoInputList.size() < 1)
            return;

        boolean wasPlaying = isPlaying();
        pause();

        if (activeOnlyInputIndex >= 0) {
            changeCurrentInput(activeOnlyInputIndex);
        } else {
            changeCurrentInput(inputIndex);
        }

        videoInputList.get(currentInputIndex).seekToInStartEndRange(0);

        seekAudio();

        if (wasPlaying) {
            play();
        }
    }

    /**
     * Reads the video timeline position, so it must run after the video seek. With audio ranges
     * 2000 and 2000 and a video position of 3000, audio input 1 plays from offset 1000; at 5000 no
     * input matches and the last audio is parked at its end time.
     */
    private void seekAudio() {
        if (audioInputList.size() < 1)
            return;

        int targetAudioInputIndex = -1;

        long currentPositionMs = getCurrentPositionMs();
        long targetAudioInputPosition = 0;
        long totalDuration = 0;
        for (int i = 0; i < audioInputList.size(); i++) {
            long currentDuration = audioInputList.get(i).getDurationMsForStartEndRange();
            totalDuration += currentDuration;

            if (currentPositionMs <= totalDuration) {
                targetAudioInputIndex = i;
                targetAudioInputPosition = currentPositionMs - (totalDuration - currentDuration);
                break;
            }
        }

        if (targetAudioInputIndex != -1) {
            changeCurrentAudioInput(targetAudioInputIndex);
            audioInputList.get(currentAudioInputIndex).seekToInStartEndRange(targetAudioInputPosition);
        } else {
            // set the index to the last
            changeCurrentAudioInput(audioInputList.size() - 1);
            // Uses seekTo with the raw end time instead of a range-relative seek, placing playback
            // exactly at the trimmed end.
            audioInputList.get(currentAudioInputIndex).seekTo(audioInputList.get(currentAudioInputIndex).getEndTimeMs());
        }
    }

    /**
     * Sums the range durations of all inputs before the current one and adds the current input's
     * position inside its range; in single-active mode only the local position is returned.
     */
    public long getCurrentPositionMs() {
        if (videoInputList.size() < 1)
            return 0;

        if (activeOnlyInputIndex >= 0) {
            return videoInputList.get(activeOnlyInputIndex).getCurrentPositionInStartEndRange();
        }

        long overallCurrentPosition = 0;
        for (int i = 0; i < currentInputIndex; i++) {
            overallCurrentPosition += videoInputList.get(i).getDurationMsForStartEndRange();
        }

        overallCurrentPosition += videoInputList.get(currentInputIndex).getCurrentPositionInStartEndRange();

        return overallCurrentPosition;
    }

    /**
     * Scales each input by its speed, truncating per input: a 3000 ms range at speed 2 counts as
     * 1500, and at speed 0.5 as 6000.
     */
    public long getCurrentPositionMsWithSpeed() {
        if (videoInputList.size() < 1)
            return 0;

        if (activeOnlyInputIndex >= 0) {
            PlayerVideoInput playerVideoInput = videoInputList.get(activeOnlyInputIndex);
            return (long) (playerVideoInput.getCurrentPositionInStartEndRange() / playerVideoInput.getSpeed());
        }

        long overallCurrentPosition = 0;
        for (int i = 0; i < currentInputIndex; i++) {
            overallCurrentPosition += (long) ((videoInputList.get(i).getDurationMsForStartEndRange() / videoInputList.get(i).getSpeed()));
        }

        overallCurrentPosition += (long) (videoInputList.get(currentInputIndex).getCurrentPositionInStartEndRange() / videoInputList.get(currentInputIndex).getSpeed());

        return overallCurrentPosition;
    }

    /**
     * Returns 0 for an empty list in normal mode, which seekTo relies on only after its own empty
     * check.
     */
    public long getDurationMs() {
        if (activeOnlyInputIndex >= 0) {
            return videoInputList.get(activeOnlyInputIndex).getDurationMsForStartEndRange();
        }

        long duration = 0;

        for (PlayerVideoInput playerVideoInput : videoInputList) {
            duration += playerVideoInput.getDurationMsForStartEndRange();
        }

        return duration;
    }

    public long getDurationMsWithSpeed() {
        if (activeOnlyInputIndex >= 0) {
            PlayerVideoInput playerVideoInput = videoInputList.get(activeOnlyInputIndex);
            return (long) ((playerVideoInput.getDurationMsForStartEndRange() / playerVideoInput.getSpeed()));
        }

        long duration = 0;

        for (PlayerVideoInput playerVideoInput : videoInputList) {
            duration += (long) ((playerVideoInput.getDurationMsForStartEndRange() / playerVideoInput.getSpeed()));
        }

        return duration;
    }

    /**
     * The per-input progress value is ignored; listeners always receive the whole-timeline
     * position without speed scaling.
     */
    @Override
    public void onProgress(PlayerAudioVideoBaseInput playerAudioVideoBaseInput, long progress) {
        if (progressListener != null) {
            progressListener.onProgress(getCurrentPositionMs());
        }
    }

    /**
     * Audio end advances to the next audio input, and after the last one audio simply stays
     * stopped. Video end stops playback in single-active mode; otherwise it moves to the next
     * input, or pauses and notifies endListener after the last.
     */
    @Override
    public void onEnd(PlayerAudioVideoBaseInput playerAudioVideoBaseInput) {
        if (playerAudioVideoBaseInput instanceof PlayerAudioInput) {
            // indexOf gives -1 for an input not in the list, so the next index becomes 0.
            int nextInputIndex = audioInputList.indexOf(playerAudioVideoBaseInput) + 1;
            if (nextInputIndex < audioInputList.size()) {
                changeCurrentAudioInput(nextInputIndex);
                audioInputList.get(currentAudioInputIndex).seekToInStartEndRange(0);

                if (isPlaying()) {
                    audioInputList.get(currentAudioInputIndex).play();
                }
            }
            return;
        }

        if (activeOnlyInputIndex >= 0) {
            pause();

            if (endListener != null) {
                endListener.onEnd();
            }

            return;
        }

        int nextInputIndex = videoInputList.indexOf(playerAudioVideoBaseInput) + 1;
        if (nextInputIndex < videoInputList.size()) {
            changeCurrentInput(nextInputIndex);

            videoInputList.get(currentInputIndex).seekToInStartEndRange(0);

            if (isPlaying()) {
                videoInputList.get(currentInputIndex).play();
            }
        } else {
            pause();

            if (endListener != null) {
                endListener.onEnd();
            }
        }
    }

    /**
     * Out-of-range indices are ignored; all audio inputs are paused so the caller decides which
     * one plays next.
     */
    private void changeCurrentAudioInput(int index) {
        if (index < 0 || index >= audioInputList.size())
            return;

        currentAudioInputIndex = index;

        for (PlayerAudioInput playerAudioInput : audioInputList) {
            playerAudioInput.pause();
        }
    }

    /**
     * Pauses and hides every video input, shows the new one and always notifies the listener, even
     * for an unchanged index; callers must call play on the input themselves to continue.
     */
    private void changeCurrentInput(int index) {
        if (index < 0 || index >= videoInputList.size())
            return;

        currentInputIndex = index;

        PlayerVideoInput playerVideoInput = videoInputList.get(currentInputIndex);

        for (PlayerVideoInput videoInput : videoInputList) {
            videoInput.pause();

            // disable rendering for all
            videoInput.setRenderingEnabled(false);
        }

        // enable rendering for current
        playerVideoInput.setRenderingEnabled(true);

        if (currentInputChangeListener != null) {
            currentInputChangeListener.onCurrentInputChanged(playerVideoInput, currentInputIndex);
        }
    }

    /**
     * Receives the whole-timeline position in milliseconds, not scaled by speed.
     */
    public interface ProgressListener {
        void onProgress(long progress);
    }

    public interface EndListener {
        void onEnd();
    }

    /**
     * Called from every changeCurrentInput call with a valid index, including re-selection of the
     * same index.
     */
    public interface CurrentInputChangeListener {
        void onCurrentInputChanged(PlayerVideoInput currentInput, int currentInputIndex);
    }
}
