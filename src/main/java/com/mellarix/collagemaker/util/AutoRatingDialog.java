/*
 * Decides when to prompt for an app rating, using values kept in its own preferences file. Callers
 * record opening and closing times. show() calls the subclass's onShow after enough closings or
 * after an unusual gap between sessions, unless the saved rating version already equals the app's.
 */
package com.mellarix.collagemaker.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mellarix.collagemaker.R;

public abstract class AutoRatingDialog {
    private final int MAX_BACK_TO_APP_COUNT = 5;
    private final int MAX_APP_INTERVAL_MINUTE = 60;
    private String BACK_TO_APP_COUNT_SP_KEY = "back_to_app_count";
    private String PREVIOUS_APP_CLOSING_TIME_SP_KEY = "previous_app_closing_time";
    private String APP_STARTING_TIME_SP_KEY = "app_starting_time";
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private final long max_app_interval = 60 * 1000L * MAX_APP_INTERVAL_MINUTE;
    private int backToAppCount;
    private long interval;
    private Context context;
    private SharedPrefs sharedPrefs;
    private final int ratingVersion;

    public AutoRatingDialog(Context context) {
        this.context = context;
        sharedPrefs = new SharedPrefs(context, "AutoRatingPrefs");
        ratingVersion = this.context.getResources().getInteger(R.integer.app_rating_version);
    }

    public void saveAppOpeningValues() {
        sharedPrefs.putLong(APP_STARTING_TIME_SP_KEY, System.currentTimeMillis());
    }

    public void saveAppClosingValues() {
        int backToAppCount = sharedPrefs.getInt(BACK_TO_APP_COUNT_SP_KEY, 0);
        backToAppCount++;
        // The count wraps to 0 once it would pass 7, so a saved 7 becomes 0 rather than 8.
        if (backToAppCount > MAX_BACK_TO_APP_COUNT + 2)
            backToAppCount = 0;
        sharedPrefs.putInt(BACK_TO_APP_COUNT_SP_KEY, backToAppCount);
        sharedPrefs.putLong(PREVIOUS_APP_CLOSING_TIME_SP_KEY, System.currentTimeMillis());
    }

    public void show() {
        backToAppCount = sharedPrefs.getInt(BACK_TO_APP_COUNT_SP_KEY, 0);
        // With nothing saved, both defaults give interval 0, so the gap alone cannot trigger the
        // prompt.
        long appStartingTime = sharedPrefs.getLong(APP_STARTING_TIME_SP_KEY, System.currentTimeMillis());
        long previousAppClosingTime = sharedPrefs.getLong(PREVIOUS_APP_CLOSING_TIME_SP_KEY, appStartingTime);
        // The time from the last closing to the recorded start; it is negative when the start is
        // older than the closing.
        interval = appStartingTime - previousAppClosingTime;
        int savedAppRatingVersion = SharedPrefsUtil.Companion.getSavedAppRatingVersion(context);
        // Nothing is shown once the saved rating version equals the current one; this class never
        // writes that version.
        if (savedAppRatingVersion == ratingVersion) return;
        if (backToAppCount >= MAX_BACK_TO_APP_COUNT || interval < 0 || interval > max_app_interval) {
            // The prompt appears 400 ms later on the main thread. Clearing all three keys
            // afterwards restarts the counting from scratch.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    onShow();
                    sharedPrefs.remove(BACK_TO_APP_COUNT_SP_KEY);
                    sharedPrefs.remove(APP_STARTING_TIME_SP_KEY);
                    sharedPrefs.remove(PREVIOUS_APP_CLOSING_TIME_SP_KEY);
                }
            }, 400);

        }
    }

    public abstract void onShow();

}
