/*
 * Trims a single video portion of a collage. It loads the portion's video into a PlayerVideoInput
 * and shows it in a PlayerView. A range seek bar lets the user pick a start and an end, and each
 * change is written both to the input and back to the CollagePortion. A play/pause button and a
 * position seek bar drive playback, while the player's progress and end callbacks keep that bar,
 * the time text and the button icon in step. The range bar's listener is attached only after the
 * video is prepared, because it writes to videoInput and relies on durationMs, which is set at
 * that point.
 */
package com.mellarix.collagemaker.collage.edit_video;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.BaseEditFragment;
import com.mellarix.collagemaker.collage.collage_portion.CollagePortion;
import com.mellarix.collagemaker.util.ContextActivityExtensionsKt;
import com.mellarix.collagemaker.util.Helper;
import com.mellarix.collagemaker.util.SharedPrefsUtil;
import com.mellarix.collagemaker.util.Utility;
import com.mellarix.videoprocessor.player.PlayerAudioVideoBaseInput;
import com.mellarix.videoprocessor.player.PlayerVideoInput;
import com.mellarix.videoprocessor.player.PlayerView;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class EditVideoFragment extends BaseEditFragment implements PlayerView.ProgressListener, PlayerView.EndListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Shortest allowed trim window in milliseconds; it is mapped from a 0..durationMs range onto
     * 0..100 and passed to setGap, so the two range thumbs cannot come closer than this.
     */
    public static final long MIN_DURATION = 2000;

    private PlayerView playerView;
    PlayerVideoInput videoInput;
    /**
     * Portion being edited; its start, end and mute state are read when the video is prepared, and
     * trim changes are written back to it so they last beyond this fragment.
     */
    private CollagePortion videoCollagePortion;

    private Context context;

    public EditVideoFragment(CollagePortion videoCollagePortion) {
        this.videoCollagePortion = videoCollagePortion;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collage_fragment_video_editing, container, false);
    }


    private SeekBar videoSeekBar;
    private TextView videoTimeTextView;
    private CrystalRangeSeekbar rangeSeekBar;
    private TextView startPositionTextView;
    private TextView endPositionTextView;
    /**
     * Set by onEnd and cleared by onProgress; playVideo uses it to restart from 0 once playback
     * has finished.
     */
    private boolean playerPlayingEnded;
    /**
     * Untrimmed length of the video, known only after onPrepared has run; the reset button and the
     * gap calculation both depend on it.
     */
    private long durationMs;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();

        AdView adView = findViewById(R.id.ad_view);
        // Purchasers see no ad; otherwise a fresh ad request is loaded each time the view is
        // created.
        if (SharedPrefsUtil.isAppPurchased(getContext())) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        Toolbar toolbar = findViewById(R.id.tool_bar);
        View cancelBtn = toolbar.findViewById(R.id.back_btn);
        cancelBtn.setOnClickListener(v -> cancel());

        View doneBtn = findViewById(R.id.done_btn);
        doneBtn.setOnClickListener(v -> done());

        playerView = findViewById(R.id.player_view);
        playerView.setProgressListener(this);
        playerView.setEndListener(this);

        View playBtn = findViewById(R.id.video_play_pause_btn);
        playBtn.setOnClickListener(v -> {
            if (playerView.isPlaying()) {
                pauseVideo();
            } else {
                playVideo();
            }
        });

        videoSeekBar = findViewById(R.id.video_seekbar);
        videoSeekBar.setOnSeekBarChangeListener(this);

        videoTimeTextView = findViewById(R.id.video_time_text);

        View resetBtn = findViewById(R.id.reset_btn);

        rangeSeekBar = findViewById(R.id.range_seek_bar);

        startPositionTextView = findViewById(R.id.start_position_text);

        endPositionTextView = findViewById(R.id.end_position_text);

        OnRangeSeekbarChangeListener rangeSeekbarChangeListener = new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                startPositionTextView.setText(Utility.stringForDuration(minValue.longValue()));
                endPositionTextView.setText(Utility.stringForDuration(maxValue.longValue()));

                long startTime = minValue.longValue();
                long endTime = maxValue.longValue();

                // The new range goes to the player input, so playback follows the trim at once,
                // and to the portion, so the choice is kept after the fragment closes.
                videoInput.setStartTimeMs(startTime);
                videoInput.setEndTimeMs(endTime);

                videoCollagePortion.setStartTimeMsIfVideo(startTime);
                videoCollagePortion.setEndTimeMsIfVideo(endTime);

                // Both readouts are taken from playerView, so they are refreshed after the input's
                // trim changes.
                setVideoTimeText();
                setVideoSeekBarMaxAndProgress();
            }
        };

        // Moves the thumbs back to cover the whole video, 0..durationMs, and reapplies the minimum
        // gap.
        resetBtn.setOnClickListener(v -> {
            rangeSeekBar.setMinStartValue(0);
            rangeSeekBar.setMaxStartValue(durationMs);
            rangeSeekBar.apply();

            rangeSeekBar.setGap((float) Helper.mapDoubleValueToNewRange(MIN_DURATION, 0, durationMs, 0, 100));
        });

        // The player stays hidden behind a progress dialog until onPrepared or onFailed hides it.
        playerView.setVisibility(View.INVISIBLE);
        ContextActivityExtensionsKt.showProgressBar(context, "Loading...", false);
        videoInput = new PlayerVideoInput(context, videoCollagePortion.getPhotoOrVideoUri(), "Collage", new PlayerAudioVideoBaseInput.PreparationListener() {
            @Override
            public void onPrepared(PlayerAudioVideoBaseInput input) {
                PlayerVideoInput videoInput = (PlayerVideoInput) input;

                playerView.addVideoInput(videoInput);
                playerView.setRatio((float) videoInput.getVideoResolution().getWidth() / (float) videoInput.getVideoResolution().getHeight());
                // A stored value of 0 means no trim was saved, so the input keeps its own default
                // start or end.
                if (videoCollagePortion.getStartTimeMsIfVideo() > 0) {
                    videoInput.setStartTimeMs(videoCollagePortion.getStartTimeMsIfVideo());
                }
                if (videoCollagePortion.getEndTimeMsIfVideo() > 0) {
                    videoInput.setEndTimeMs(videoCollagePortion.getEndTimeMsIfVideo());
                }
                videoInput.setMuted(videoCollagePortion.isMutedIfVideo());


                setVideoTimeText();
                setVideoSeekBarMaxAndProgress();

                durationMs = videoInput.getDurationMs();

                rangeSeekBar.setDataType(0);
                rangeSeekBar.setMinValue(0);
                rangeSeekBar.setMaxValue(videoInput.getDurationMs());
                // The thumbs start at the input's current trim, which already includes any saved
                // values applied above.
                rangeSeekBar.setMinStartValue(videoInput.getStartTimeMs());
                rangeSeekBar.setMaxStartValue(videoInput.getEndTimeMs());
                rangeSeekBar.apply();

                rangeSeekBar.setGap((float) Helper.mapDoubleValueToNewRange(MIN_DURATION, 0, durationMs, 0, 100));
                // Attached last, after videoInput and durationMs are ready, because valueChanged
                // writes to videoInput.
                rangeSeekBar.setOnRangeSeekbarChangeListener(rangeSeekbarChangeListener);

                ContextActivityExtensionsKt.hideProgressBar();
                playerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailed(PlayerAudioVideoBaseInput input) {
                ContextActivityExtensionsKt.hideProgressBar();
                input.stopAndRelease();
                cancel();
            }
        });
    }

    private void playVideo() {
        // Restarts from 0 if playback ended or the position is within 50 ms of the end; for a
        // 10000 ms video at 9960 ms, 9960 >= 9950, so it seeks to 0 first.
        if (playerPlayingEnded || playerView.getCurrentPositionMs() >= playerView.getDurationMs() - 50) {
            playerView.seekTo(0);

            playerPlayingEnded = false;
        }

        playerView.play();
        setPlayPauseButton();
    }

    private void pauseVideo() {
        playerView.pause();
        setPlayPauseButton();
    }

    /**
     * The icon is chosen from the player's actual state, which is why this runs after every play,
     * pause and end.
     */
    private void setPlayPauseButton() {
        ImageButton playBtn = findViewById(R.id.video_play_pause_btn);
        if (playerView.isPlaying()) {
            playBtn.setImageResource(R.drawable.edit_audio_video_pause_btn_icon);
        } else {
            playBtn.setImageResource(R.drawable.edit_audio_video_play_btn_icon);
        }
    }

    private void setVideoTimeText() {
        // Uses the speed-adjusted position and duration, while the seek bar works in the plain
        // millisecond values that seekTo takes.
        String time = Utility.stringForDuration(playerView.getCurrentPositionMsWithSpeed()) + " / " + Utility.stringForDuration(playerView.getDurationMsWithSpeed());
        videoTimeTextView.setText(time);
    }

    private void setVideoSeekBarMaxAndProgress() {
        // Max and progress are milliseconds cast to int, so one bar step is one millisecond and a
        // progress value can be passed straight to seekTo.
        videoSeekBar.setMax((int) playerView.getDurationMs());
        videoSeekBar.setProgress((int) playerView.getCurrentPositionMs());
    }

    @Override
    public void onProgress(long millis) {
        setVideoTimeText();
        videoSeekBar.setProgress((int) playerView.getCurrentPositionMs());
        // Any progress means playback is running again, so the end flag is cleared.
        playerPlayingEnded = false;
    }

    @Override
    public void onEnd() {
        setPlayPauseButton();
        playerPlayingEnded = true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The setProgress calls from onProgress also arrive here with fromUser false; only user
        // drags seek.
        if (fromUser) {
            playerView.seekTo(progress);
            setVideoTimeText();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses and detaches the player callbacks while dragging, so onProgress does not move the
        // thumb under the finger; onStopTrackingTouch reattaches them but does not resume
        // playback.
        pauseVideo();
        playerView.setProgressListener(null);
        playerView.setEndListener(null);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        playerView.setProgressListener(this);
        playerView.setEndListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback stops when the fragment leaves the foreground, and the button icon is updated
        // to match.
        pauseVideo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the player once the fragment is destroyed; onPause has already paused it.
        playerView.stopAndRelease();
    }
}
