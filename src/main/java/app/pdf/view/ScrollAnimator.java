/*
 * Drives a PDFView's scrolling and zooming: 400 ms decelerating ValueAnimators for offset moves
 * and zooms, and an OverScroller for flings. Each animation frame moves the view and loads the
 * page under the new offset. When an animation ends or is cancelled, the listeners reload pages
 * and ask the scroll handle to hide after a delay. Starting any motion first stops the one in
 * progress, so at most one animator or fling runs at a time.
 */
package app.pdf.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import org.zaldatec.seal.sdk.pdfviewer.PDFView;

public class ScrollAnimator {

    public PDFView pdfView;

    public OverScroller scroller;

    public ValueAnimator animator;

    /**
     * True from fling until the frame on which the scroller finishes; it marks the one-time
     * end-of-fling work in computeScroll.
     */
    public boolean flinging = false;

    /**
     * Set by animateTo and cleared by the X and Y listeners when their animation ends or is
     * cancelled.
     */
    public boolean animating = false;

    public ScrollAnimator(PDFView pdfView) {
        this.pdfView = pdfView;
        scroller = new OverScroller(pdfView.getContext());
    }

    /**
     * Called by the caller on each frame. While the scroller is still moving, the view follows the
     * fling position. On the first finished frame after a fling, it loads pages, hides the handle
     * and snaps to a page.
     */
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            pdfView.moveTo(scroller.getCurrX(), scroller.getCurrY());
            pdfView.loadPageByOffset();
        } else if (flinging) {
            flinging = false;
            pdfView.loadPages();
            hideHandle();
            pdfView.performPageSnap();
        }
    }

    /**
     * progress is the target offset along the swipe axis. For example, on a vertical view
     * animateTo(-1200) animates the y offset from its current value to -1200.
     */
    public void animateTo(float progress) {
        if (pdfView.isSwipeVertical()) {
            animateY(pdfView.getCurrentYOffset(), progress);
        } else {
            animateX(pdfView.getCurrentXOffset(), progress);
        }
        // Set after the animator starts, because stopAnimation cancels any previous animator and
        // that animator's listener clears the flag.
        animating = true;
    }

    public void animateX(float xCurrent, float xTo) {
        stopAnimation();
        animator = ValueAnimator.ofFloat(xCurrent, xTo);

        XAnimationListener xAnimation = new XAnimationListener();
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(xAnimation);
        animator.addListener(xAnimation);
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Animates the zoom from startScale to endScale around the fixed point (x, y); the animating
     * flag is not set for this.
     */
    public void animateXY(float x, float y, float startScale, float endScale) {
        stopAnimation();
        animator = ValueAnimator.ofFloat(startScale, endScale);

        animator.setInterpolator(new DecelerateInterpolator());

        XYAnimationListener xyAnimation = new XYAnimationListener(x, y);
        animator.addUpdateListener(xyAnimation);
        animator.addListener(xyAnimation);

        animator.setDuration(400);
        animator.start();
    }

    /**
     * The scroller only computes positions; computeScroll applies them to the view.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        stopAnimation();
        flinging = true;
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    public final void hideHandle() {
        if (pdfView.getScrollHandle() != null) {
            pdfView.getScrollHandle().hideDelayed();
        }
    }

    public void animateY(float yCurrent, float yTo) {
        stopAnimation();
        animator = ValueAnimator.ofFloat(yCurrent, yTo);

        YAnimationListener yAnimation = new YAnimationListener();
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(yAnimation);
        animator.addListener(yAnimation);
        animator.setDuration(400);
        animator.start();
    }

    /**
     * True while a fling or an animateTo animation is running.
     */
    public boolean isBusy() {
        return flinging || animating;
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        stopFling();
    }

    public void stopFling() {
        flinging = false;
        // Forcing the scroller to finish makes the next computeScrollOffset return false. Since
        // flinging is already cleared, computeScroll then skips the end-of-fling page snap.
        scroller.forceFinished(true);
    }

    public class XAnimationListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float x = (float) animation.getAnimatedValue();
            pdfView.moveTo(x, pdfView.getCurrentYOffset());
            pdfView.loadPageByOffset();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            pdfView.loadPages();
            animating = false;
            hideHandle();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            pdfView.loadPages();
            animating = false;
            hideHandle();
        }
    }

    public class YAnimationListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float y = (float) animation.getAnimatedValue();
            pdfView.moveTo(pdfView.getCurrentXOffset(), y);
            pdfView.loadPageByOffset();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            pdfView.loadPages();
            animating = false;
            hideHandle();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            pdfView.loadPages();

            animating = false;
            hideHandle();
        }
    }


    public class XYAnimationListener implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
        public final float x, y;

        public XYAnimationListener(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float scale = (float) animation.getAnimatedValue();
            pdfView.zoomCenteredTo(scale, new PointF(x, y));
        }


        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            pdfView.loadPages();
            // Only a completed zoom snaps to a page; a cancelled one just reloads pages.
            pdfView.performPageSnap();
            hideHandle();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            pdfView.loadPages();
            hideHandle();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
