package seal.core.kit.base.view.listener;

import android.view.MotionEvent;

/** Told of a long press on the document. */
public interface OnSignTouchListener {
    void onLongPress(MotionEvent e);
}
