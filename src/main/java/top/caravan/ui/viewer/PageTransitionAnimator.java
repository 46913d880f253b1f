/*
 * Plays a page-turn effect. The current content is drawn into a bitmap and shown as the backdrop's
 * background in front; onMidpoint then lets the caller swap the real content underneath. The
 * backdrop then rotates about one vertical edge until nearly edge-on, revealing the new content.
 * On completion the backdrop's previous background is restored, the backdrop is hidden, the
 * content slider returns to the front and onEnd runs. animating stays true from the start of the
 * turn until just before onEnd.
 */
package top.caravan.ui.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class PageTransitionAnimator {
    /**
     * Stops just short of 90 degrees, at which the backdrop would be seen exactly edge-on.
     */
    private static final float TURN_ANGLE_DEGREES = 88f;
    private static final float CAMERA_DISTANCE_MULTIPLIER = 18f;

    private final View backdrop;
    private final View contentHost;
    private final View contentSlider;
    private final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    private boolean animating;
    private Bitmap backdropSnapshot;
    private Drawable backdropBackground;

    public PageTransitionAnimator(View backdrop, View contentHost, View contentSlider) {
        this.backdrop = backdrop;
        this.contentHost = contentHost;
        this.contentSlider = contentSlider;
    }

    public boolean isAnimating() {
        return animating;
    }

    public int getContentWidth() {
        return contentHost.getWidth();
    }

    /**
     * Before layout (zero width) both callbacks run at once with no animation. A positive
     * direction pivots on the left edge and rotates to -88 degrees, any other value on the right
     * edge to +88.
     */
    public void animate(int direction, int durationMs, Runnable onMidpoint, Runnable onEnd) {
        int width = contentHost.getWidth();
        int height = contentHost.getHeight();
        if (width <= 0) {
            run(onMidpoint);
            run(onEnd);
            return;
        }

        animating = true;
        resetTransforms();
        // The snapshot must be taken before onMidpoint changes the content, so the backdrop shows
        // the outgoing page.
        showBackdropSnapshot(width, height);
        backdrop.bringToFront();
        backdrop.setVisibility(View.VISIBLE);
        run(onMidpoint);
        prepareTurn(direction, width, height);
        backdrop.animate()
                .rotationY(getCollapseRotation(direction))
                .setDuration(durationMs)
                .setInterpolator(interpolator)
                .withEndAction(() -> finishAnimation(onEnd))
                .start();
    }

    private void prepareTurn(int direction, int width, int height) {
        // Cancels any running turn so its end action cannot reset the transforms set up for this
        // one.
        backdrop.animate().cancel();
        backdrop.setPivotX(direction > 0 ? 0f : width);
        backdrop.setPivotY(height / 2f);
        // A large camera distance keeps the 3D rotation from distorting heavily; 1080x1920 at
        // density 3 gives 1920 * 3 * 18 = 103680.
        backdrop.setCameraDistance(getCameraDistance(width, height));
        backdrop.setRotationY(0f);
        backdrop.setTranslationX(0f);
    }

    private void finishAnimation(Runnable onEnd) {
        resetTransforms();
        clearBackdropSnapshot();
        backdrop.setVisibility(View.GONE);
        // Undoes the bringToFront of the backdrop so the content view is on top again for touch
        // and drawing.
        contentSlider.bringToFront();
        animating = false;
        run(onEnd);
    }

    private void resetTransforms() {
        backdrop.animate().cancel();
        backdrop.setRotationY(0f);
        backdrop.setTranslationX(0f);
    }

    private void showBackdropSnapshot(int width, int height) {
        clearBackdropSnapshot();
        // Kept so clearBackdropSnapshot can put back the backdrop's own background after the turn.
        backdropBackground = backdrop.getBackground();
        backdropSnapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backdropSnapshot);
        // Draws the slider's current content at its present size into a bitmap matching the host's
        // width and height.
        contentSlider.draw(canvas);
        backdrop.setBackground(new BitmapDrawable(contentHost.getResources(), backdropSnapshot));
    }

    private void clearBackdropSnapshot() {
        // Only restore the saved background when a snapshot replaced it.
        if (backdropSnapshot != null) {
            backdrop.setBackground(backdropBackground);
            backdropBackground = null;
        }
        if (backdropSnapshot != null) {
            backdropSnapshot.recycle();
            backdropSnapshot = null;
        }
    }

    private float getCameraDistance(int width, int height) {
        float density = contentSlider.getResources().getDisplayMetrics().density;
        return Math.max(width, height) * density * CAMERA_DISTANCE_MULTIPLIER;
    }

    private void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    private float getCollapseRotation(int direction) {
        // Negative for a forward turn so the edge away from the left-edge pivot swings away from
        // the viewer.
        return direction > 0 ? -TURN_ANGLE_DEGREES : TURN_ANGLE_DEGREES;
    }
}
