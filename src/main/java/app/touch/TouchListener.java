package app.touch;

import android.view.MotionEvent;

/**
 * Receives the raw MotionEvent together with two int values chosen by the caller.
 */
public interface TouchListener {
    void onTouch(int key,int pairs,MotionEvent event);

}
