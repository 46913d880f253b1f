/*
 * Turns raw touch events on touchView into taps, double taps, long taps, swipes, one-finger
 * panning and pinch zoom, and shows the zoom by setting scale and translation on contentView
 * around its center pivot. The constructor installs the listeners. Each ACTION_DOWN clears the
 * per-gesture flags, MOVE events pan or pinch as they arrive, and ACTION_UP decides which
 * callback, if any, fires. zoomScale and the two translations are the shared state. Every change
 * to them passes through clampZoomTranslation and applyZoomAndScroll, so the view and ZoomListener
 * stay in step. In edit mode, strokes are reported in unscaled content coordinates, and swipes and
 * double taps are never detected.
 */
package top.caravan.ui.viewer;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * touchView receives the events, while contentView is the view that is scaled and moved; zooming,
 * clamping and content mapping need contentView to have a parent.
 */
public class ZoomPanController {
    /**
     * Bounds applied to every scale change, so content is never shown smaller than its own size or
     * more than four times larger.
     */
    private static final float MIN_ZOOM_SCALE = 1f;
    private static final float MAX_ZOOM_SCALE = 4f;

    private final View touchView;
    private final View contentView;
    private final TapListener tapListener;
    private final LongTapListener longTapListener;
    private final SwipeListener swipeListener;
    private final VerticalSwipeListener verticalSwipeListener;
    private final EditListener editListener;
    private final ZoomListener zoomListener;
    /**
     * Distance in pixels per axis within which a gesture still counts as a tap or a double tap.
     */
    private final int tapSlop;
    /**
     * Minimum travel on the dominant axis for a swipe; with a touch slop of 24 px this is 192 px.
     */
    private final int swipeThreshold;
    private final int longPressTimeout;
    private final int doubleTapTimeout;

    private float zoomScale = 1f;
    private float zoomTranslationX;
    private float zoomTranslationY;
    private float lastTouchX;
    private float lastTouchY;
    private float touchDownX;
    private float touchDownY;
    private float lastMultiTouchFocusX;
    private float lastMultiTouchFocusY;
    private float lastMultiTouchDistance;
    /**
     * Time of the last tap that may begin a double tap; 0 means there is none.
     */
    private long lastTapUpAt;
    private float lastTapUpX;
    private float lastTapUpY;
    private boolean isDraggingPage;
    private boolean isMultiTouchGesture;
    private boolean isEditGesture;
    /**
     * Set when tap-to-zoom fired on ACTION_DOWN, so ACTION_UP does not send a second onEditTap for
     * the same touch.
     */
    private boolean editZoomTriggeredOnDown;
    /**
     * Set by the long-tap runnable; while it is true, MOVE is ignored and the following UP fires
     * nothing else.
     */
    private boolean longTapTriggered;
    /**
     * Pending delayed callbacks posted on touchView; holding them lets a later event remove them
     * before they run.
     */
    private Runnable longTapRunnable;
    private Runnable singleTapRunnable;

    public ZoomPanController(
            View touchView,
            View contentView,
            TapListener tapListener,
            LongTapListener longTapListener,
            SwipeListener swipeListener,
            VerticalSwipeListener verticalSwipeListener,
            EditListener editListener,
            ZoomListener zoomListener) {
        this.touchView = touchView;
        this.contentView = contentView;
        this.tapListener = tapListener;
        this.longTapListener = longTapListener;
        this.swipeListener = swipeListener;
        this.verticalSwipeListener = verticalSwipeListener;
        this.editListener = editListener;
        this.zoomListener = zoomListener;
        ViewConfiguration configuration = ViewConfiguration.get(touchView.getContext());
        this.tapSlop = configuration.getScaledTouchSlop();
        // Derived from the touch slop so swipe distance scales with screen density.
        this.swipeThreshold = tapSlop * 8;
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
        this.doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        configureTouch();
    }

    /**
     * Restores the identity transform. Clearing the pinch distance makes the next pinch move
     * re-seed its baseline instead of comparing against a stale distance.
     */
    public void reset() {
        zoomScale = 1f;
        zoomTranslationX = 0f;
        zoomTranslationY = 0f;
        lastMultiTouchDistance = 0f;
        applyZoomAndScroll();
    }

    /**
     * The allowed translation range depends on the parent's size, so it is clamped again after a
     * resize.
     */
    public void onHostSizeChanged() {
        clampZoomTranslation();
        applyZoomAndScroll();
    }

    public boolean isZoomed() {
        return zoomScale > MIN_ZOOM_SCALE;
    }

    /**
     * Maps the touch to a content point at the current scale, then picks a translation that puts
     * that point at the parent's center at the new scale. Example: content and parent 1000 px
     * wide, content at left 0, scale 1, no translation, touch at 250: contentX = 250; at target 2,
     * tx = 500 - 500 - (250 - 500) * 2 = 500, which is exactly the clamp limit (2000 - 1000) / 2.
     */
    public void zoomToPoint(float touchX, float touchY, float targetScale) {
        View parent = (View) contentView.getParent();
        // Does nothing until contentView is laid out, because the math divides by and centers on
        // its size.
        if (parent == null || contentView.getWidth() <= 0 || contentView.getHeight() <= 0) {
            return;
        }
        float pageX = getTouchXInPageParent(touchX, parent);
        float pageY = getTouchYInPageParent(touchY, parent);
        float viewCenterInParentX = contentView.getLeft() + contentView.getWidth() / 2f;
        float viewCenterInParentY = contentView.getTop() + contentView.getHeight() / 2f;
        float contentX = contentView.getWidth() / 2f + (pageX - viewCenterInParentX - zoomTranslationX) / zoomScale;
        float contentY = contentView.getHeight() / 2f + (pageY - viewCenterInParentY - zoomTranslationY) / zoomScale;
        // A request such as 8 is clamped to 4 before the translation is computed.
        zoomScale = clamp(targetScale, MIN_ZOOM_SCALE, MAX_ZOOM_SCALE);
        // Center the touched content point in the parent at the new scale
        zoomTranslationX = parent.getWidth() / 2f - viewCenterInParentX - (contentX - contentView.getWidth() / 2f) * zoomScale;
        zoomTranslationY = parent.getHeight() / 2f - viewCenterInParentY - (contentY - contentView.getHeight() / 2f) * zoomScale;
        clampZoomTranslation();
        applyZoomAndScroll();
    }

    /**
     * The touch listener consumes every event, so the platform's own click detection does not run;
     * the click and long-click listeners fire only through performClick and performLongClick
     * called from this class.
     */
    private void configureTouch() {
        touchView.setOnClickListener(view -> tapListener.onSingleTap());
        touchView.setOnLongClickListener(view -> {
            // Reports the position of the last ACTION_DOWN, or of the remaining finger after a
            // pointer lifted, in touchView coordinates.
            longTapListener.onLongTap(touchDownX, touchDownY);
            return true;
        });
        touchView.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch stops the delayed single tap from firing; if this touch ends as
                    // a tap close by, handleTap reads it as a double tap.
                    cancelPendingSingleTap();
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    isDraggingPage = false;
                    isMultiTouchGesture = false;
                    isEditGesture = false;
                    editZoomTriggeredOnDown = false;
                    longTapTriggered = false;
                    lastMultiTouchDistance = 0f;
                    // In edit mode, no long tap is scheduled while drawing. Tap-to-zoom fires on
                    // down and is flagged, and a stroke starts only when drawing and tap-to-zoom
                    // did not fire.
                    if (editListener != null && editListener.isEditing()) {
                        if (editListener.isDrawing()) {
                            cancelLongTap();
                        } else {
                            scheduleLongTap(view);
                        }
                        if (editListener.shouldEnterTapToZoom()) {
                            editListener.onEditTap(event.getX(), event.getY());
                            editZoomTriggeredOnDown = true;
                        }
                        if (editListener.isDrawing() && !editZoomTriggeredOnDown) {
                            isEditGesture = true;
                            // Stroke coordinates are mapped through the current zoom, so the
                            // listener receives positions in the unscaled content.
                            editListener.onEditDown(mapTouchToContentX(event.getX()), mapTouchToContentY(event.getY()));
                        }
                    } else {
                        scheduleLongTap(view);
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger turns the touch into a pinch: the long tap is dropped, any
                    // stroke is aborted, and the pinch baseline is seeded so the first MOVE has a
                    // ratio to compare against.
                    cancelLongTap();
                    if (isEditGesture && editListener != null) {
                        editListener.onEditCancel();
                        isEditGesture = false;
                    }
                    if (event.getPointerCount() >= 2) {
                        isMultiTouchGesture = true;
                        updateMultiTouchState(event);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Small jitter within the slop keeps a pending long tap alive.
                    if (movedBeyondTapSlop(event)) {
                        cancelLongTap();
                    }
                    if (!longTapTriggered) {
                        // Priority goes to a pinch with two or more fingers, then an edit stroke,
                        // then a one-finger pan; the pan runs only when zoomed in.
                        if (event.getPointerCount() >= 2) {
                            transformZoomedPageWithMultiTouch(event);
                        } else if (isEditGesture && editListener != null) {
                            editListener.onEditMove(mapTouchToContentX(event.getX()), mapTouchToContentY(event.getY()));
                        } else if (zoomScale > MIN_ZOOM_SCALE) {
                            scrollZoomedPageWithOneFinger(event);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    cancelLongTap();
                    float deltaX = event.getX() - touchDownX;
                    float deltaY = event.getY() - touchDownY;
                    // Edit mode handles its own ending and resets the gesture flags, so swipes and
                    // double taps are never detected while editing.
                    if (editListener != null && editListener.isEditing()) {
                        if (isEditGesture) {
                            // A stroke that never left the slop, made while unzoomed with
                            // tap-to-zoom requested, is discarded and sent as a zoom tap instead.
                            if (isTap(deltaX, deltaY) && !editZoomTriggeredOnDown && !isZoomed() && editListener.shouldEnterTapToZoom()) {
                                editListener.onEditCancel();
                                editListener.onEditTap(event.getX(), event.getY());
                            } else {
                                editListener.onEditUp(mapTouchToContentX(event.getX()), mapTouchToContentY(event.getY()));
                            }
                            isEditGesture = false;
                        } else if (!editZoomTriggeredOnDown && isTap(deltaX, deltaY) && !isZoomed() && editListener.shouldEnterTapToZoom()) {
                            editListener.onEditTap(event.getX(), event.getY());
                        }
                        isDraggingPage = false;
                        isMultiTouchGesture = false;
                        editZoomTriggeredOnDown = false;
                        lastMultiTouchDistance = 0f;
                    } else if (longTapTriggered) {
                        longTapTriggered = false;
                    } else if (isDraggingPage || isMultiTouchGesture) {
                        isDraggingPage = false;
                        isMultiTouchGesture = false;
                        lastMultiTouchDistance = 0f;
                    } else if (isTap(deltaX, deltaY)) {
                        handleTap(view, event.getX(), event.getY());
                    } else if (!isZoomed() && isVerticalSwipe(deltaX, deltaY)) {
                        resetTapTracking();
                        verticalSwipeListener.onSwipe(deltaY < 0f ? -1 : 1);
                    } else if (!isZoomed() && isHorizontalSwipe(deltaX, deltaY)) {
                        resetTapTracking();
                        // Swiping toward the left moves forward
                        swipeListener.onSwipe(deltaX < 0f ? 1 : -1);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // Drops every pending callback and flag, and aborts an active stroke. The
                    // recorded first tap is kept.
                    cancelLongTap();
                    cancelPendingSingleTap();
                    isDraggingPage = false;
                    isMultiTouchGesture = false;
                    if (isEditGesture && editListener != null) {
                        editListener.onEditCancel();
                    }
                    isEditGesture = false;
                    editZoomTriggeredOnDown = false;
                    longTapTriggered = false;
                    lastMultiTouchDistance = 0f;
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    cancelLongTap();
                    updateTouchStateAfterPointerUp(event);
                    return true;
                default:
                    return true;
            }
        });
    }

    /**
     * Uses one of three paths: immediate click when the listener opts out of double taps; a double
     * tap when this up matches the recorded one; otherwise a single tap delayed by the double-tap
     * timeout.
     */
    private void handleTap(View view, float x, float y) {
        if (tapListener.shouldHandleSingleTapImmediately()) {
            resetTapTracking();
            view.performClick();
            return;
        }
        if (isDoubleTap(x, y)) {
            cancelPendingSingleTap();
            resetTapTracking();
            tapListener.onDoubleTap();
            return;
        }
        // Records this tap before posting, so a second tap within the timeout can match it in
        // isDoubleTap.
        lastTapUpAt = System.currentTimeMillis();
        lastTapUpX = x;
        lastTapUpY = y;
        cancelPendingSingleTap();
        singleTapRunnable = () -> {
            // The runnable clears its own reference, so cancelPendingSingleTap does not try to
            // remove a callback that has already run.
            singleTapRunnable = null;
            resetTapTracking();
            view.performClick();
        };
        view.postDelayed(singleTapRunnable, doubleTapTimeout);
    }

    private void scheduleLongTap(View view) {
        // Only one long tap can be pending; rescheduling replaces the earlier one.
        cancelLongTap();
        longTapRunnable = () -> {
            // The flag is set before performLongClick, so the UP that follows is swallowed instead
            // of read as a tap.
            longTapTriggered = true;
            view.performLongClick();
        };
        view.postDelayed(longTapRunnable, longPressTimeout);
    }

    private void cancelLongTap() {
        if (longTapRunnable != null) {
            // The view that posted the runnable is the one passed to the touch listener, which is
            // touchView, so removing it here matches the post.
            touchView.removeCallbacks(longTapRunnable);
            longTapRunnable = null;
        }
    }

    private void cancelPendingSingleTap() {
        if (singleTapRunnable != null) {
            touchView.removeCallbacks(singleTapRunnable);
            singleTapRunnable = null;
        }
    }

    private boolean isDoubleTap(float x, float y) {
        // Example with slop 24: a previous tap at (100, 100) and this one at (120, 90) within the
        // timeout count as a double tap; a zero timestamp never matches.
        return lastTapUpAt > 0L
                && System.currentTimeMillis() - lastTapUpAt <= doubleTapTimeout
                && Math.abs(x - lastTapUpX) <= tapSlop
                && Math.abs(y - lastTapUpY) <= tapSlop;
    }

    private void resetTapTracking() {
        lastTapUpAt = 0L;
        lastTapUpX = 0f;
        lastTapUpY = 0f;
    }

    private boolean movedBeyondTapSlop(MotionEvent event) {
        // Checked per axis, not by Euclidean distance: a move of (20, 20), about 28 px, stays
        // inside a 24 px slop.
        return Math.abs(event.getX() - touchDownX) > tapSlop
                || Math.abs(event.getY() - touchDownY) > tapSlop;
    }

    private boolean isTap(float deltaX, float deltaY) {
        return Math.abs(deltaX) <= tapSlop && Math.abs(deltaY) <= tapSlop;
    }

    private boolean isHorizontalSwipe(float deltaX, float deltaY) {
        return Math.abs(deltaX) >= swipeThreshold && Math.abs(deltaX) > Math.abs(deltaY);
    }

    private boolean isVerticalSwipe(float deltaX, float deltaY) {
        return Math.abs(deltaY) >= swipeThreshold && Math.abs(deltaY) > Math.abs(deltaX);
    }

    /**
     * Pans by the change since the previous event. isDraggingPage turns on only once the total
     * travel leaves the slop, so a slightly shaky tap on a zoomed page still counts as a tap on
     * UP.
     */
    private void scrollZoomedPageWithOneFinger(MotionEvent event) {
        float dx = event.getX() - lastTouchX;
        float dy = event.getY() - lastTouchY;
        float totalDx = event.getX() - touchDownX;
        float totalDy = event.getY() - touchDownY;
        if (Math.abs(totalDx) > tapSlop || Math.abs(totalDy) > tapSlop) {
            isDraggingPage = true;
        }
        zoomTranslationX += dx;
        zoomTranslationY += dy;
        clampZoomTranslation();
        applyZoomAndScroll();
        // The last position is updated after applying, so the next MOVE adds only new motion.
        lastTouchX = event.getX();
        lastTouchY = event.getY();
    }

    private void transformZoomedPageWithMultiTouch(MotionEvent event) {
        float currentFocusX = getMultiTouchFocusX(event);
        float currentFocusY = getMultiTouchFocusY(event);
        float currentDistance = getMultiTouchDistance(event);
        // A zero distance means the baseline was lost, for example after a pointer lifted; this
        // event only re-seeds it.
        if (lastMultiTouchDistance <= 0f) {
            updateMultiTouchState(event);
            return;
        }
        float oldScale = zoomScale;
        // Scale follows the ratio of finger spreads: 1.5 with a spread going from 200 to 240 gives
        // 1.8. The baseline is updated even when clamped, so pinching past 4 does not build up
        // hidden scale.
        float newScale = clamp(oldScale * currentDistance / lastMultiTouchDistance, MIN_ZOOM_SCALE, MAX_ZOOM_SCALE);
        // This runs while zoomScale still holds the old scale; the translation it computes is
        // clamped afterwards.
        transformZoomedPageBetweenFocusPoints(lastMultiTouchFocusX, lastMultiTouchFocusY, currentFocusX, currentFocusY, oldScale, newScale);
        zoomScale = newScale;
        isDraggingPage = true;
        clampZoomTranslation();
        applyZoomAndScroll();
        lastMultiTouchFocusX = currentFocusX;
        lastMultiTouchFocusY = currentFocusY;
        lastMultiTouchDistance = currentDistance;
    }

    // Keeps the content point under the previous focus under the current focus after rescaling
    private void transformZoomedPageBetweenFocusPoints(
            float lastFocusX,
            float lastFocusY,
            float currentFocusX,
            float currentFocusY,
            float oldScale,
            float newScale) {
        View parent = (View) contentView.getParent();
        if (parent == null || oldScale <= 0f) {
            return;
        }
        float lastPageX = getTouchXInPageParent(lastFocusX, parent);
        float lastPageY = getTouchYInPageParent(lastFocusY, parent);
        float currentPageX = getTouchXInPageParent(currentFocusX, parent);
        float currentPageY = getTouchYInPageParent(currentFocusY, parent);
        float viewCenterInParentX = contentView.getLeft() + contentView.getWidth() / 2f;
        float viewCenterInParentY = contentView.getTop() + contentView.getHeight() / 2f;
        float scaleRatio = newScale / oldScale;
        // The content offset from the center under the old focus, (lastPage - center - tx), is
        // scaled by the ratio and placed under the new focus. Example: center 500, tx 0, both
        // focuses at 700, ratio 2 gives tx = 200 - 400 = -200, and the point stays at 500 + 400 -
        // 200 = 700.
        zoomTranslationX = currentPageX - viewCenterInParentX
                - (lastPageX - viewCenterInParentX - zoomTranslationX) * scaleRatio;
        zoomTranslationY = currentPageY - viewCenterInParentY
                - scaleRatio * (lastPageY - viewCenterInParentY - zoomTranslationY);
    }

    private void updateMultiTouchState(MotionEvent event) {
        lastMultiTouchFocusX = getMultiTouchFocusX(event);
        lastMultiTouchFocusY = getMultiTouchFocusY(event);
        lastMultiTouchDistance = getMultiTouchDistance(event);
    }

    private void updateTouchStateAfterPointerUp(MotionEvent event) {
        // During POINTER_UP the lifting pointer is still counted in the event, hence the
        // subtraction.
        int remainingPointerCount = event.getPointerCount() - 1;
        if (remainingPointerCount <= 0) {
            lastMultiTouchDistance = 0f;
            return;
        }
        // With one finger left, both touchDown and lastTouch move to that finger, so a one-finger
        // pan continues without a jump and later deltas measure from there.
        if (remainingPointerCount == 1) {
            int remainingIndex = getFirstRemainingPointerIndex(event);
            if (remainingIndex >= 0) {
                lastTouchX = event.getX(remainingIndex);
                lastTouchY = event.getY(remainingIndex);
                touchDownX = lastTouchX;
                touchDownY = lastTouchY;
            }
            lastMultiTouchDistance = 0f;
            return;
        }
        updateMultiTouchStateExcludingActionPointer(event);
    }

    /**
     * Returns the lowest index other than the lifting one, or -1 if the event has no other
     * pointer.
     */
    private int getFirstRemainingPointerIndex(MotionEvent event) {
        int actionIndex = event.getActionIndex();
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != actionIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the pinch baseline from the remaining pointers only, so the next MOVE, which no
     * longer includes the lifted finger, compares against the same fingers. Distance uses the
     * first two remaining pointers, the same kind of pair getMultiTouchDistance measures.
     */
    private void updateMultiTouchStateExcludingActionPointer(MotionEvent event) {
        int actionIndex = event.getActionIndex();
        float focusX = 0f;
        float focusY = 0f;
        int remainingCount = 0;
        int firstRemainingIndex = -1;
        int secondRemainingIndex = -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == actionIndex) {
                continue;
            }
            focusX += event.getX(i);
            focusY += event.getY(i);
            if (firstRemainingIndex < 0) {
                firstRemainingIndex = i;
            } else if (secondRemainingIndex < 0) {
                secondRemainingIndex = i;
            }
            remainingCount++;
        }
        if (remainingCount <= 0) {
            lastMultiTouchDistance = 0f;
            return;
        }
        lastMultiTouchFocusX = focusX / remainingCount;
        lastMultiTouchFocusY = focusY / remainingCount;
        lastMultiTouchDistance = secondRemainingIndex >= 0
                ? getDistanceBetweenPointers(event, firstRemainingIndex, secondRemainingIndex)
                : 0f;
    }

    /**
     * Averages every pointer in the event, including one that is lifting; it is called only from
     * MOVE and POINTER_DOWN paths.
     */
    private float getMultiTouchFocusX(MotionEvent event) {
        float focusX = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) {
            focusX += event.getX(i);
        }
        return focusX / event.getPointerCount();
    }

    private float getMultiTouchFocusY(MotionEvent event) {
        float focusY = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) {
            focusY += event.getY(i);
        }
        return focusY / event.getPointerCount();
    }

    /**
     * Only pointers 0 and 1 decide the spread, so a third finger moves the focus but not the
     * scale.
     */
    private float getMultiTouchDistance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0f;
        }
        return getDistanceBetweenPointers(event, 0, 1);
    }

    private float getDistanceBetweenPointers(MotionEvent event, int firstPointerIndex, int secondPointerIndex) {
        float dx = event.getX(secondPointerIndex) - event.getX(firstPointerIndex);
        float dy = event.getY(secondPointerIndex) - event.getY(firstPointerIndex);
        return (float) Math.hypot(dx, dy);
    }

    // Converts a coordinate local to touchView into the coordinate space of the given parent
    private float getTouchXInPageParent(float touchX, View parent) {
        // Adds the screen offset between touchView and the parent: if touchView starts at screen x
        // 0 and the parent at 40, touch x 100 maps to 60.
        int[] touchLocation = new int[2];
        int[] parentLocation = new int[2];
        touchView.getLocationOnScreen(touchLocation);
        parent.getLocationOnScreen(parentLocation);
        return touchX + touchLocation[0] - parentLocation[0];
    }

    private float getTouchYInPageParent(float touchY, View parent) {
        int[] touchLocation = new int[2];
        int[] parentLocation = new int[2];
        touchView.getLocationOnScreen(touchLocation);
        parent.getLocationOnScreen(parentLocation);
        return touchY + touchLocation[1] - parentLocation[1];
    }

    /**
     * Reverses the center-pivot scale and translation. Example: content 1000 px wide at left 0,
     * scale 2, tx 0, page x 700 gives 500 + (700 - 500) / 2 = 600. Before layout the raw touch
     * coordinate is returned unchanged.
     */
    private float mapTouchToContentX(float touchX) {
        View parent = (View) contentView.getParent();
        if (parent == null || contentView.getWidth() <= 0) {
            return touchX;
        }
        float pageX = getTouchXInPageParent(touchX, parent);
        float viewCenterInParentX = contentView.getLeft() + contentView.getWidth() / 2f;
        return contentView.getWidth() / 2f + (pageX - viewCenterInParentX - zoomTranslationX) / zoomScale;
    }

    private float mapTouchToContentY(float touchY) {
        View parent = (View) contentView.getParent();
        if (parent == null || contentView.getHeight() <= 0) {
            return touchY;
        }
        float pageY = getTouchYInPageParent(touchY, parent);
        float viewCenterInParentY = contentView.getTop() + contentView.getHeight() / 2f;
        return contentView.getHeight() / 2f + (pageY - viewCenterInParentY - zoomTranslationY) / zoomScale;
    }

    private void applyZoomAndScroll() {
        if (contentView == null) {
            return;
        }
        // The pivot is reset on every call because the mapping and focus formulas all assume
        // scaling about the view's center.
        contentView.setPivotX(contentView.getWidth() / 2f);
        contentView.setPivotY(contentView.getHeight() / 2f);
        contentView.setScaleX(zoomScale);
        contentView.setScaleY(zoomScale);
        contentView.setTranslationX(zoomTranslationX);
        contentView.setTranslationY(zoomTranslationY);
        if (zoomListener != null) {
            // Notified on every apply, including resets and clamps that leave the scale unchanged.
            zoomListener.onZoomChanged(zoomScale);
        }
    }

    private void clampZoomTranslation() {
        if (contentView == null) {
            return;
        }
        View parent = (View) contentView.getParent();
        if (parent == null) {
            return;
        }
        // Translation may reach half the amount by which the scaled content exceeds the parent.
        // Content and parent 1000 px wide at scale 2 allow ±500; at scale 1 the limit is 0, so
        // unzoomed content cannot be moved.
        float maxX = Math.max(0f, (contentView.getWidth() * zoomScale - parent.getWidth()) / 2f);
        float maxY = Math.max(0f, (contentView.getHeight() * zoomScale - parent.getHeight()) / 2f);
        zoomTranslationX = clamp(zoomTranslationX, -maxX, maxX);
        zoomTranslationY = clamp(zoomTranslationY, -maxY, maxY);
    }

    private float clamp(float value, float min, float max) {
        // If min exceeds max, min wins.
        return Math.max(min, Math.min(max, value));
    }

    public interface TapListener {
        /**
         * Returning true makes single taps fire at once through the click listener, and no double
         * taps are detected.
         */
        boolean shouldHandleSingleTapImmediately();

        void onSingleTap();

        void onDoubleTap();
    }

    public interface LongTapListener {
        /**
         * Receives coordinates in touchView's local space, not content space.
         */
        void onLongTap(float touchX, float touchY);
    }

    public interface SwipeListener {
        /**
         * Receives +1 for a swipe toward the left and -1 for a swipe toward the right.
         */
        void onSwipe(int direction);
    }

    public interface VerticalSwipeListener {
        /**
         * Receives -1 for an upward swipe and +1 for a downward one.
         */
        void onSwipe(int direction);
    }

    public interface EditListener {
        boolean isEditing();

        boolean isDrawing();

        boolean shouldEnterTapToZoom();

        /**
         * The down, move and up calls receive content coordinates already mapped through the zoom;
         * onEditTap receives raw touchView coordinates instead.
         */
        void onEditDown(float contentX, float contentY);

        void onEditMove(float contentX, float contentY);

        void onEditUp(float contentX, float contentY);

        void onEditTap(float localX, float localY);

        /**
         * Called when a stroke is abandoned: on a second finger, a cancel event, or a stroke
         * turned into a zoom tap.
         */
        void onEditCancel();
    }

    public interface ZoomListener {
        void onZoomChanged(float scale);
    }
}
