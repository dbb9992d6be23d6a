/*
 * Wraps a horizontal scroll view so a listener hears every scroll offset change and each move
 * between three scroll states: dragging, settling and idle. Touch events drive the state. DOWN or
 * MOVE enters dragging. A release enters settling if fling() ran during the gesture, and idle if
 * it did not. Settling ends through a Handler poll every 100 ms that compares scrollX with the
 * last snapshot and switches to idle once it stops changing.
 */
package com.mellarix.collagemaker.custom_view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ResponsiveHorizontalScrollView extends HorizontalScrollView {
    private String TAG = getClass().getName();
    private boolean flingOccurred;
    private int currentState;
    private ScrollListener scrollListener;
    private Handler scrollCheckerHandler;
    private Runnable scrollCheckerRunnable;
    /**
     * Polling period in milliseconds for detecting the end of a fling.
     */
    private final long scrollCheckInterval = 100;
    private int lastCheckedScroll;


    public static final int SCROLL_STATE_DRAGGING = 0;
    public static final int SCROLL_STATE_SETTLING = 1;
    public static final int SCROLL_STATE_IDLE = 2;

    public ResponsiveHorizontalScrollView(Context context) {
        super(context);

        flingOccurred = false;
        currentState = SCROLL_STATE_IDLE;
        lastCheckedScroll = 0;
    }

    public ResponsiveHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        flingOccurred = false;
        currentState = SCROLL_STATE_IDLE;
        lastCheckedScroll = 0;
    }

    public ResponsiveHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        flingOccurred = false;
        currentState = SCROLL_STATE_IDLE;
        lastCheckedScroll = 0;
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        flingOccurred = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The superclass runs first. A fling it starts on release has then already set
        // flingOccurred when the UP event is handled below.
        boolean handled = super.onTouchEvent(ev);

        performTouchEventAction(ev);

        return handled;
    }

    private void performTouchEventAction(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A new touch cancels any pending idle check, so a fling caught by the finger does
                // not report idle mid-drag.
                stopCheckingIdleState();
                // Notifies only on a transition, so a stream of MOVE events yields one dragging
                // callback.
                if (currentState != SCROLL_STATE_DRAGGING) {
                    currentState = SCROLL_STATE_DRAGGING;
                    dispatchScrollStateCallBack();
                }
                // Clears the flag so a fling from an earlier gesture does not count toward this
                // release.
                flingOccurred = false;
                break;
            // Only DOWN, MOVE, UP and CANCEL change the state; every other action leaves it as it
            // is. A cancelled drag ends as a release does.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release outside the dragging state, for example with no DOWN seen, changes
                // nothing.
                if (currentState == SCROLL_STATE_DRAGGING) {
                    if (flingOccurred) {
                        currentState = SCROLL_STATE_SETTLING;
                        dispatchScrollStateCallBack();
                        startCheckingIdleState();
                    } else {
                        currentState = SCROLL_STATE_IDLE;
                        dispatchScrollStateCallBack();
                    }
                }
                break;
        }
    }

    /**
     * The handler and runnable are created once and reused, because removeCallbacks in
     * stopCheckingIdleState needs the same runnable instance.
     */
    private void startCheckingIdleState() {
        if (scrollCheckerHandler == null)
            scrollCheckerHandler = new Handler();

        if (scrollCheckerRunnable == null) {
            scrollCheckerRunnable = new Runnable() {
                @Override
                public void run() {
                    // Any movement since the snapshot, in either direction, schedules another
                    // check with a fresh snapshot.
                    int change = lastCheckedScroll - getScrollX();
                    if (change == 0) {
                        if (currentState != SCROLL_STATE_IDLE) {
                            currentState = SCROLL_STATE_IDLE;
                            dispatchScrollStateCallBack();
                        }
                    } else {
                        startCheckingIdleState();
                    }
                }
            };
        }

        // The snapshot is taken before posting, so the runnable measures movement over one
        // interval.
        lastCheckedScroll = getScrollX();
        scrollCheckerHandler.postDelayed(scrollCheckerRunnable, scrollCheckInterval);
    }

    /**
     * Before the first fling nothing has been created, so there is nothing to remove.
     */
    private void stopCheckingIdleState() {
        if (scrollCheckerHandler != null && scrollCheckerRunnable != null)
            scrollCheckerHandler.removeCallbacks(scrollCheckerRunnable);
    }

    private void dispatchScrollStateCallBack() {
        if(scrollListener != null)
            scrollListener.onScrollStateChanged(this, currentState);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Forwards every offset change, programmatic scrolls included, whatever the current state.
        super.onScrollChanged(l, t, oldl, oldt);

        if(scrollListener != null)
            scrollListener.onScrollChanged(this, l, oldl);
    }

    public interface ScrollListener {
        void onScrollStateChanged(ResponsiveHorizontalScrollView view, int scrollState);
        void onScrollChanged(ResponsiveHorizontalScrollView view, int scrollX, int oldScrollX);
    }
}
