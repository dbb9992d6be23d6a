/*
 * Lets the user long-press a child (500 ms after touch-down) and drag it to a new slot along the
 * layout's orientation, optionally auto-scrolling an enclosing ScrollView or HorizontalScrollView.
 * When the long press fires, the runnable snapshots every child into childItems, hides the pressed
 * child, and draws a scaled bitmap of it in dispatchDraw. Each move calls DragItem.drag, then
 * performOperationForDrag, which picks a target index; moveSelectedChild then animates the
 * siblings aside and reorders childItems. On release, the snapshot shrinks back into its slot, and
 * at the end of that animation the views are re-added in the new order and all drag state is
 * reset. The fields currentSelectedPosition, childItems, dragItem, scrollItem, isInDragMode and
 * dragItemHiding are shared by the touch handlers, the animators and the inner classes.
 */
package com.mellarix.collagemaker.custom_view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class ReorderLinearLayout extends LinearLayout {

    private String TAG = this.getClass().getName();
    /**
     * Sentinel for both currentSelectedPosition and forcefullyMovedPosition; it means no child is
     * selected, or the child has not been forced to the end.
     */
    private final int INVALID_POSITION = -1;

    /**
     * Direction codes passed to ScrollItem.startScrolling and handed on to AutoScrollListener; min
     * is toward scroll offset 0.
     */
    public static final int SCROLL_TOWARDS_MIN_DIRECTION = 0;
    public static final int SCROLL_TOWARDS_MAX_DIRECTION = 1;

    private MoveListener moveListener;
    private DragStateListener dragStateListener;
    private AutoScrollListener autoScrollListener;

    /**
     * Length of the animation that slides siblings and the hidden child to their new spots on each
     * reorder step.
     */
    private final long reorderDuration = 200; //in milis
    private Interpolator animationInterpolator;

    /**
     * Index into childItems, not into the ViewGroup's children; it follows the dragged child as
     * childItems is reordered during a drag.
     */
    private int currentSelectedPosition = INVALID_POSITION;
    /**
     * Rebuilt at each long press; while dragging, its order reflects the visual order, while the
     * ViewGroup's own child order changes only when the drag ends.
     */
    private List<ChildItem> childItems;
    private Runnable longPressRunnableForDrag;
    /**
     * Touch point in this layout's coordinates, updated on every event the handlers see; the
     * long-press runnable uses it to find the pressed child, and the scroll animator offsets it.
     */
    private PointF lastFingerPoint;

    /**
     * Size factor for the drag snapshot; for example, a 100x40 child is drawn at 130x52 while
     * lifted.
     */
    private float selectedViewScale = 1.3f;

    //innerworks of reordering
    private int forcefullyMovedPosition = INVALID_POSITION;

    /**
     * Set when the long press picks a child and cleared only when the hide animation ends; while
     * it is true, onInterceptTouchEvent claims the gesture from the children.
     */
    private boolean isInDragMode = false;
    private DragItem dragItem;

    /**
     * Non-null only when the scrollable parent's type matches this layout's orientation; it is
     * cleared with the rest of the drag state.
     */
    private ScrollItem scrollItem;
    /**
     * Explicit override for the scroll container; when it is null, getParentScrollableView falls
     * back to the direct parent.
     */
    private ViewGroup parentScrollableView;
    /**
     * When false, the snapshot is neither drawn nor re-bounded, but reordering and listener
     * callbacks still run.
     */
    private boolean dragItemDrawingEnabled = true;
    private boolean autoScrollingEnabled = true;
    /**
     * True from hide() until the shrink animation finishes; both touch handlers then consume every
     * event so that no new drag can start mid-teardown.
     */
    private boolean dragItemHiding = false;

    public ReorderLinearLayout(Context context) {
        super(context);
        setup();
    }

    public ReorderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ReorderLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * All three constructors call this, so the list, the touch point and the long-press runnable
     * exist before any touch arrives.
     */
    private void setup() {
        childItems = new ArrayList<>();
        lastFingerPoint = new PointF();
        animationInterpolator = new AccelerateDecelerateInterpolator();
        // Runs 500 ms after an intercepted ACTION_DOWN unless up or cancel removes it first;
        // moving the finger meanwhile does not cancel it.
        longPressRunnableForDrag = new Runnable() {
            @Override
            public void run() {
                childItems.clear();
                // Each rect comes from getX/getY, so it includes any translation left on the view;
                // if rects overlap, a later child containing the point replaces an earlier one.
                for(int i = 0; i < getChildCount(); i++){
                    ChildItem childItem = new ChildItem(getChildAt(i));
                    childItems.add(childItem);
                    if(childItem.rect.contains(lastFingerPoint.x, lastFingerPoint.y)){
                        currentSelectedPosition = i;
                    }
                }

                if(currentSelectedPosition != INVALID_POSITION){
                    // Both the scroll container and the direct parent are told to stop
                    // intercepting, so that later moves reach this view instead of scrolling the
                    // container.
                    if(getParentScrollableView() != null) {
                        getParentScrollableView().requestDisallowInterceptTouchEvent(true);
                    }
                    if(getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    final ChildItem selectedChild = childItems.get(currentSelectedPosition);
                    // The real child keeps its layout slot but goes fully transparent, so the
                    // floating snapshot appears to be the child itself.
                    selectedChild.makeInvisible();

                    Bitmap bitmap = Bitmap.createBitmap(selectedChild.view.getWidth(),
                            selectedChild.view.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    selectedChild.view.draw(canvas);

                    dragItem = new DragItem(selectedChild.rect, lastFingerPoint.x, lastFingerPoint.y,
                            new BitmapDrawable(getResources(), bitmap));
                    if(dragItem.bitmapDrawable != null){
                        // The child's alpha, saved before makeInvisible, is applied to the
                        // snapshot so that it keeps the child's original transparency.
                        dragItem.bitmapDrawable.setAlpha((int)(selectedChild.viewAlpha*255));
                    }
                    // Starts the grow animation from child size to scaled size and fires
                    // onDragBegin.
                    dragItem.show();

                    // Auto-scroll is set up only for a horizontal layout in a HorizontalScrollView
                    // or a vertical one in a ScrollView; any other pairing leaves scrollItem null
                    // and disables it.
                    if(isHorizontalScrollingEnabled()) {
                        scrollItem = new ScrollItem(getParentScrollableView(), true);
                    } else if(isVerticalScrollingEnabled()) {
                        scrollItem = new ScrollItem(getParentScrollableView(), false);
                    }

                    isInDragMode = true;
                }
            }
        };
    }

    /**
     * Chooses the target index for the dragged child from the snapshot's rect and last movement
     * direction, then delegates to moveSelectedChild, which does nothing when the index is
     * unchanged. When the movement direction is neither min nor max (no movement along the axis)
     * and the item is in bounds, the index stays put.
     */
    private void performOperationForDrag() {
        int newPosition = currentSelectedPosition;

        // Once the snapshot's centre leaves the layout across its axis, the child is parked at the
        // last index; only the first such step records where it came from, so that a release out
        // of bounds can send it back.
        if(!dragItem.isInBounds()){
            newPosition = childItems.size() - 1;
            if(forcefullyMovedPosition == INVALID_POSITION) {
                forcefullyMovedPosition = currentSelectedPosition; //set forcefullyMovedPosition to original position
            }
        } else if(forcefullyMovedPosition != INVALID_POSITION){
            // On re-entry after being parked, the slot is chosen from scratch: scan from index 0
            // and stop at the first child whose right (or bottom) edge is at or beyond the centre.
            // For example, with right edges 100, 200 and 300 and a centre of 250, this gives index
            // 2. The scan never goes past the last index.
            newPosition = 0;
            while (newPosition<childItems.size()-1){
                float selectedChildCenter = dragItem.rect.centerX();
                float childEdge = childItems.get(newPosition).rect.right;
                if(!isHorizontallyOriented()) {
                    selectedChildCenter = dragItem.rect.centerY();
                    childEdge = childItems.get(newPosition).rect.bottom;
                }
                if(selectedChildCenter > childEdge) {
                    newPosition++;
                } else {
                    break;
                }
            }
            forcefullyMovedPosition = INVALID_POSITION;
        } else if(dragItem.movingTowardsMaxDirection) {
            // Moving forward, each later child whose left (or top) edge lies before the snapshot
            // centre becomes the target, and the scan stops at the first one that does not. For
            // example, from index 1 with a centre of 260 and lefts of 200 and 300 for indices 2
            // and 3, the result is index 2.
            int i = currentSelectedPosition + 1;
            while (i < childItems.size()) {
                float selectedChildCenter = dragItem.rect.centerX();
                float childEdge = childItems.get(i).rect.left;
                if(!isHorizontallyOriented()) {
                    selectedChildCenter = dragItem.rect.centerY();
                    childEdge = childItems.get(i).rect.top;
                }
                if (selectedChildCenter > childEdge) {
                    newPosition = i;
                    i++;
                } else {
                    break;
                }
            }
            forcefullyMovedPosition = INVALID_POSITION;
        } else if(dragItem.movingTowardsMinDirection) {
            // Mirror of the forward case: each earlier child whose right (or bottom) edge lies
            // after the centre becomes the target.
            int i = currentSelectedPosition - 1;
            while (i >= 0) {
                float selectedChildCenter = dragItem.rect.centerX();
                float childEdge = childItems.get(i).rect.right;
                if(!isHorizontallyOriented()) {
                    selectedChildCenter = dragItem.rect.centerY();
                    childEdge = childItems.get(i).rect.bottom;
                }
                if (selectedChildCenter < childEdge) {
                    newPosition = i;
                    i--;
                } else {
                    break;
                }
            }
            forcefullyMovedPosition = INVALID_POSITION;
        }

        moveSelectedChild(newPosition);
    }

    /**
     * Shifts every child between the old and new index one slot toward the old index, packing
     * their margin boxes edge to edge from the dragged child's margin box, and then puts the
     * dragged child just past them. Only the axis of orientation changes; the other coordinate
     * keeps its current value. Each ChildItem rect is updated at once, so later hit tests use the
     * new layout even while the views are still animating.
     */
    private void moveSelectedChild(int position){
        int previousSelectedPosition = currentSelectedPosition;
        currentSelectedPosition = position;

        if(previousSelectedPosition == currentSelectedPosition) {
            return;
        }

        ChildItem selectedChild = childItems.get(previousSelectedPosition);
        float endLeft = selectedChild.rect.left;
        float endTop = selectedChild.rect.top;

        if(previousSelectedPosition < currentSelectedPosition){ // > move right

            float mLeft = selectedChild.rectWithMargins.left;
            float mTop = selectedChild.rectWithMargins.top;

            // Horizontal example: the dragged child's margin box starts at 0 and is 100 wide; the
            // next child is 80 wide with no margins. Moving right by one places that child at 0,
            // then mLeft becomes 80 and the dragged child ends at 80.
            for(int i = previousSelectedPosition+1; i <= currentSelectedPosition; i++){
                final ChildItem childItem = childItems.get(i);

                float left = childItem.rect.left;
                float top = childItem.rect.top;
                if(isHorizontallyOriented()) {
                    left = mLeft + childItem.leftMargin;
                    mLeft += childItem.rectWithMargins.width();
                    endLeft = selectedChild.leftMargin + mLeft;
                } else {
                    top = mTop + childItem.topMargin;
                    mTop += childItem.rectWithMargins.height();
                    endTop = selectedChild.topMargin + mTop;
                }

                childItem.setLocation(left, top);

                childItem.view.animate().x(left).y(top)
                        .setInterpolator(animationInterpolator).setDuration(reorderDuration)
                        .start();
            }

        } else { //< move towards left

            float mRight = selectedChild.rectWithMargins.right;
            float mBottom = selectedChild.rectWithMargins.bottom;

            // endLeft/endTop are recomputed on every pass, so after the last pass they place the
            // dragged child's margin box right before the packed run. For example, with a
            // margin-box right of 300, a width of 100, and one 100-wide sibling, the sibling goes
            // to 200 and the dragged child to 100.
            for(int i = previousSelectedPosition-1; i >= currentSelectedPosition; i--) {
                final ChildItem childItem = childItems.get(i);

                float left = childItem.rect.left;
                float top = childItem.rect.top;
                if(isHorizontallyOriented()) {
                    left = mRight - childItem.rectWithMargins.width() + childItem.leftMargin;
                    mRight -= childItem.rectWithMargins.width();
                    endLeft = mRight - selectedChild.rectWithMargins.width() + selectedChild.leftMargin;
                } else {
                    top = mBottom - childItem.rectWithMargins.height() + childItem.topMargin;
                    mBottom -= childItem.rectWithMargins.height();
                    endTop = mBottom - selectedChild.rectWithMargins.height() + selectedChild.topMargin;
                }

                childItem.setLocation(left, top);

                childItem.view.animate().x(left).y(top)
                        .setInterpolator(animationInterpolator).setDuration(reorderDuration)
                        .start();
            }

        }

        selectedChild.setLocation(endLeft, endTop);

        selectedChild.view.animate().x(endLeft).y(endTop)
                .setInterpolator(animationInterpolator)
                .setDuration(reorderDuration)
                .start();

        // Keeps childItems in visual order, so indices used by later steps and by
        // getDestinationPoint match what is on screen; the listener gets the list indices,
        // possibly several times per drag.
        childItems.remove(previousSelectedPosition);
        childItems.add(currentSelectedPosition, selectedChild);
        if(moveListener !=null) {
            moveListener.onChildMoved(previousSelectedPosition, currentSelectedPosition);
        }
    }

    /**
     * Converts pixels to dp as px / (densityDpi / 160); for example, 300 px at 480 dpi gives 100
     * dp.
     */
    private float convertPixelToDp(int pixel) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return pixel / (metrics.densityDpi / 160f);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The snapshot is drawn after the children so that it floats above them.
        super.dispatchDraw(canvas);
        if(dragItem != null && dragItem.bitmapDrawable != null && dragItemDrawingEnabled) {
            dragItem.bitmapDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while hiding routes the rest of the gesture to onTouchEvent, which also
        // ignores it.
        if(dragItemHiding) {
            return true;
        }
        // getAction is compared unmasked, so only the primary pointer's down, up, cancel and move
        // values match these cases.
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                postDelayed(longPressRunnableForDrag, 500);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                performTouchUpActions();
                break;
        }
        lastFingerPoint.set(ev.getX(), ev.getY());
        // Returning true once drag mode starts sends the following events to onTouchEvent and
        // cancels them for the child that had them.
        return isInDragMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(dragItemHiding) {
            return true;
        }
        // Always returns true, so once this view handles a gesture it keeps receiving it until up
        // or cancel.
        switch (ev.getAction()){
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                performTouchUpActions();
                break;

            case MotionEvent.ACTION_MOVE:
                if(isInDragMode) {
                    dragItem.drag(ev.getX(), ev.getY());
                    performOperationForDrag();
                    if(scrollItem != null) {
                        int scrollViewLocation[] = new int[2];
                        // Builds the scroll container's padded viewport in screen coordinates and
                        // compares it with the scaled snapshot rect, also on screen, so that the
                        // two share one coordinate space.
                        scrollItem.scrollView.getLocationOnScreen(scrollViewLocation);

                        float scrollViewStartX = scrollViewLocation[0] +
                                scrollItem.scrollView.getPaddingLeft();
                        float scrollViewStartY = scrollViewLocation[1] +
                                scrollItem.scrollView.getPaddingTop();
                        float scrollViewEndX = scrollViewStartX + scrollItem.scrollableWidth;
                        float scrollViewEndY = scrollViewStartY + scrollItem.scrollableHeight;

                        RectF dragRect = dragItem.getRectOnScreen();

                        boolean needToScrollInMinDirection =
                                (scrollItem.horizontal && dragRect.left < scrollViewStartX) ||
                                !scrollItem.horizontal && dragRect.top < scrollViewStartY;

                        boolean needToScrollInMaxDirection =
                                (scrollItem.horizontal && dragRect.right > scrollViewEndX) ||
                                        !scrollItem.horizontal && dragRect.bottom > scrollViewEndY;

                        // A scroll starts only if the finger is also moving toward that edge and
                        // no scroll in that direction is already running; in the ignored cases,
                        // any running scroll continues. Leaving both edge zones, disabling
                        // auto-scroll, or dragging out of bounds stops it.
                        if(autoScrollingEnabled && dragItem.isInBounds() && needToScrollInMinDirection) {
                            if(dragItem.movingTowardsMinDirection &&
                                    !scrollItem.scrollingTowardsMinDirection) {
                                scrollItem.startScrolling(SCROLL_TOWARDS_MIN_DIRECTION);
                            } //else ignore
                        } else if(autoScrollingEnabled && dragItem.isInBounds() && needToScrollInMaxDirection) {
                            if(dragItem.movingTowardsMaxDirection &&
                                    !scrollItem.scrollingTowardsMaxDirection) {
                                scrollItem.startScrolling(SCROLL_TOWARDS_MAX_DIRECTION);
                            } //else ignore
                        } else {
                            scrollItem.stopScrolling();
                        }
                        // Records the scroll offset at this real move, so the scroll animator can
                        // shift lastFingerPoint by only the scroll done since then.
                        scrollItem.captureScrollAtDrag();
                    }
                }
                break;
        }
        lastFingerPoint.set(ev.getX(), ev.getY());
        return true;
    }

    /**
     * Shared by both handlers for up and cancel. It always drops a pending long press; during a
     * drag, a child still parked at the end because it was released out of bounds is sent back to
     * its original index before the snapshot shrinks.
     */
    private void performTouchUpActions() {
        removeCallbacks(longPressRunnableForDrag);
        if(isInDragMode){
            if(forcefullyMovedPosition != INVALID_POSITION) {
                moveSelectedChild(forcefullyMovedPosition);
                forcefullyMovedPosition = INVALID_POSITION;
            }
            dragItem.hide();
            if(scrollItem != null){
                scrollItem.stopScrolling();
            }
        }
    }

    public boolean isHorizontallyOriented() {
        return getOrientation() == HORIZONTAL;
    }

    /**
     * Both checks require the orientation and the container type to agree; a vertical layout in a
     * HorizontalScrollView has neither.
     */
    public boolean isHorizontalScrollingEnabled() {
        return isHorizontallyOriented() &&
                getParentScrollableView() != null && getParentScrollableView() instanceof HorizontalScrollView;
    }
    public boolean isVerticalScrollingEnabled() {
        return !isHorizontallyOriented() &&
                getParentScrollableView() != null && getParentScrollableView() instanceof ScrollView;
    }
    /**
     * The explicitly set container takes priority; otherwise only the immediate parent is
     * considered, and only if it is a ScrollView or HorizontalScrollView.
     */
    public ViewGroup getParentScrollableView() {
        if(parentScrollableView != null){
            return parentScrollableView;
        } if(getParent() != null &&
                (getParent() instanceof ScrollView || getParent() instanceof HorizontalScrollView)) {
            return (ViewGroup) getParent();
        }
        return null;
    }

    public void setParentScrollableView(ViewGroup parentScrollableView) {
        this.parentScrollableView = parentScrollableView;
    }

    /**
     * Invalidates at once so that the snapshot appears or disappears without waiting for the next
     * drag event.
     */
    public void setDragItemDrawingEnabled(boolean dragItemDrawingEnabled) {
        this.dragItemDrawingEnabled = dragItemDrawingEnabled;
        invalidate();
    }

    public void setAutoScrollingEnabled(boolean autoScrollingEnabled) {
        this.autoScrollingEnabled = autoScrollingEnabled;
    }

    public void setMoveListener(MoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public void setDragStateListener(DragStateListener dragStateListener) {
        this.dragStateListener = dragStateListener;
    }

    public void setAutoScrollListener(AutoScrollListener autoScrollListener) {
        this.autoScrollListener = autoScrollListener;
    }

    /**
     * Geometry of one child captured at long press. The rect is its current bounds from getX/getY,
     * and rectWithMargins grows that rect by the LinearLayout margins so that moveSelectedChild
     * can pack slots. initialX/initialY are restored when the drag ends.
     */
    private class ChildItem{
        View view;
        RectF rect;
        RectF rectWithMargins;
        float leftMargin, topMargin, rightMargin, bottomMargin;
        float initialX;
        float initialY;
        float viewAlpha;

        ChildItem(View view){
            this.view = view;
            viewAlpha = view.getAlpha();
            // The cast relies on the child's params being LinearLayout.LayoutParams, which is what
            // this layout gives its children.
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            leftMargin = layoutParams.leftMargin;
            topMargin = layoutParams.topMargin;
            rightMargin = layoutParams.rightMargin;
            bottomMargin = layoutParams.bottomMargin;

            initialX = view.getX();
            initialY = view.getY();
            setLocation(initialX, initialY);
        }

        void makeInvisible(){
            view.setAlpha(0f);
        }
        void makeVisible(){
            view.setAlpha(viewAlpha);
        }

        /**
         * Uses the view's current width and height, so moving a slot changes only its position,
         * never its size.
         */
        void setLocation(float left, float top) {
            rect = new RectF(left, top, left + view.getWidth(), top + view.getHeight());
            rectWithMargins = new RectF(rect.left - leftMargin, rect.top - topMargin,
                    rect.right + rightMargin, rect.bottom + bottomMargin);
        }
    }

    /**
     * Scroll state for one drag. The viewport is the container's size minus padding, and the
     * scroll limits come from its first child; for example, content 1000 wide in a 400 wide
     * viewport gives maxScrollX 600, and smaller content gives 0.
     */
    private class ScrollItem {
        ViewGroup scrollView;
        int scrollableWidth, scrollableHeight, minScrollX, minScrollY, maxScrollX, maxScrollY;
        int scrollXAtLastDrag, scrollYAtLastDrag;
        boolean horizontal;
        ValueAnimator scrollAnimator;
        boolean scrollingTowardsMinDirection = false;
        boolean scrollingTowardsMaxDirection = false;

        ScrollItem(ViewGroup scrollView, boolean horizontalScrolling) {
            this.scrollView = scrollView;
            this.horizontal = horizontalScrolling;
            scrollableWidth = scrollView.getWidth() - scrollView.getPaddingLeft() - scrollView.getPaddingRight();
            scrollableHeight = scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom();
            View view = scrollView.getChildAt(0);
            minScrollX = 0;
            maxScrollX = view.getWidth() - scrollableWidth;
            if (maxScrollX < 0) {
                maxScrollX = 0;
            }
            minScrollY = 0;
            maxScrollY = view.getHeight() - scrollableHeight;
            if (maxScrollY < 0) {
                maxScrollY = 0;
            }
            captureScrollAtDrag();
        }

        void captureScrollAtDrag() {
            scrollXAtLastDrag = scrollView.getScrollX();
            scrollYAtLastDrag = scrollView.getScrollY();
        }

        /**
         * Animates the scroll linearly (a null interpolator means linear for ValueAnimator) from
         * the current offset to the limit, at 1.8 ms per dp; for example, 600 px at 480 dpi is 200
         * dp, which takes 360 ms.
         */
        void startScrolling(final int direction) {
            // This must come first: cancelling the old animator fires its end listener, which
            // clears both direction flags, so they are set only afterward.
            stopScrolling();
            if(direction == SCROLL_TOWARDS_MIN_DIRECTION) {
                scrollingTowardsMinDirection = true;
                scrollingTowardsMaxDirection = false;
            } else {
                scrollingTowardsMinDirection = false;
                scrollingTowardsMaxDirection = true;
            }
            int currentScroll = horizontal ? scrollView.getScrollX() : scrollView.getScrollY();
            int destination = horizontal ?
                    (scrollingTowardsMinDirection ? minScrollX : maxScrollX)
                    : (scrollingTowardsMinDirection ? minScrollY : maxScrollY);

            long scrollDistance = Math.abs(destination - currentScroll);
            long duration = (long) (convertPixelToDp((int)scrollDistance)*1.8f);

            scrollAnimator = ValueAnimator.ofInt(currentScroll, destination);
            scrollAnimator.setInterpolator(null);
            scrollAnimator.setDuration(duration);
            scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int scrollValue = (int) animation.getAnimatedValue();
                    if(horizontal) {
                        scrollView.setScrollX(scrollValue);
                    } else {
                        scrollView.setScrollY(scrollValue);
                    }
                    // Scrolling moves the content under a still finger, so the finger's point in
                    // this layout shifts by the scroll since the last move. Feeding that point to
                    // drag keeps the snapshot under the finger and lets reordering continue
                    // without the finger moving.
                    float x = lastFingerPoint.x + (scrollView.getScrollX() - scrollXAtLastDrag);
                    float y = lastFingerPoint.y + (scrollView.getScrollY() - scrollYAtLastDrag);
                    dragItem.drag(x, y);
                    performOperationForDrag();
                    if(autoScrollListener != null) {
                        autoScrollListener.onScrolling(scrollView.getScrollX(), scrollView.getScrollY());
                    }
                }
            });
            scrollAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // ValueAnimator calls this on cancel as well as on natural end, so the flags
                    // clear and onScrollEnd fires when the limit is reached, when scrolling stops,
                    // or when it switches direction.
                    scrollingTowardsMinDirection = false;
                    scrollingTowardsMaxDirection = false;
                    if(autoScrollListener != null) {
                        autoScrollListener.onScrollEnd(direction);
                    }
                }
            });
            scrollAnimator.start();
            if(autoScrollListener != null) {
                autoScrollListener.onScrollStart(direction);
            }
        }

        void stopScrolling() {
            // A finished or never-started animator is left alone.
            if(scrollAnimator != null && scrollAnimator.isRunning()) {
                scrollAnimator.cancel();
            }
        }
    }

    /**
     * The floating snapshot. The rect always has the full scaled size and drives hit tests and
     * auto-scroll, while currentWidth/currentHeight is the drawn size that animates between the
     * child size and the scaled size, centred in the rect.
     */
    private class DragItem{
        RectF rect;
        ValueAnimator animator;
        boolean visible = false;
        boolean movingTowardsMinDirection = false;
        boolean movingTowardsMaxDirection = false;
        float width, height;
        float scaledWidth, scaledHeight;
        float currentWidth, currentHeight;
        float touchDistanceX, touchDistanceY;
        float dragX, dragY;
        BitmapDrawable bitmapDrawable;

        /**
         * The rect starts scaled and centred on the child, and touchDistance keeps the finger's
         * offset from its top-left corner. For example, a 100-wide child at left 0 gives a scaled
         * left of -15, so a touch at 50 yields touchDistanceX 65. The drawn size starts unscaled
         * so that show can grow it.
         */
        DragItem(RectF childRect, float touchX, float touchY, BitmapDrawable bitmapDrawable){
            width = childRect.width();
            height = childRect.height();
            scaledWidth = width * selectedViewScale;
            scaledHeight = height * selectedViewScale;

            currentWidth = width;
            currentHeight = height;

            float left = childRect.centerX() - scaledWidth / 2;
            float top = childRect.centerY() - scaledHeight / 2;

            touchDistanceX = touchX - left;
            touchDistanceY = touchY - top;

            setRectPosition(left, top);

            this.dragX = touchX;
            this.dragY = touchY;

            this.bitmapDrawable = bitmapDrawable;
        }

        void drag(float newX, float newY) {
            // Direction comes only from the axis of orientation compared with the previous drag
            // point; an unchanged coordinate leaves both flags false.
            movingTowardsMinDirection = (isHorizontallyOriented() && newX < dragX) ||
                    (!isHorizontallyOriented() && newY < dragY);
            movingTowardsMaxDirection = (isHorizontallyOriented() && newX > dragX) ||
                    (!isHorizontallyOriented() && newY > dragY);
            setRectPosition(newX - touchDistanceX, newY - touchDistanceY);
            dragX = newX;
            dragY = newY;
            measureCurrentBounds();
            if(dragItemDrawingEnabled) {
                invalidate();
            }
        }

        private void setRectPosition(float left, float top){
            if(rect == null) {
                rect = new RectF();
            }
            rect.set(left, top, left + scaledWidth, top + scaledHeight);
        }

        /**
         * Centres the drawn size inside the rect, sets the bitmap bounds there, and reports the
         * same box in screen coordinates to the state listener.
         */
        private void measureCurrentBounds() {
            float left = rect.centerX() - currentWidth / 2;
            float top = rect.centerY() - currentHeight / 2;

            float right = left + currentWidth;
            float bottom = top + currentHeight;
            if(bitmapDrawable != null && dragItemDrawingEnabled) {
                bitmapDrawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
            }
            if(dragStateListener != null) {
                int location[] = new int[2];
                getLocationOnScreen(location);
                float left_screen = location[0] + left;
                float top_screen = location[1] + top;
                dragStateListener.listenDragRectOnScreen(left_screen, top_screen,
                        left_screen + (right - left), top_screen + (bottom - top));

            }
        }

        RectF getRectOnScreen() {
            int location[] = new int[2];
            getLocationOnScreen(location);
            float left = rect.left + location[0];
            float top = rect.top + location[1];
            float right = left + rect.width();
            float bottom = top + rect.height();
            return new RectF(left, top, right, bottom);
        }

        /**
         * Checks only the cross axis: the snapshot's centre must stay within this layout's height
         * when horizontal, or its width when vertical.
         */
        boolean isInBounds() {
            float height = getHeight();
            float width = getWidth();
            return  (isHorizontallyOriented() && dragItem.rect.centerY() >= 0 && dragItem.rect.centerY() <= height) ||
                    (!isHorizontallyOriented() && dragItem.rect.centerX() >= 0 && dragItem.rect.centerX() <= width);
        }

        void show(){
            // The visible flag makes repeated calls no-ops; onDragBegin gets the index found by
            // the long press.
            if(!visible) {
                if(dragStateListener != null){
                    dragStateListener.onDragBegin(currentSelectedPosition);
                }
                runShowHideAnimation();
            }
        }

        void hide(){
            // onDragEnd fires right away at the start of the shrink, while onDragItemHide waits
            // for its end.
            if(visible) {
                dragItemHiding = true;
                runShowHideAnimation();
                if(dragStateListener != null){
                    dragStateListener.onDragEnd();
                }
            }
        }

        /**
         * The target size is chosen from visible before it is toggled below. Position is
         * interpolated only while hiding, toward the slot from getDestinationPoint; while showing,
         * only the size changes around the rect's centre.
         */
        private void runShowHideAnimation(){
            if(animator != null && animator.isRunning()){
                animator.cancel();
            }
            final float fromWidth = currentWidth;
            final float toWidth = visible ? width : scaledWidth;
            final float fromHeight = currentHeight;
            final float toHeight = visible ? height : scaledHeight;

            final PointF fromPoint = new PointF(rect.left, rect.top);
            final PointF toPoint = getDestinationPoint();

            animator = ValueAnimator.ofFloat(0, 1);
            animator.setInterpolator(animationInterpolator);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();

                    currentWidth = getCurrentValue(fromWidth, toWidth, value);
                    currentHeight = getCurrentValue(fromHeight, toHeight, value);
                    if(dragItemHiding) {
                        float left = getCurrentValue(fromPoint.x, toPoint.x, value);
                        float top = getCurrentValue(fromPoint.y, toPoint.y, value);
                        setRectPosition(left, top);
                    }

                    measureCurrentBounds();

                    if(dragItemDrawingEnabled) {
                        invalidate();
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Teardown runs only after a hide animation. It restores the child's alpha,
                    // re-adds every view in childItems order so that the ViewGroup's child order
                    // matches the drag result, puts each view back at its captured x/y, and resets
                    // every drag field before notifying the listener.
                    if(!visible) {
                        childItems.get(currentSelectedPosition).makeVisible();
                        removeAllViews();
                        for(int i = 0; i<childItems.size(); i++){
                            ChildItem childItem = childItems.get(i);
                            View view = childItems.get(i).view;
                            view.setX(childItem.initialX);
                            view.setY(childItem.initialY);
                            addView(view);
                        }
                        childItems.clear();
                        dragItem = null;
                        scrollItem = null;
                        int pos = currentSelectedPosition;
                        currentSelectedPosition = INVALID_POSITION;
                        forcefullyMovedPosition = INVALID_POSITION;
                        isInDragMode = false;
                        invalidate();
                        // This is cleared last, after every other drag field is reset, so that
                        // touches are accepted again only once the state is consistent.
                        dragItemHiding = false;
                        if(dragStateListener != null){
                            dragStateListener.onDragItemHide(pos);
                        }
                    }
                }
            });
            // Toggled before start so that the end listener sees the state this animation leads
            // to.
            visible = !visible;
            animator.start();
        }

        /**
         * Returns the scaled rect's top-left centred on the selected child's current slot; with no
         * selection, it returns the rect's own position, so the snapshot shrinks in place.
         */
        private PointF getDestinationPoint() {
            PointF pointF = new PointF(rect.left, rect.top);
            if (currentSelectedPosition != INVALID_POSITION) {
                final RectF selectedChildRect = childItems.get(currentSelectedPosition).rect;
                float centerPointX = selectedChildRect.centerX();
                float centerPointY = selectedChildRect.centerY();
                pointF.set(centerPointX - scaledWidth / 2, centerPointY - scaledHeight / 2);
            }
            return pointF;
        }

        /**
         * Linear interpolation; for example, 100 to 130 at 0.5 gives 115.
         */
        private float getCurrentValue(float initialValue, float finalValue, float currentAnimationValue) {
            return initialValue + currentAnimationValue * (finalValue - initialValue);
        }
    }

    /**
     * Called once per reorder step with childItems indices; one drag can report several steps.
     */
    public interface MoveListener {
        void onChildMoved(int from, int to);
    }

    /**
     * Call order for one drag: onDragBegin at long press, listenDragRectOnScreen on each bounds
     * update, onDragEnd when release starts, onDragItemHide with the final index after the shrink
     * ends.
     */
    public interface DragStateListener{
        void onDragBegin(int position);
        void onDragEnd();
        void onDragItemHide(int position);
        void listenDragRectOnScreen(float left, float top, float right, float bottom);
    }

    /**
     * Start and end receive the direction constants above; onScrolling receives the container's
     * scroll offsets on each animation frame.
     */
    public interface AutoScrollListener {
        void onScrollStart(int direction);
        void onScrollEnd(int direction);
        void onScrolling(int scrollX, int scrollY);
    }
}
