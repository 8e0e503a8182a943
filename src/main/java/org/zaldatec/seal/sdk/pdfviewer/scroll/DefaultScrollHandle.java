/*
 * A TextView scroll handle for PDFView. setupLayout stores the view and attaches the handle; it
 * must run before setScroll or destroyLayout, which both use the stored pdfView. The handle starts
 * invisible. show makes it visible and cancels any pending hide, while hideDelayed schedules hide
 * one second later on the main thread.
 */
package org.zaldatec.seal.sdk.pdfviewer.scroll;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zaldatec.seal.sdk.pdfviewer.PDFView;

/**
 * The page number in a box at the right edge (bottom edge when pages swipe horizontally), placed
 * along that edge in proportion to the scroll position.
 */
public class DefaultScrollHandle extends TextView implements ScrollHandle {
    private static final int HIDE_DELAY_MS = 1000;

    /**
     * Main-looper handler, so the delayed hide runs on the UI thread, where visibility changes are
     * made.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = this::hide;
    private PDFView pdfView;

    public DefaultScrollHandle(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // Converts 8 dp to pixels, e.g. 16 px at density 2.
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setVisibility(INVISIBLE);
    }

    @Override
    public void setupLayout(PDFView pdfView) {
        this.pdfView = pdfView;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the handle to the edge that it slides along, matching the swipe direction.
        lp.addRule(pdfView.isSwipeVertical() ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_BOTTOM);
        pdfView.addView(this, lp);
    }

    @Override
    public void destroyLayout() {
        handler.removeCallbacks(hideRunnable);
        pdfView.removeView(this);
    }

    @Override
    public void setScroll(float position) {
        if (pdfView.isSwipeVertical()) {
            // Spreads the handle over the room left along the edge: with position 0.5, a 1000 px
            // view and a 100 px handle, it moves 450 px.
            setTranslationY(position * (pdfView.getHeight() - getHeight()));
        } else {
            setTranslationX(position * (pdfView.getWidth() - getWidth()));
        }
    }

    @Override
    public void setPageNum(int pageNum) {
        setText(String.valueOf(pageNum));
    }

    @Override
    public void show() {
        // Drops a pending hide, so a handle shown again is not hidden by an earlier hideDelayed.
        handler.removeCallbacks(hideRunnable);
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(INVISIBLE);
    }

    @Override
    public void hideDelayed() {
        // Earlier posts are not removed here, so each call schedules its own hide.
        handler.postDelayed(hideRunnable, HIDE_DELAY_MS);
    }
}
