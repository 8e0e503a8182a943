package app.touch;

import android.view.MotionEvent;

/**
 * Receives the raw MotionEvent together with the width and height of the source bitmap.
 */
public interface TouchListener {
    void onTouch(int width,int height,MotionEvent event);

}
