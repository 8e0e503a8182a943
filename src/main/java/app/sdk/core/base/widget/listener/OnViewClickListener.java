package app.sdk.core.base.widget.listener;

import android.view.View;

/** A click on a view, with what the click carries (null when nothing). */
public interface OnViewClickListener {
    void onClick(View view, Object data);
}
